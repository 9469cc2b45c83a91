/*
 * Dependency analyzer, run in Rhino by JavaScriptDependencyAnalyzer. It walks the dojo.require
 * graph of the listed modules and reports it through the functions that the Java side defines:
 * loadModule, start, stop, readText, requireLocalization and jsError.
 */
var jsanalyzer0_9 = {

	/*
	 * dependencies.layers[0].dependencies lists the module names to analyse and
	 * dependencies.prefixes the pairs of module prefix and path.
	 */
	findDependencies: function(dependencies){
		this.prefixes = dependencies.prefixes;
		this.analysed = {};
		var modules = dependencies.layers[0].dependencies;
		for(var i = 0; i < modules.length; i++){
			this.requireModule(modules[i]);
		}
	},

	/*
	 * "com.acme.ui.Button" with the prefix ["com.acme.ui","com~acme~ui"] gives "com~acme~ui/Button".
	 * The longest prefix wins; a name that no prefix matches keeps its first segment as the path.
	 */
	getPath: function(moduleName){
		var best = null;
		for(var i = 0; i < this.prefixes.length; i++){
			var prefix = this.prefixes[i][0];
			if((moduleName == prefix || moduleName.indexOf(prefix + ".") == 0) && (best == null || prefix.length > best[0].length)){
				best = this.prefixes[i];
			}
		}
		if(best == null){
			return moduleName.replace(/\./g, "/");
		}
		return best[1] + moduleName.substring(best[0].length).replace(/\./g, "/");
	},

	/*
	 * Links the module to the module being analysed, then analyses it the first time it is seen.
	 */
	requireModule: function(moduleName){
		var path = this.getPath(moduleName) + ".js";
		loadModule(path, moduleName);
		if(this.analysed[moduleName]){
			return;
		}
		this.analysed[moduleName] = true;
		try{
			var text = readText(path);
			if(text == null){
				return;
			}
			start("/" + path);
			try{
				this.analyse(String(text));
			}finally{
				stop();
			}
		}catch(e){
			jsError("Failed to analyse the module [" + moduleName + "]", e);
		}
	},

	/*
	 * Follows each dojo.require and dojo.requireLocalization outside comments, in order.
	 */
	analyse: function(text){
		var re = /dojo\.(require|requireLocalization)\s*\(([^)]*)\)/g;
		var code = this.removeComments(text);
		var match;
		while((match = re.exec(code)) != null){
			var args = this.parseArguments(match[2]);
			if(typeof args[0] != "string"){
				continue;
			}
			if(match[1] == "require"){
				this.requireModule(args[0]);
			}else if(typeof args[1] == "string"){
				requireLocalization(this.getPath(args[0]) + "/nls", args[1], args[2] || null, args[0], args[3] || null);
			}
		}
	},

	/*
	 * The string literals among the arguments; null for null and undefined, false for anything else.
	 */
	parseArguments: function(text){
		var args = [];
		var re = /\s*("(?:[^"\\]|\\.)*"|'(?:[^'\\]|\\.)*'|[^,]*?)\s*(?:,|$)/g;
		var match;
		while(re.lastIndex < text.length && (match = re.exec(text)) != null){
			var arg = match[1];
			if(/^["']/.test(arg)){
				args.push(arg.substring(1, arg.length - 1));
			}else if(arg == "null" || arg == "undefined"){
				args.push(null);
			}else{
				args.push(false);
			}
			if(match[0].length == 0){
				break;
			}
		}
		return args;
	},

	/*
	 * Blanks out line and block comments, leaving strings and regular expression literals as they are.
	 */
	removeComments: function(text){
		var out = [];
		var i = 0, n = text.length, last = "";
		while(i < n){
			var c = text.charAt(i), next = text.charAt(i + 1);
			if(c == "/" && next == "/"){
				while(i < n && text.charAt(i) != "\n"){ i++; }
			}else if(c == "/" && next == "*"){
				var end = text.indexOf("*/", i + 2);
				i = end == -1 ? n : end + 2;
				out.push(" ");
			}else if(c == "\"" || c == "'" || (c == "/" && /^$|[(,=:\[!&|?{};+\-*%<>~^]$/.test(last))){
				var start = i, inClass = false;
				for(i++; i < n; i++){
					var d = text.charAt(i);
					if(d == "\\"){ i++; continue; }
					if(c == "/" && d == "["){ inClass = true; }
					else if(c == "/" && d == "]"){ inClass = false; }
					else if(d == c && !inClass){ break; }
					else if(d == "\n"){ break; }
				}
				i++;
				out.push(text.substring(start, i));
				last = c;
			}else{
				out.push(c);
				if(!/\s/.test(c)){ last = c; }
				i++;
			}
		}
		return out.join("");
	}
};
