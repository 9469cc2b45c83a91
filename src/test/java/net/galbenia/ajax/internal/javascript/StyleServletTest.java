/*
 * Builds StyleServlet from module arrays and a fake bundle context and counts the combined CSS
 * sheets it makes.
 */
package net.galbenia.ajax.internal.javascript;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import net.galbenia.ajax.internal.registry.WebUIModule;

import org.junit.Test;

public class StyleServletTest {

	@Test
	public void aFirstFileAtTheRuleLimitFillsTheFirstSheet() throws Exception {
		File root = Files.createTempDirectory("css").toFile();
		FakeBundles.write(root, "a.css", ".a, .b { }\n");
		FakeBundles.write(root, "c.css", ".c { }\n");
		StyleServlet servlet = new StyleServlet(new WebUIModule[] {new WebUIModule("test", "test", "/web", "a.css"),
				new WebUIModule("test", "test", "/web", "c.css")}, FakeBundles.context(FakeBundles.bundle("test", root)));
		// The context answers every init parameter with "2", which the servlet uses as the rule
		// limit of a sheet.
		final ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class<?>[] {ServletContext.class},
				(proxy, method, args) -> method.getName().equals("getInitParameter") ? "2" : null);
		servlet.init((ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(), new Class<?>[] {ServletConfig.class},
				(proxy, method, args) -> method.getName().equals("getServletContext") ? context : null));
		// a.css alone reaches the limit of two rules, and c.css opens the second sheet
		assertEquals(2, servlet.getNumberOfCssBuffers());
	}

	@Test
	public void aModuleWhoseBundleHasGoneAddsNothing() throws Exception {
		File root = Files.createTempDirectory("css").toFile();
		FakeBundles.write(root, "a.css", ".a { }\n");
		// Bundle "gone" is not in the context, so only the module of "test" adds its sheet.
		StyleServlet servlet = new StyleServlet(new WebUIModule[] {new WebUIModule("gone", "gone", "/web", "a.css"),
				new WebUIModule("test", "test", "/web", "a.css")}, FakeBundles.context(FakeBundles.bundle("test", root)));
		// the registry reports another removal while the bundle of gone is uninstalled already
		servlet.removeWebUIModule(new WebUIModule("other", "other", "/web", "a.css"));
		// After the removal one sheet is left.
		assertEquals(1, servlet.getNumberOfCssBuffers());
	}
}
