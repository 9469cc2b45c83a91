package net.galbenia.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Job 9: web bundles, pages and applications that come and go while the framework runs.
 */
public class RegistryChangesIT {
	static final String DOJO = "/web/dojo/dojo.js";
	static OsgiRuntime runtime;

	@BeforeClass
	public static void start() throws Exception {
		runtime = new OsgiRuntime().start();
	}

	@AfterClass
	public static void stop() throws Exception {
		runtime.stop();
	}

	/** The plugin.xml of a web bundle with its scripts under /js that requires the given web bundles. */
	static String webBundle(String... required) {
		String xml = "<plugin><extension point=\"net.galbenia.ajax.webBundles\"><resource base-name=\"/js\"/><prerequisites>";
		for (String id : required) {
			xml += "<requiredWebBundle id=\"" + id + "\"/>";
		}
		return xml + "</prerequisites></extension></plugin>";
	}

	static String modulePath(String namespace) {
		return "dojo.registerModulePath(\"" + namespace + "\"";
	}

	@Test
	public void webBundleIsAddedAndRemoved() throws Exception {
		Bundle bundle = runtime.install("test.second", new String[] {"plugin.xml", webBundle("net.galbenia.ajax"),
				"js/Thing.js", "dojo.provide(\"test.second.Thing\");\ndojo.require(\"test.second.Part\");\n",
				"js/Part.js", "dojo.provide(\"test.second.Part\");\n", "js/thing.css", ".thing { color: red; }\n"});
		assertTrue(runtime.await(DOJO, modulePath("test.second"), true).body.contains(modulePath("test.second")));
		assertTrue(runtime.get("/web/test.second/Thing.js").body.contains("dojo.provide(\"test.second.Thing\")"));
		assertTrue(runtime.get("/web/style.css?index=0").body.contains(".thing { color: red; }"));
		assertTrue(runtime.get("/example").body.contains("/web/style.css?ver="));
		assertTrue(runtime.get("/web/dojo/dojo.js?pageId=net.galbenia.ajax.example.app").body.contains("\"m\":\"test.second.Part\""));

		bundle.uninstall();
		assertFalse(runtime.await(DOJO, modulePath("test.second"), false).body.contains(modulePath("test.second")));
		assertEquals(404, runtime.get("/web/test.second/Thing.js").status);
		assertFalse(runtime.get("/web/style.css?index=0").body.contains(".thing"));
		assertEquals(200, runtime.get("/example").status);
	}

	@Test
	public void orphansAreAdoptedWhenTheirPrerequisitesArrive() throws Exception {
		String child = "js/Child.js", childScript = "dojo.provide(\"test.child.Child\");\n";
		Bundle childBundle = runtime.install("test.child", new String[] {"plugin.xml", webBundle("test.parent"), child, childScript});
		Bundle ping = runtime.install("test.ping", new String[] {"plugin.xml", webBundle("test.pong"), "js/Ping.js", "dojo.provide(\"test.ping.Ping\");\n"});
		Thread.sleep(500);
		assertFalse(runtime.get(DOJO).body.contains(modulePath("test.child")));
		assertEquals(404, runtime.get("/web/test.child/Child.js").status);

		Bundle parent = runtime.install("test.parent", new String[] {"plugin.xml", webBundle("net.galbenia.ajax"), "js/Parent.js", "dojo.provide(\"test.parent.Parent\");\n"});
		String dojo = runtime.await(DOJO, modulePath("test.child"), true).body;
		assertTrue(dojo.contains(modulePath("test.parent")) && dojo.contains(modulePath("test.child")));
		assertTrue(runtime.get("/web/test.child/Child.js").body.contains(childScript));

		// two orphans that need each other are adopted together
		Bundle pong = runtime.install("test.pong", new String[] {"plugin.xml", webBundle("test.ping"), "js/Pong.js", "dojo.provide(\"test.pong.Pong\");\n"});
		dojo = runtime.await(DOJO, modulePath("test.pong"), true).body;
		assertTrue(dojo.contains(modulePath("test.ping")) && dojo.contains(modulePath("test.pong")));
		assertEquals(200, runtime.get("/web/test.ping/Ping.js").status);

		// one at a time: the registry reports each removal after the bundle has gone
		for (Bundle bundle : new Bundle[] {childBundle, parent, ping, pong}) {
			bundle.uninstall();
			assertFalse(runtime.await(DOJO, modulePath(bundle.getSymbolicName()), false).body.contains(modulePath(bundle.getSymbolicName())));
		}
	}

	@Test
	public void applicationsAndPagesComeAndGo() throws Exception {
		Bundle application = runtime.install("test.application", new String[] {"plugin.xml", "<plugin><extension point=\"net.galbenia.ajax.applications\" id=\"second\">"
				+ "<application alias=\"/second\" jsclass=\"net.galbenia.ajax.example.App\" icon=\"/second.ico\"/></extension></plugin>"});
		Bundle page = runtime.install("test.page", new String[] {"plugin.xml", "<plugin><extension point=\"net.galbenia.ajax.pages\" id=\"pages\">"
				+ "<page id=\"more\" name=\"More\" widget=\"net.galbenia.ajax.example.Header\"/></extension></plugin>"});
		assertTrue(runtime.await("/second", "/web/test.application/second.ico", true).body.contains("pageId=test.application.second&"));
		assertTrue(runtime.await(DOJO, "\"id\":\"more\"", true).body.contains("\"namespaceIdentifier\":\"test.page\""));

		page.uninstall();
		assertFalse(runtime.await(DOJO, "\"id\":\"more\"", false).body.contains("\"id\":\"more\""));
		application.uninstall();
		for (int i = 0; i < 50 && runtime.get("/second").status != 404; i++) {
			Thread.sleep(100);
		}
		assertEquals(404, runtime.get("/second").status);
	}
}
