/*
 * Installs a web bundle whose scripts hide requires in comments, strings and localization calls,
 * then registers an application on its module A. The test fetches dojo.js for that page and
 * decodes the graph with RuntimeIT.graph. It checks the edges found, the order in which scripts
 * are inlined, and that two modules requiring each other are both loaded.
 */
package net.galbenia.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The dependency analyzer (resources/core/internal/analyzer/jsanalyzer0_9.js) over a web bundle of
 * small modules, read back from the graph data of a page.
 */
public class AnalyzerIT {
	@ClassRule
	public static OsgiRuntime runtime = new OsgiRuntime();

	/**
	 * Each graph entry carries its index under "i", its module name under "m" and the indices it
	 * requires under "d". The loop turns each index in the module's "d" back into a name by
	 * scanning all entries, keeping the order of "d". If A's "d" were [3, 7] and entries 3 and 7
	 * named test.graph.B and dijit._Contained, the result would be [test.graph.B,
	 * dijit._Contained].
	 */
	static List<String> dependencies(Map<String, JsonObject> graph, String module) {
		List<String> names = new ArrayList<>();
		for (JsonElement index : graph.get(module).getAsJsonArray("d")) {
			for (JsonObject other : graph.values()) {
				if (other.get("i").equals(index)) {
					names.add(other.get("m").getAsString());
				}
			}
		}
		return names;
	}

	@Test
	public void analyserFollowsRequiresOutsideCommentsAndLocalizations() throws Exception {
		runtime.install("test.graph", new String[] {"plugin.xml", RegistryChangesIT.webBundle("net.galbenia.ajax"),
				"js/A.js", "dojo.provide(\"test.graph.A\");\n// dojo.require(\"test.graph.Hidden\");\n"
						+ "/* dojo.require(\"test.graph.Hidden\"); */ dojo.require(\"test.graph.B\");\n"
						+ "dojo.requireLocalization(\"test.graph\", \"strings\");\ndojo.require(\"dijit._Contained\");\n",
				"js/B.js", "var site = \"http://example.org/*\"; dojo.require(\"test.graph.C\"); dojo.require(\"test.graph.Missing\");\n",
				"js/C.js", "dojo.provide('test.graph.C');\n",
				"js/X.js", "dojo.require(\"test.graph.Y\");\n", "js/Y.js", "dojo.require(\"test.graph.X\");\n",
				"js/Hidden.js", "dojo.provide(\"test.graph.Hidden\");\n", "js/nls/strings.js", "({ text: \"Text\" })\n",
				"js/json/Data.js", "dojo.provide(\"test.graph.json.Data\");\n"});
		// the servlet of the web bundle is registered once the analysis is over
		assertEquals(200, runtime.awaitStatus("/web/test.graph/A.js", 200));
		runtime.callService("registerApplication", "graph", "/graph", "test.graph.A", null, null);
		String script = runtime.get("/web/dojo/dojo.js?pageId=graph").body;
		Map<String, JsonObject> graph = RuntimeIT.graph(script);
		// Hidden, required only inside a line comment and a block comment, adds no edge to A, and
		// neither does the requireLocalization call.
		assertEquals("[test.graph.B, dijit._Contained]", dependencies(graph, "test.graph.A").toString());
		assertEquals("[test.graph.C]", dependencies(graph, "test.graph.B").toString());
		assertEquals("[test.graph.Y]", dependencies(graph, "test.graph.X").toString());
		assertEquals("[test.graph.X]", dependencies(graph, "test.graph.Y").toString());
		assertEquals("[]", dependencies(graph, "dijit._Contained").toString());
		// a module in a folder whose name begins with js keeps its name
		assertTrue(graph.containsKey("test.graph.json.Data"));
		RuntimeIT.assertInOrder(script, "dojo.locale", "dojo.provide(\"test.graph.nls.strings.ROOT\")", "_dependencyGraphData",
				"dojo.provide('test.graph.C')", "dojo.require(\"test.graph.C\")", "dojo.provide(\"dijit._Contained\")",
				"dojo.provide(\"test.graph.A\")");
		assertTrue(graph.get("test.graph.A").get("l").getAsBoolean());
	
		// a page whose modules need each other
		runtime.callService("registerApplication", "cycle", "/cycle", "test.graph.X", null, null);
		RuntimeIT.assertInOrder(runtime.get("/web/dojo/dojo.js?pageId=cycle").body, "dojo.require(\"test.graph.X\")", "dojo.require(\"test.graph.Y\")");
	}
}
