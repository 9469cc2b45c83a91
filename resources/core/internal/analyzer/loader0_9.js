/*
 * Makes dojo.require fetch a module that the dependency graph knows and that is not loaded yet
 * together with its missing dependencies, in one request: /web<uri>?dep=<indices>&ver=<version>.
 * Every other module goes to Dojo's own loader.
 */
dojo.provide("net.galbenia.ajax.core.runtime.loader");

(function(){
	var graph = net.galbenia.ajax.core.runtime.dependencyGraph;
	var dojoRequire = dojo.require;
	var contextPath = dojo.baseUrl.substring(0, dojo.baseUrl.lastIndexOf("/web/dojo/"));

	dojo.require = dojo._loadModule = function(moduleName){
		var module = graph.find(moduleName);
		if(module == null || module.l){
			return dojoRequire.apply(dojo, arguments);
		}
		var dependencies = graph.getMissingDependencies(module);
		var url = contextPath + "/web" + module.u + "?dep=" + dependencies.join("") + "&ver=" + graph.getVersion(module);
		var text = dojo._getText(url);
		graph.setLoaded(module, dependencies);
		dojo["eval"](text);
		return dojoRequire.apply(dojo, arguments);
	};
})();
