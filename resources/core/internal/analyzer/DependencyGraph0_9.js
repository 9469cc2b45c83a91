/*
 * The client's view of the dependency graph that dojo.js carries in
 * net.galbenia.ajax.core.runtime._dependencyGraphData: wb lists the web bundles {i: index,
 * v: version} and j the modules {i: index, u: uri, m: name, l: loaded, d: dependency indices,
 * b: web bundle index}.
 */
dojo.provide("net.galbenia.ajax.core.runtime.DependencyGraph");

dojo.declare("net.galbenia.ajax.core.runtime.DependencyGraph", null, {

	constructor: function(data){
		this.modules = {};
		this.names = {};
		this.versions = {};
		for(var i = 0; i < data.wb.length; i++){
			this.versions[data.wb[i].i] = data.wb[i].v;
		}
		for(var j = 0; j < data.j.length; j++){
			this.modules[data.j[j].i] = data.j[j];
			this.names[data.j[j].m] = data.j[j];
		}
	},

	find: function(moduleName){
		return this.names[moduleName] || null;
	},

	getVersion: function(module){
		return this.versions[module.b];
	},

	/*
	 * The indices of the dependencies of the module that are not loaded yet, dependencies before
	 * their dependents, each once.
	 */
	getMissingDependencies: function(module){
		var missing = [], seen = {}, modules = this.modules;
		seen[module.i] = true;
		var visit = function(m){
			for(var k = 0; k < m.d.length; k++){
				var dependency = modules[m.d[k]];
				if(dependency && !seen[dependency.i]){
					seen[dependency.i] = true;
					visit(dependency);
					if(!dependency.l){
						missing.push(dependency.i);
					}
				}
			}
		};
		visit(module);
		return missing;
	},

	setLoaded: function(module, dependencies){
		module.l = true;
		for(var k = 0; k < dependencies.length; k++){
			this.modules[dependencies[k]].l = true;
		}
	}
});

net.galbenia.ajax.core.runtime.dependencyGraph =
	new net.galbenia.ajax.core.runtime.DependencyGraph(net.galbenia.ajax.core.runtime._dependencyGraphData);
