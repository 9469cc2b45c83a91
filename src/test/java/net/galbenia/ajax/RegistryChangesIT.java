/*
 * Installs and uninstalls small bundles in the running framework and checks that the served
 * content follows each change: dojo.js module paths, bundle scripts, combined style sheets,
 * application pages and page data. Since changes reach the served content only after a while, most
 * checks poll with await until the expected text appears or goes.
 */
package net.galbenia.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Job 9: web bundles, pages and applications that come and go while the framework runs.
 */
public class RegistryChangesIT {
	static final String DOJO = "/web/dojo/dojo.js";
	static final String CSS = "/web/style.css?index=0";
	@ClassRule
	public static OsgiRuntime runtime = new OsgiRuntime();

	/** The plugin.xml of a web bundle with its scripts under /js that requires the given web bundles. */
	static String webBundle(String... required) {
		// Every generated bundle serves its /js folder; webBundle("test.parent") adds one
		// requiredWebBundle element, and webBundle() adds none.
		String xml = "<plugin><extension point=\"net.galbenia.ajax.webBundles\"><resource base-name=\"/js\"/><prerequisites>";
		for (String id : required) {
			xml += "<requiredWebBundle id=\"" + id + "\"/>";
		}
		return xml + "</prerequisites></extension></plugin>";
	}

	/**
	 * Stops before the path argument, so it matches the registration of the namespace whatever
	 * path it maps to.
	 */
	static String modulePath(String namespace) {
		return "dojo.registerModulePath(\"" + namespace + "\"";
	}

	@Test
	public void webBundleIsAddedAndRemoved() throws Exception {
		Bundle bundle = runtime.install("test.second", new String[] {"plugin.xml", webBundle("net.galbenia.ajax"),
				"js/Thing.js", "dojo.provide(\"test.second.Thing\");\ndojo.require(\"test.second.Part\");\n",
				"js/Part.js", "dojo.provide(\"test.second.Part\");\n", "js/thing.css", ".thing { color: red; }\n"});
		// the style sheet is the last to change
		assertTrue(runtime.await(CSS, ".thing", true).body.contains(".thing { color: red; }"));
		assertTrue(runtime.get(DOJO).body.contains(modulePath("test.second")));
		assertTrue(runtime.get("/web/test.second/Thing.js").body.contains("dojo.provide(\"test.second.Thing\")"));
		// the applications are refreshed after the style sheet
		assertTrue(runtime.await(RuntimeIT.PAGE, "\"m\":\"test.second.Part\"", true).body.contains("\"m\":\"test.second.Part\""));

		// After the uninstall the style sheet, the module path and the script go, while the
		// example page still answers.
		bundle.uninstall();
		assertFalse(runtime.await(CSS, ".thing", false).body.contains(".thing"));
		assertFalse(runtime.get(DOJO).body.contains(modulePath("test.second")));
		assertEquals(404, runtime.get("/web/test.second/Thing.js").status);
		assertEquals(200, runtime.awaitStatus("/example", 200));
	}

	@Test
	public void orphansAreAdoptedWhenTheirPrerequisitesArrive() throws Exception {
		String child = "js/Child.js", childScript = "dojo.provide(\"test.child.Child\");\n";
		// test.child requires test.parent and test.ping requires test.pong, and none of these is
		// installed yet, so both stay orphaned: after a fixed 500 ms neither the path nor the
		// script of test.child is served.
		Bundle childBundle = runtime.install("test.child", new String[] {"plugin.xml", webBundle("test.parent"), child, childScript, "js/c.css", ".test-child { }"});
		Bundle ping = runtime.install("test.ping", new String[] {"plugin.xml", webBundle("test.pong"), "js/Ping.js", "dojo.provide(\"test.ping.Ping\");\n",
				"js/c.css", ".test-ping { }"});
		Thread.sleep(500);
		assertFalse(runtime.get(DOJO).body.contains(modulePath("test.child")));
		assertEquals(404, runtime.get("/web/test.child/Child.js").status);

		// test.parent needs only net.galbenia.ajax, which is present, so installing it meets
		// test.child's only dependency and the child is adopted along with it.
		Bundle parent = runtime.install("test.parent", new String[] {"plugin.xml", webBundle("net.galbenia.ajax"), "js/Parent.js", "dojo.provide(\"test.parent.Parent\");\n",
				"js/c.css", ".test-parent { }"});
		assertEquals(200, runtime.awaitStatus("/web/test.child/Child.js", 200));
		String dojo = runtime.get(DOJO).body;
		assertTrue(dojo.contains(modulePath("test.parent")) && dojo.contains(modulePath("test.child")));
		assertTrue(runtime.get("/web/test.child/Child.js").body.contains(childScript));

		// two orphans that need each other are adopted together
		Bundle pong = runtime.install("test.pong", new String[] {"plugin.xml", webBundle("test.ping"), "js/Pong.js", "dojo.provide(\"test.pong.Pong\");\n",
				"js/c.css", ".test-pong { }"});
		// Installing test.pong meets test.ping's dependency, and test.pong's own dependency is
		// test.ping itself, so both become servable together.
		assertEquals(200, runtime.awaitStatus("/web/test.ping/Ping.js", 200));
		dojo = runtime.get(DOJO).body;
		assertTrue(dojo.contains(modulePath("test.ping")) && dojo.contains(modulePath("test.pong")));

		// an orphan that went before its prerequisite arrived is not adopted
		runtime.install("test.lost", new String[] {"plugin.xml", webBundle("test.found"), "js/Lost.js", "dojo.provide(\"test.lost.Lost\");\n"}).uninstall();
		Bundle found = runtime.install("test.found", new String[] {"plugin.xml", webBundle(), "js/Found.js", "dojo.provide(\"test.found.Found\");\n"});
		// the applications are refreshed with the new module
		assertTrue(runtime.await(RuntimeIT.PAGE, "\"m\":\"test.found.Found\"", true).body.contains("\"m\":\"test.found.Found\""));
		assertFalse(runtime.get(DOJO).body.contains(modulePath("test.lost")));
		found.uninstall();

		// the registry reports each removal after the bundle has gone, and its style sheet may go first
		for (Bundle bundle : new Bundle[] {childBundle, parent, ping, pong}) {
			bundle.uninstall();
			// Derives the marker from the name; test.child gives ".test-child ", the selector that
			// its c.css starts with.
			String marker = "." + bundle.getSymbolicName().replace('.', '-') + " ";
			assertFalse(runtime.await(CSS, marker, false).body.contains(marker));
			assertFalse(runtime.await(DOJO, modulePath(bundle.getSymbolicName()), false).body.contains(modulePath(bundle.getSymbolicName())));
		}
	}

	@Test
	public void applicationsAndPagesComeAndGo() throws Exception {
		Bundle application = runtime.install("test.application", new String[] {"plugin.xml", "<plugin><extension point=\"net.galbenia.ajax.applications\" id=\"second\">"
				+ "<application alias=\"/second\" jsclass=\"net.galbenia.ajax.example.App\" icon=\"/second.ico\"/></extension></plugin>"});
		Bundle page = runtime.install("test.page", new String[] {"plugin.xml", "<plugin><extension point=\"net.galbenia.ajax.pages\" id=\"pages\">"
				+ "<page id=\"more\" name=\"More\" widget=\"net.galbenia.ajax.example.Header\"/></extension></plugin>"});
		// The application's page is served at its alias, with the icon resolved under the
		// contributing bundle and the page id made of the bundle name and the extension id.
		assertTrue(runtime.await("/second", "/web/test.application/second.ico", true).body.contains("pageId=test.application.second&"));
		// The page data in dojo.js names the page id and the namespace of the bundle that
		// contributed it.
		assertTrue(runtime.await(DOJO, "\"id\":\"more\"", true).body.contains("\"namespaceIdentifier\":\"test.page\""));

		page.uninstall();
		assertFalse(runtime.await(DOJO, "\"id\":\"more\"", false).body.contains("\"id\":\"more\""));
		application.uninstall();
		// Uninstalling the application withdraws its alias, so /second answers 404.
		assertEquals(404, runtime.awaitStatus("/second", 404));
	}

	@Test
	public void stylesheetsSplitAtTheRuleLimit() throws Exception {
		// 3998 rules: two selectors a line, and braces in a string and in a comment that do not count
		StringBuilder a = new StringBuilder(".q { content: \"}{\"; }\n/* .c { } */ .z { }\n");
		for (int i = 0; i < 1998; i++) {
			a.append(".r").append(i).append(", .s").append(i).append(" { color: red; }\n");
		}
		Bundle bundle = runtime.install("test.css", new String[] {"plugin.xml", webBundle(), "js/a.css", a.toString(), "js/b/b.css", ".last { }\n"});
		// the example's rule and a.css make 3999; b.css would make 4000, the limit, so it opens the next sheet
		String second = runtime.await("/web/style.css?index=1", ".last", true).body;
		assertEquals(".last { }", second.trim());
		String first = runtime.get("/web/style.css?index=0").body;
		// The first sheet holds the example's rule and all of a.css through the last generated
		// selector pair.
		assertTrue(first.contains(".exampleGreeting") && first.contains(".r1997, .s1997 {"));
		// The application page gains a link to the second sheet, with a ver= parameter on the
		// sheet URL.
		assertTrue(runtime.await("/example", "&index=1\"/>", true).body.contains("/web/style.css?ver="));
		assertEquals(404, runtime.get("/web/style.css?index=2").status);
		bundle.uninstall();
		// Once the bundle is gone the second sheet is dropped and answers 404.
		assertEquals(404, runtime.awaitStatus("/web/style.css?index=1", 404));
	}
}
