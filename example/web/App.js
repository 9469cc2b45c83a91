dojo.provide("net.galbenia.ajax.example.App");

dojo.require("net.galbenia.ajax.example.Header");

// The example application: a header, then the page widget that the registry names
dojo.declare("net.galbenia.ajax.example.App", null, {

	constructor: function(workbenchId){
		var page = this.findPage();
		// The name of the page is translated only where the bundle has a translation for it
		var translations = net.galbenia.ajax._translationVarData["net.galbenia.ajax.example"] || {};
		var header = new net.galbenia.ajax.example.Header(translations[page.name.substring(1)] || "Greeting");
		// Not carried by the page: loaded now, with its dependencies, in one request
		dojo.require(page.widget);
		var widget = new (dojo.getObject(page.widget))({id: workbenchId + "-page"});
		dojo.place(widget.domNode, header.domNode, "after");
	},

	findPage: function(){
		var extensionPoints = net.galbenia.ajax._extensionRegistryData.extensionPoints;
		for(var i = 0; i < extensionPoints.length; i++){
			if(extensionPoints[i].uniqueIdentifier == "net.galbenia.ajax.pages"){
				var extensions = extensionPoints[i].extensions;
				for(var j = 0; j < extensions.length; j++){
					if(extensions[j].namespaceIdentifier == "net.galbenia.ajax.example"){
						return extensions[j].configurationElements[0].attributes;
					}
				}
			}
		}
		return null;
	}
});
