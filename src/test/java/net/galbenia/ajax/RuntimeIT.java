/*
 * Drives one runtime holding the example application through HTTP requests and calls on the
 * bundle's service, then checks status codes, headers and bodies of the application page, the
 * combined dojo script, on-demand modules, bundle resources and style sheets. All tests share that
 * runtime, so the service test removes every application and page it registers before it ends.
 * graph, index and assertInOrder read the combined script: graph pulls out the embedded dependency
 * graph JSON, index reads one entry's "i" string, and assertInOrder checks that substrings occur
 * in a given order.
 */
package net.galbenia.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.galbenia.ajax.OsgiRuntime.Response;

/**
 * Jobs 1 to 8 and 10 against the assembled runtime with the example, asked over HTTP.
 */
public class RuntimeIT {
	/**
	 * The combined script for the example page; it already has a query, so tests add further
	 * parameters with "&".
	 */
	static final String PAGE = "/web/dojo/dojo.js?pageId=net.galbenia.ajax.example.app";
	/**
	 * A module the combined script leaves out (see the GreetingPage check in the combined script
	 * test), so it is fetched on its own.
	 */
	static final String WIDGET = "/web/net.galbenia.ajax.example/GreetingPage.js";
	/**
	 * As a JUnit class rule the runtime wraps the whole class, so every test sees one framework
	 * and the state earlier tests left in it.
	 */
	@ClassRule
	public static OsgiRuntime runtime = new OsgiRuntime();

	/** The modules of the dependency graph data that a combined script carries, by name. */
	static Map<String, JsonObject> graph(String script) {
		// from points just past the marker, and the JSON is taken up to the first ");\n" after it,
		// so for "x._dependencyGraphData = eval({...});\n" the parsed text is "{...}".
		String start = "_dependencyGraphData = eval(";
		int from = script.indexOf(start) + start.length();
		// The eval argument must be a JSON object, or getAsJsonObject throws.
		JsonObject data = JsonParser.parseString(script.substring(from, script.indexOf(");\n", from))).getAsJsonObject();
		Map<String, JsonObject> modules = new HashMap<>();
		// Each entry of the "j" array is keyed by its "m" string; a later entry with the same "m"
		// replaces an earlier one.
		for (JsonElement module : data.getAsJsonArray("j")) {
			modules.put(module.getAsJsonObject().get("m").getAsString(), module.getAsJsonObject());
		}
		return modules;
	}

	/**
	 * Throws NullPointerException when the module has no entry in the graph, which fails the
	 * calling test.
	 */
	static String index(Map<String, JsonObject> graph, String module) {
		return graph.get(module).get("i").getAsString();
	}

	/**
	 * at starts at -1 so the first part may sit at position 0; each search begins one past the
	 * last match, so parts must occur at strictly rising positions, and a missing part gives -1,
	 * which fails. For "abc" with parts "b", "a", b is at 1, then a is searched from 2 and not
	 * found.
	 */
	static void assertInOrder(String text, String... parts) {
		int at = -1;
		for (String part : parts) {
			int next = text.indexOf(part, at + 1);
			assertTrue(part + " after position " + at, next > at);
			at = next;
		}
	}

	@Test
	public void startReadsTheRegistryAnalysesAndServes() throws Exception {
		// After start the bundle is active, the start left no errors, the graph file is saved and
		// the service is registered.
		assertEquals(Bundle.ACTIVE, runtime.bundle("net.galbenia.ajax").getState());
		assertEquals("[]", runtime.startErrors.toString());
		assertTrue(runtime.dataFile("jsDependencyGraph.ser").isFile());
		assertNotNull(runtime.context.getAllServiceReferences("net.galbenia.ajax.javascript.IJavaScriptService", null));
		Response dojo = runtime.get(PAGE);
		assertEquals(200, dojo.status);
		assertTrue(dojo.body.startsWith("(function(){var _1=null;"));
		assertTrue(dojo.body.contains("dojo.registerModulePath(\"net.galbenia.ajax.example\", \"../net.galbenia.ajax.example\");"));
		Map<String, JsonObject> graph = graph(dojo.body);
		assertTrue(graph.containsKey("dijit._Templated"));
		// The key set is the failure message, so a failure lists the module names that were found.
		assertFalse(graph.keySet().toString(), graph.keySet().toString().contains("analyzer"));
		assertEquals(200, runtime.get("/web/style.css").status);
		assertEquals(200, runtime.get("/example").status);
	}

	@Test
	public void applicationPageFillsTheTemplate() throws Exception {
		// a date sent back is whole seconds, so it falls after the page's start a second later
		Thread.sleep(1000);
		// German is asked for, so the loading text and the locale in the script URL must both be
		// German.
		Response page = runtime.get("/example", "Accept-Language", "de");
		assertEquals(200, page.status);
		// No "${" may remain, so every placeholder of the page template has been replaced.
		assertFalse(page.body.contains("${"));
		assertTrue(page.body.contains("<link rel=\"shortcut icon\" href=\"/web/net.galbenia.ajax/jazz.ico\">"));
		// The page loads the combined script through PAGE plus a "ver" parameter.
		assertTrue(page.body.contains("src=\"" + PAGE + "&ver="));
		assertTrue(page.body.contains("&locale=de\""));
		assertTrue(page.body.contains("href=\"/web/style.css?ver="));
		assertTrue(page.body.contains("href=\"/web/dijit/themes/tundra/tundra_all.css\""));
		Response theme = runtime.get("/web/dijit/themes/tundra/tundra_all.css");
		assertEquals(200, theme.status);
		assertTrue(theme.body.contains("@import url(\"tundra.css\")"));
		assertTrue(runtime.get("/web/dijit/themes/tundra/tundra.css").body.contains(".tundra .dijitButtonNode"));
		assertTrue(page.body.contains("isDebug: false"));
		assertTrue(page.body.contains("new (dojo.getObject(\"net.galbenia.ajax.example.App\"))(\"net.galbenia.ajax.example.app\")"));
		assertTrue(page.body.contains("<div id=\"loading\">Wird geladen...</div>"));
		// The same page in en-US swaps only the localized loading text.
		assertTrue(runtime.get("/example", "Accept-Language", "en-US").body.contains("<div id=\"loading\">Loading...</div>"));
		assertEquals(200, runtime.get("/web/net.galbenia.ajax/jazz.ico").status);

		// Sending back the page's own Last-Modified must give 304.
		Response again = runtime.get("/example", "If-Modified-Since", page.header("Last-Modified"));
		assertEquals(304, again.status);
	}

	@Test
	public void combinedScriptCarriesCoreRegistryTranslationsAndThePage() throws Exception {
		// The order checked is core dojo modules, the module path of the example, the extension
		// registry data, the translations, the locale setting, the dependency graph data, the
		// loader modules, and last the page's own Header and App.
		Response german = runtime.get(PAGE + "&locale=de", "Accept-Language", "de");
		assertInOrder(german.body, "dojo.provide(\"dojox.collections.ArrayList\")",
				"dojo.registerModulePath(\"net.galbenia.ajax.example\"",
				"net.galbenia.ajax._extensionRegistryData = eval(", "\"widget\":\"net.galbenia.ajax.example.GreetingPage\"",
				"net.galbenia.ajax._translationVarData = eval(", "\"greeting.page\": \"Begr\u00fc\u00dfung\"",
				"dojo.locale = djConfig.locale = \"de\";", "_dependencyGraphData = eval(",
				"dojo.provide(\"net.galbenia.ajax.core.runtime.DependencyGraph\")",
				"dojo.provide(\"net.galbenia.ajax.core.runtime.loader\")",
				"dojo.provide(\"net.galbenia.ajax.example.Header\")", "dojo.provide(\"net.galbenia.ajax.example.App\")");
		// GreetingPage is not carried in the combined script; the entries below differ in their
		// "l" flag between App, which is carried, and GreetingPage.
		assertFalse(german.body.contains("dojo.provide(\"net.galbenia.ajax.example.GreetingPage\")"));
		Map<String, JsonObject> graph = graph(german.body);
		assertTrue(graph.get("net.galbenia.ajax.example.App").get("l").getAsBoolean());
		assertFalse(graph.get("net.galbenia.ajax.example.GreetingPage").get("l").getAsBoolean());

		Response english = runtime.get(PAGE, "Accept-Language", "en-US");
		// The en-US header gives the lower-case locale "en-us", and no German text is sent.
		assertTrue(english.body.contains("dojo.locale = djConfig.locale = \"en-us\";"));
		assertFalse(english.body.contains("Begr\u00fc\u00dfung"));

		Response gzipped = runtime.get(PAGE, "Accept-Language", "en-US", "Accept-Encoding", "gzip");
		assertEquals("gzip", gzipped.header("Content-Encoding"));
		// The gzip response must carry the same text as the plain one.
		assertEquals(english.body, gzipped.body);
	}

	@Test
	public void moduleOnDemandSendsItsLocaleBundlesAndListedDependenciesFirst() throws Exception {
		// The combined script's graph supplies the "i" values of the two modules that the dep
		// parameter lists.
		Map<String, JsonObject> graph = graph(runtime.get(PAGE).body);
		// dep is the "i" of dijit._WidgetBase, then "__", then "!!", then the "i" of
		// dijit._Widget.
		String dep = index(graph, "dijit._WidgetBase") + "__" + "!!" + index(graph, "dijit._Widget");
		Response module = runtime.get(WIDGET + "?dep=" + dep, "Accept-Language", "de");
		assertEquals(200, module.status);
		// The listed modules come first in their listed order, then the root string bundle, then
		// the module itself with its HTML template inlined as templateString.
		assertInOrder(module.body, "dojo.provide(\"dijit._WidgetBase\")", "dojo.provide(\"dijit._Widget\")",
				"dojo.provide(\"net.galbenia.ajax.example.nls.greeting.ROOT\")",
				"dojo.provide(\"net.galbenia.ajax.example.GreetingPage\")",
				"templateString: \"<div class=\\\"exampleGreeting\\\">\t<p class=\\\"exampleMessage\\\" dojoAttachPoint=\\\"messageNode\\\"></p></div>\"");
		assertFalse(module.body.contains("templatePath"));
		Response gzipped = runtime.get(WIDGET + "?dep=" + dep, "Accept-Language", "de", "Accept-Encoding", "gzip");
		assertEquals("gzip", gzipped.header("Content-Encoding"));
		assertEquals(module.body, gzipped.body);
		// Without debug, App.js is sent with its comments stripped; the debug test finds the
		// comment in the same file.
		assertFalse(runtime.get("/web/net.galbenia.ajax.example/App.js").body.contains("//"));
	}

	@Test
	public void bundleResourcesHaveTheirTypeDatesAndCompression() throws Exception {
		String css = "/web/net.galbenia.ajax.example/example.css";
		// The first request reads the style sheet from the bundle, with its type, a gzip encoding
		// and a Last-Modified date.
		Response first = runtime.get(css, "Accept-Encoding", "gzip");
		assertEquals(200, first.status);
		assertEquals("text/css", first.header("Content-Type"));
		assertEquals("gzip", first.header("Content-Encoding"));
		assertTrue(first.body.contains(".exampleGreeting"));
		assertNotNull(first.header("Last-Modified"));
		// once from the bundle, once from the cache
		assertEquals(304, runtime.get(css, "If-Modified-Since", first.header("Last-Modified")).status);
		assertEquals(304, runtime.get(css, "If-Modified-Since", first.header("Last-Modified")).status);

		Response image = runtime.get("/web/net.galbenia.ajax.example/images/greeting.png", "Accept-Encoding", "gzip");
		assertEquals("image/png", image.header("Content-Type"));
		// A PNG is sent uncompressed even when gzip is accepted, and its first byte arrives
		// unchanged.
		assertNull(image.header("Content-Encoding"));
		assertEquals((byte) 0x89, image.bytes[0]);

		assertEquals(404, runtime.get("/web/net.galbenia.ajax.example/missing.css").status);
	}

	@Test
	public void stylesheetsCarryModuleCssWithRewrittenUrls() throws Exception {
		// index=0 names the first combined sheet; the module's relative image URL is rewritten
		// against /web/style.css.
		Response sheet = runtime.get("/web/style.css?ver=1&index=0");
		assertEquals("text/css", sheet.header("Content-Type"));
		assertTrue(sheet.body.contains("background: url('../web/net.galbenia.ajax.example/images/greeting.png') no-repeat;"));
		// debug=true does not change the sheet.
		assertEquals(sheet.body, runtime.get("/web/style.css?ver=1&index=0&debug=true").body);
		Response gzipped = runtime.get("/web/style.css?ver=1&index=0", "Accept-Encoding", "gzip");
		assertEquals("gzip", gzipped.header("Content-Encoding"));
		assertEquals(sheet.body, gzipped.body);
		// An index past the last sheet gives 404, while an index that is not a number gives 500.
		assertEquals(404, runtime.get("/web/style.css?index=7").status);
		assertEquals(500, runtime.get("/web/style.css?index=x").status);
	}

	@Test
	public void localizationLayersRootLanguageAndLocale() throws Exception {
		String root = "dojo.provide(\"net.galbenia.ajax.example.nls.greeting.ROOT\")";
		// In en-US only the root bundle is sent, with no German layer.
		Response english = runtime.get(WIDGET, "Accept-Language", "en-US");
		assertTrue(english.body.contains(root));
		assertFalse(english.body.contains("greeting.de"));

		// For de-CH the root bundle comes first, then the German layer set over it through
		// clazz2.prototype, then the widget.
		Response swiss = runtime.get(WIDGET, "Accept-Language", "de-CH");
		assertInOrder(swiss.body, root, "net.galbenia.ajax.example.nls.greeting.de = dojo[\"eval\"](",
				"clazz2.prototype = net.galbenia.ajax.example.nls.greeting.ROOT;",
				"dojo.provide(\"net.galbenia.ajax.example.GreetingPage\")");
		// The root bundle is defined exactly once, though both the widget and the layer need it.
		assertEquals(swiss.body.indexOf(root), swiss.body.lastIndexOf(root));
	}

	@Test
	public void debugModeIncludesEveryModuleAndServesFiles() throws Exception {
		// In debug mode the page sets isDebug, marks its script and sheet links with debug=true,
		// and loads each module through its own script tag.
		Response page = runtime.get("/example?debug=true");
		assertTrue(page.body.contains("isDebug: true"));
		assertTrue(page.body.contains("&debug=true\"></script>"));
		assertTrue(page.body.contains("&index=0&debug=true\"/>"));
		String tag = "<script type=\"text/javascript\" src=\"/web";
		assertInOrder(page.body, tag + "/net.galbenia.ajax.example/Header.js?debug=true\">",
				tag + "/net.galbenia.ajax.example/App.js?debug=true\">", tag + "/dijit/_WidgetBase.js?debug=true\">",
				tag + "/net.galbenia.ajax.example/GreetingPage.js?debug=true\">");
		// dijit._Widget gets exactly one script tag.
		assertEquals(page.body.indexOf("/dijit/_Widget.js?"), page.body.lastIndexOf("/dijit/_Widget.js?"));

		Response dojo = runtime.get(PAGE + "&debug=true");
		// In debug mode the combined script carries empty graph data and none of the page's
		// modules, which come as files instead.
		assertTrue(dojo.body.contains("net.galbenia.ajax.core.runtime._dependencyGraphData = {j:[],wb:[]};"));
		assertFalse(dojo.body.contains("dojo.provide(\"net.galbenia.ajax.example.App\")"));
		assertTrue(runtime.get("/web/net.galbenia.ajax.example/App.js?debug=true").body.contains("// The example application"));
		// a module asked for by its namespace has no file there and is sent as the combined script
		Response named = runtime.get("/web/net.galbenia.ajax.example/net.galbenia.ajax.example/App.js?debug=true", "Accept-Encoding", "gzip");
		assertTrue(named.body.contains("dojo.provide(\"net.galbenia.ajax.example.App\")"));
	}

	@Test
	public void serviceRegistersApplicationsAndPages() throws Exception {
		// Registers an application under /greeting whose page widget is GreetingPage; the last two
		// arguments are null here, while the closed application below passes a handler as the last
		// one.
		runtime.callService("registerApplication", "test.greeting", "/greeting", "net.galbenia.ajax.example.GreetingPage", null, null);
		Response page = runtime.get("/greeting");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("pageId=test.greeting&"));
		// The new page's combined script carries GreetingPage after its root string bundle and
		// dijit._Widget.
		assertInOrder(runtime.get("/web/dojo/dojo.js?pageId=test.greeting").body, "dojo.provide(\"net.galbenia.ajax.example.nls.greeting.ROOT\")", "dojo.provide(\"dijit._Widget\")",
				"dojo.provide(\"net.galbenia.ajax.example.GreetingPage\")");
		runtime.callService("unregisterApplication", "test.greeting");
		assertEquals(404, runtime.get("/greeting").status);

		Bundle bundle = runtime.bundle("net.galbenia.ajax");
		// The handler's interface and the servlet response type are loaded through the bundle, so
		// the proxy implements the type the bundle itself sees; the same names loaded by the
		// test's class loader would be different classes.
		Class<?> handlerType = bundle.loadClass("net.galbenia.ajax.resource.IResourceLoaderStatusHandler");
		Class<?> responseType = bundle.loadClass("javax.servlet.http.HttpServletResponse");
		// The handler answers every call by sending 403 on the second argument through reflection
		// and returning true, and the request to /closed then ends with 403.
		Object handler = Proxy.newProxyInstance(handlerType.getClassLoader(), new Class<?>[] {handlerType}, (proxy, method, args) -> {
			responseType.getMethod("sendError", int.class).invoke(args[1], 403);
			return Boolean.TRUE;
		});
		runtime.callService("registerApplication", "test.closed", "/closed", "net.galbenia.ajax.example.App", null, handler);
		assertEquals(403, runtime.get("/closed").status);
		runtime.callService("unregisterApplication", "test.closed");

		String widget = "net.galbenia.ajax.example.nls.greeting";
		String[] none = new String[0];
		// Registers a page "extra" in the example namespace with the localized strings module as
		// its widget; the combined script's registry data and the debug page then name it, and
		// unregistering takes both out again.
		runtime.callService("registerPage", "net.galbenia.ajax.example", "extra", widget, "Extra", null, none, none, none);
		String registry = runtime.get(PAGE).body;
		assertTrue(registry.contains("\"id\":\"extra\"") && registry.contains("\"widget\":\"" + widget + "\""));
		assertTrue(runtime.get("/example?debug=true").body.contains("/web/net.galbenia.ajax.example/nls/greeting.js?debug=true"));
		runtime.callService("unregisterPage", "net.galbenia.ajax.example", "extra");
		assertFalse(runtime.get(PAGE).body.contains("\"id\":\"extra\""));
		assertFalse(runtime.get("/example?debug=true").body.contains("nls/greeting.js?debug=true"));
	}
}
