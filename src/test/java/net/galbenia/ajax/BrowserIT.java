/*
 * Loads the example application's page in an HtmlUnit browser and checks the text it renders and
 * the script URLs it fetches, in normal and in debug mode and for English and German.
 */
package net.galbenia.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.WebConnectionWrapper;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Job 12: the example's page in a browser (HtmlUnit).
 */
public class BrowserIT {
	@ClassRule
	public static OsgiRuntime runtime = new OsgiRuntime();

	/** Opens the page and gives the text of the body; the requested URLs go into requests. */
	static String open(String path, String language, List<String> requests) throws IOException {
		try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
			browser.addRequestHeader("Accept-Language", language);
			// Constructing the wrapper installs it as the client's connection, so it needs no
			// variable; every request, scripts included, passes through getResponse and is logged
			// by its path and query.
			new WebConnectionWrapper(browser) {
				public WebResponse getResponse(WebRequest request) throws IOException {
					requests.add(request.getUrl().getFile());
					return super.getResponse(request);
				}
			};
			HtmlPage page = browser.getPage("http://localhost:" + runtime.port + path);
			// Gives the scripts up to 5000 ms to build the page before its body text is read.
			browser.waitForBackgroundJavaScript(5000);
			return page.getBody().asNormalizedText();
		}
	}

	static List<String> matching(List<String> requests, String part) {
		List<String> found = new ArrayList<>();
		for (String request : requests) {
			if (request.contains(part)) {
				found.add(request);
			}
		}
		return found;
	}

	@Test
	public void pageRunsTheApplicationAndLoadsItsPageWidgetInOneRequest() throws Exception {
		List<String> requests = new ArrayList<>();
		assertEquals("Greeting\nHello from the example page", open("/example", "en-US", requests));
		// The page widget must arrive in one request carrying its dependencies (dep=) and a
		// version (ver=), and no dijit file whose name starts with an underscore may be fetched on
		// its own.
		List<String> widget = matching(requests, "/web/net.galbenia.ajax.example/GreetingPage.js?dep=");
		assertEquals(requests.toString(), 1, widget.size());
		assertTrue(widget.get(0).contains("&ver="));
		assertTrue(matching(requests, ".js").toString(), matching(requests, "/dijit/_").isEmpty());

		requests.clear();
		assertEquals("Begr\u00fc\u00dfung\nHallo von der Beispielseite", open("/example", "de", requests));
	}

	@Test
	public void debugPageLoadsTheSameApplicationThroughScriptTags() throws Exception {
		List<String> requests = new ArrayList<>();
		assertEquals("Greeting\nHello from the example page", open("/example?debug=true", "en-US", requests));
		// In debug mode no bundled dep= request is made; the widget and dijit._Templated are each
		// fetched as their own file.
		assertTrue(matching(requests, "?dep=").isEmpty());
		assertEquals(1, matching(requests, "/web/net.galbenia.ajax.example/GreetingPage.js?debug=true").size());
		assertFalse(matching(requests, "/web/dijit/_Templated.js?debug=true").isEmpty());
	}
}
