/*
 * Writes root, de and de-ch string bundles into a temp folder, offers them as bundle "test" to a
 * shared dependency graph, and checks the scripts JavaScriptLocaleModule builds for several
 * browser locales. content builds a LocaleId and decodes the bytes, and assertDefines checks the
 * order of dojo.provide lines.
 */
package net.galbenia.ajax.internal.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class JavaScriptLocaleModuleTest {
	static final String PACKAGE = "test.mod.nls.strings";
	/**
	 * Shared by both tests; the flat test points it at an empty folder and restores the original
	 * files in a finally block.
	 */
	static JavaScriptDependencyGraph graph = new JavaScriptDependencyGraph();

	@BeforeClass
	public static void bundle() throws Exception {
		File root = Files.createTempDirectory("nls").toFile();
		FakeBundles.write(root, "nls/strings.js", "{a: \"root\"}");
		FakeBundles.write(root, "nls/de/strings.js", "{a: \"de\"}");
		FakeBundles.write(root, "nls/de-ch/strings.js", "{a: \"de-ch\"}");
		graph.setBundleContext(FakeBundles.context(FakeBundles.bundle("test", root)));
	}

	/**
	 * A null locale leaves the choice to browserLocale; a null result from getContent is passed on
	 * as null.
	 */
	static String content(String locale, boolean flat, String browserLocale) throws Exception {
		LocaleId id = new LocaleId("test", "/nls/", "test.mod", "strings", locale, flat);
		byte[] content = new JavaScriptLocaleModule(graph, id).getContent(browserLocale);
		return content == null ? null : new String(content, "utf-8");
	}

	/**
	 * Locales are suffixes of PACKAGE as the script writes them, so the de-ch folder appears as
	 * "de_ch".
	 */
	static void assertDefines(String script, String... locales) {
		int at = -1;
		for (String locale : locales) {
			int next = script.indexOf("dojo.provide(\"" + PACKAGE + "." + locale + "\");");
			assertTrue(locale + " after " + at + " in " + script, next > at);
			at = next;
		}
	}

	@Test
	public void layersRootLanguageAndLocale() throws Exception {
		// de_CH gets three layers, each built with clazz2 on top of the one before: ROOT, then de
		// over ROOT, then de_ch over de.
		String swiss = content(null, false, "de_CH");
		assertDefines(swiss, "ROOT", "de", "de_ch");
		assertTrue(swiss.contains("clazz2.prototype = " + PACKAGE + ".ROOT;\nvar v2 = " + PACKAGE + ".de;"));
		assertTrue(swiss.contains("clazz2.prototype = " + PACKAGE + ".de;\nvar v2 = " + PACKAGE + ".de_ch;"));

		// There is no French file, so only ROOT is defined and nothing is layered.
		String french = content(null, false, "fr_FR");
		assertDefines(french, "ROOT");
		assertFalse(french.contains("clazz2"));

		// a locale given with the module wins over the browser's
		assertDefines(content("de", false, "fr_FR"), "ROOT", "de");
	}

	@Test
	public void flatLocalesServeTheOneBestFile() throws Exception {
		// Flat mode sends only the best single file: de_AT falls back to de, de_CH finds de_ch,
		// and fr_FR ends at ROOT.
		String austrian = content(null, true, "de_AT");
		assertDefines(austrian, "de");
		assertFalse(austrian.contains("ROOT") || austrian.contains("clazz2"));
		assertDefines(content(null, true, "de_CH"), "de_ch");
		assertDefines(content(null, true, "fr_FR"), "ROOT");

		// With no files at all, flat mode gives null while layered mode still sends an empty
		// package marked as built.
		graph.setBundleContext(FakeBundles.context(FakeBundles.bundle("test", Files.createTempDirectory("empty").toFile())));
		try {
			assertNull(content(null, true, "fr_FR"));
			assertEquals("dojo.provide(\"" + PACKAGE + "\");\n" + PACKAGE + "._built=true;\n", content(null, false, "fr_FR"));
		} finally {
			bundle();
		}
	}
}
