package net.galbenia.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Job 11: stopping net.galbenia.ajax withdraws its servlets; starting it again, or the whole
 * framework, reuses the saved dependency graph.
 */
public class RestartIT {
	static final String MODULE = "/web/net.galbenia.ajax.example/GreetingPage.js";

	static void assertServes(OsgiRuntime runtime) throws Exception {
		assertTrue(runtime.get("/example").body.contains("pageId=net.galbenia.ajax.example.app&"));
		assertTrue(runtime.get("/web/dojo/dojo.js?pageId=net.galbenia.ajax.example.app").body.contains("dojo.provide(\"net.galbenia.ajax.example.App\")"));
		assertTrue(runtime.get(MODULE).body.contains("templateString: \"<div class=\\\"exampleGreeting\\\">"));
	}

	@Test
	public void restartReusesTheSavedGraph() throws Exception {
		OsgiRuntime runtime = new OsgiRuntime().start();
		File graph = runtime.dataFile("jsDependencyGraph.ser");
		assertServes(runtime);

		// a web bundle that came and went is no longer the bundle's to withdraw
		Bundle gone = runtime.install("test.gone", new String[] {"plugin.xml", RegistryChangesIT.webBundle(), "js/Gone.js", "dojo.provide(\"test.gone.Gone\");"});
		assertEquals(200, runtime.awaitStatus("/web/test.gone/Gone.js", 200));
		gone.uninstall();
		assertEquals(404, runtime.awaitStatus("/web/test.gone/Gone.js", 404));
		Thread.sleep(500);
		// the analyzer rewrites the file each time it runs
		assertTrue(graph.setLastModified(1000000000000L));
		// a web bundle whose prerequisite is missing stays an orphan at the next start
		runtime.install("test.orphan", new String[] {"plugin.xml", RegistryChangesIT.webBundle("test.absent"), "js/O.js", "dojo.provide(\"test.orphan.O\");"});
		Bundle bundle = runtime.bundle("net.galbenia.ajax");
		bundle.stop();
		for (String path : new String[] {"/example", "/web/dojo/dojo.js", MODULE, "/web/style.css", "/web/dijit/_Widget.js"}) {
			assertEquals(path, 404, runtime.get(path).status);
		}
		bundle.start();
		assertServes(runtime);
		assertEquals(404, runtime.get("/web/test.orphan/O.js").status);
		assertFalse(runtime.get("/web/dojo/dojo.js").body.contains("\"test.orphan\""));
		assertEquals(1000000000000L, graph.lastModified());
		runtime.stop();

		// the whole framework again, on the same configuration area
		runtime.start();
		assertServes(runtime);
		assertEquals(1000000000000L, graph.lastModified());

		// a saved graph that cannot be read is made again
		Files.write(graph.toPath(), new byte[] {1, 2, 3});
		runtime.bundle("net.galbenia.ajax").stop();
		runtime.bundle("net.galbenia.ajax").start();
		assertServes(runtime);
		assertTrue(graph.length() > 3);
		runtime.stop();
	}
}
