dojo.provide("net.galbenia.ajax.example.GreetingPage");

dojo.require("dijit._Widget");
dojo.require("dijit._Templated");
dojo.requireLocalization("net.galbenia.ajax.example", "greeting");

dojo.declare("net.galbenia.ajax.example.GreetingPage", [dijit._Widget, dijit._Templated], {

	templatePath: dojo.moduleUrl("net.galbenia.ajax.example", "templates/GreetingPage.html"),

	postCreate: function(){
		this.messageNode.innerHTML = dojo.i18n.getLocalization("net.galbenia.ajax.example", "greeting").message;
	}
});
