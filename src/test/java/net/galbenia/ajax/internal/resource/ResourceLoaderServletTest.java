/*
 * Checks how ResourceLoaderServlet splits a template file into fragment providers, with provider
 * making one that claims one placeholder and returns fixed text.
 */
package net.galbenia.ajax.internal.resource;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ResourceLoaderServletTest {

	static IResourceFragmentProvider provider(final String id, final String value) {
		return new IResourceFragmentProvider() {
			public long getLastModified() {
				return 0;
			}

			public boolean handleResourceFragment(String fragmentId) {
				return id.equals(fragmentId);
			}

			public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response) {
				return value.toCharArray();
			}
		};
	}

	@Test
	public void templateIsSplitAtEachPlaceholder() throws Exception {
		File template = File.createTempFile("template", ".html");
		// "$d}" and "{f}" are no placeholders and stay as text; the "é" checks that the template
		// is read as UTF-8.
		Files.write(template.toPath(), "a${x}b${unknown}c$d}e{f}${y}\u00e9".getBytes(StandardCharsets.UTF_8));
		// Two providers claim x, and the expected "aXb" shows the first wins.
		ResourceLoaderServlet servlet = new ResourceLoaderServlet(template.toURI().toURL(), "text/html", null,
				new IResourceFragmentProvider[] {provider("x", "X"), provider("y", "Y"), provider("x", "second X")});

		StringBuilder page = new StringBuilder();
		// The providers are rendered in order with null request and response, which the literal
		// fragments and these providers never use.
		for (IResourceFragmentProvider fragment : servlet.fragmentProviders) {
			page.append(fragment.getResourceFragmentValue(null, null));
		}
		assertEquals("aXbc$d}e{f}Y\u00e9", page.toString());
		// a, x, b, c$d}e{f}, y, \u00e9: an unclaimed placeholder adds nothing
		assertEquals(6, servlet.fragmentProviders.length);
	}
}
