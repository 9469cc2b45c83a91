/*
 * Checks JavaScriptUtils on files in temp folders: readJavaScript strips comments and blank lines
 * and inlines style sheets named by templateCssPath, and processTemplateHTML inlines HTML
 * templates.
 */
package net.galbenia.ajax.internal.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import net.galbenia.ajax.internal.registry.WebUIModule;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class JavaScriptUtilsTest {
	/**
	 * The expected output ends each line with the platform separator.
	 */
	static final String NL = System.getProperty("line.separator");

	@Test
	public void commentsAndBlankLinesAreStripped() throws Exception {
		File root = Files.createTempDirectory("js").toFile();
		// Whole-line and block comments and blank lines go, while a comment after code and the
		// "//" inside a string stay.
		File script = FakeBundles.write(root, "a.js", "  // a whole line\nvar a = 1; // after code\n/* one\n two */ var b = \"//\";\n\n   \n/* last */");
		String js = JavaScriptUtils.readJavaScript(script.toURI().toURL(), null, null, false, false).toString();
		// The space that followed the block comment remains at the start of the second line.
		assertEquals("var a = 1; // after code" + NL + " var b = \"//\";" + NL, js);
	}

	@Test
	public void templatePathIsInlinedFromTheBundle() throws Exception {
		File root = Files.createTempDirectory("bundle").toFile();
		FakeBundles.write(root, "web/templates/T.html", "<div class=\"a\">\n\t$1 \\n</div>\n");
		Bundle bundle = FakeBundles.bundle("test", root);
		// The module of namespace "test" has base "web", so "templates/T.html" resolves to the
		// bundle entry web/templates/T.html.
		WebUIModule provider = new WebUIModule("test", "test", "web", null);

		StringBuffer js = new StringBuffer("x = {templatePath: dojo.moduleUrl(\"test\", \"templates/T.html\"), a: 1};");
		// The template's newlines are dropped and its quotes escaped; the tab, "$1" and the
		// literal "\n" stay as they are.
		assertEquals("x = {templateString: \"<div class=\\\"a\\\">\t$1 \\n</div>\", a: 1};",
				JavaScriptUtils.processTemplateHTML(js, bundle, provider).toString());

		// a style sheet named through dojo.moduleUrl is no HTML template
		FakeBundles.write(root, "web/templates/T.css", ".a { }\n");
		StringBuffer css = new StringBuffer("x = {templateCssPath: dojo.moduleUrl(\"test\", \"templates/T.css\")};");
		// The buffer given in is returned itself, unchanged, as it is for a missing template
		// below.
		assertSame(css, JavaScriptUtils.processTemplateHTML(css, bundle, provider));

		StringBuffer missing = new StringBuffer("x = {templatePath: dojo.moduleUrl(\"test\", \"templates/None.html\")};");
		assertSame(missing, JavaScriptUtils.processTemplateHTML(missing, bundle, provider));
	}

	@Test
	public void templateCssPathIsInlinedWithItsUrlsRewritten() throws Exception {
		File root = Files.createTempDirectory("bundle").toFile();
		FakeBundles.write(root, "web/css/w.css", ".w {\n background: url(\"img/a.gif\"); } /* note */\n");
		File script = FakeBundles.write(root, "web/W.js", "x = {templateCssPath: \"/test/css/w.css\"};\n");
		String js = JavaScriptUtils.readJavaScript(script.toURI().toURL(), FakeBundles.bundle("test", root),
				new WebUIModule("test", "test", "/web", null), false, true).toString();
		// The sheet's newlines and comment are removed and its relative url is rewritten to
		// ../test/css/img/a.gif.
		assertEquals("x = {templateCssString: \".w {  background: url(../test/css/img/a.gif); }  \"};" + NL, js);
	}
}
