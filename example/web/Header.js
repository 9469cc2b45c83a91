dojo.provide("net.galbenia.ajax.example.Header");

net.galbenia.ajax.example.Header = function(title){
	this.domNode = dojo.create("h1", {id: "exampleHeader", innerHTML: title}, dojo.body());
};
