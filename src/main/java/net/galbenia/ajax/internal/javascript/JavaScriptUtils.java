package net.galbenia.ajax.internal.javascript;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galbenia.ajax.internal.Constants;
import net.galbenia.ajax.internal.registry.WebUIModule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * This simple utility class is used for simplifying the transformations
 * needed for JavaScript files before they get served
 * 
 */
public class JavaScriptUtils {
	private static final String DOT_DOT_SLASH = "../";
	private static final String URL_PREFIX = "url(";
	private static final String DOT_DOT = "..";
	private static final String EMPTY_STRING = "";
	private static final String LINE_SEPARATOR = "line.separator";
	
	private static Log logger = LogFactory.getLog(JavaScriptUtils.class);
	
	private static Pattern templatePattern = Pattern.compile("(((templatePath)\\s*(=|:)\\s*)|dojo\\.uri\\.cache\\.allow\\(\\s*)dojo\\.(module)?Url\\(\\s*?[\\\"\\']([\\w\\.\\/]+)[\\\"\\'](([\\,\\s]*)[\\\"\\']([\\w\\.\\/]*)[\\\"\\'])?\\s*\\)");
	private static Pattern templateCssPathPattern = Pattern.compile("(templateCssPath\\s*:\\s*(dojo\\.uri\\.(dojo)?Uri\\(\\s*)?\"([\\w\\.\\/]+)\"(\\s*\\))?)");
	private static Pattern lineCommentPattern = Pattern.compile("^(\\s*?)\\/\\/(.*)$", Pattern.MULTILINE); 
	private static Pattern blockCommentPattern = Pattern.compile("\\/\\*(.*?)\\*\\/", Pattern.DOTALL);
	private static Pattern urlRefPattern = Pattern.compile("url\\((.*?)\\)");
	
	public static byte[] readJavaScriptResourceAsBytes(URL url, Bundle providingBundle, WebUIModule provider, boolean processTemplateHTML, boolean processTemplateCSS) {
		// Returns null if the resource cannot be read, otherwise the processed text encoded as
		// UTF-8.
		byte[] content = null;

		try {
			StringBuffer sb = JavaScriptUtils.readJavaScript(url, providingBundle, provider, processTemplateHTML, processTemplateCSS);
			content = sb.toString().getBytes("utf-8"); //$NON-NLS-1$
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return content;
	}

	public static char[] readJavaScriptResource(URL url, Bundle providingBundle, WebUIModule provider, boolean processTemplateHTML, boolean processTemplateCSS) {
		// Returns null if the resource cannot be read.
		char[] content = null;

		try {
			StringBuffer sb = JavaScriptUtils.readJavaScript(url, providingBundle, provider, processTemplateHTML, processTemplateCSS);
			CharArrayWriter caw = new CharArrayWriter();
			caw.write(sb.toString());
			content = caw.toCharArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Reads the resource as UTF-8, strips comments unless debugging, drops blank lines and, if
	 * asked, inlines HTML and CSS templates. Every kept line ends with the platform line separator.
	 */
	public static StringBuffer readJavaScript(URL url, Bundle providingBundle, WebUIModule provider, boolean processTemplateHTML, boolean processTemplateCSS) throws IOException {
		StringBuffer jsBuffer = null;
		InputStream is = null;
		
		try {
			is = url.openStream();
		    BufferedReader r = new BufferedReader(new InputStreamReader(is, "utf-8")); //$NON-NLS-1$
		    jsBuffer = new StringBuffer();
		    String line = "";
		    while ((line = r.readLine()) != null) {
		    	jsBuffer.append(line);
		    	jsBuffer.append(System.getProperty(LINE_SEPARATOR));
		    } 
			// Add one more line separator in case there are commented out lines at the end of the file.
		    // Need the line separator so it's not commented out with the previous line
		    jsBuffer.append(System.getProperty(LINE_SEPARATOR));
			
			//comments are removed unless net.galbenia.ajax.debugDojo is set to true
			String js = null;
			if (System.getProperty(Constants.DEBUG_DOJO, String.valueOf(false)).equalsIgnoreCase(String.valueOf(true))) {
				js = jsBuffer.toString();
			} else {
				// Only lines whose first non-blank characters are // are emptied, and a // after
				// code stays. Block comments may span lines. The emptied lines are dropped by the
				// blank-line pass below.
				Matcher m = lineCommentPattern.matcher(jsBuffer);
				js = m.replaceAll(EMPTY_STRING);
				m = blockCommentPattern.matcher(js);
				js = m.replaceAll(EMPTY_STRING);
			}
			//drop all lines containing only whitespace
			//(for faster downloads)
			r = new BufferedReader(new StringReader(js));
			jsBuffer = new StringBuffer();
			line = "";
			try {
				while ((line = r.readLine()) != null) {
					// A line of only whitespace is dropped, while other lines keep their leading
					// indentation.
					if (line.trim().length() > 0) {
						jsBuffer.append(line);
						jsBuffer.append(System.getProperty(LINE_SEPARATOR));
					}
				}
			} catch (IOException e) {
				
			}
			
			if (processTemplateHTML) {
				jsBuffer = JavaScriptUtils.processTemplateHTML(jsBuffer, providingBundle, provider);
			}
			if (processTemplateCSS) {
				jsBuffer = JavaScriptUtils.processTemplateCSS(jsBuffer, providingBundle, provider);
			}
		} finally {
			if (is != null){
				try{ is.close(); } catch(IOException exc) { };
			}
		}
	    return jsBuffer;
	}


	public static StringBuffer processTemplateHTML(StringBuffer input, Bundle providingBundle, WebUIModule provider) {
		StringBuffer inlinedWithHTML = new StringBuffer();
		Matcher m = templatePattern.matcher(input);
		while (m.find()) {
			if (m.groupCount() == 9) {
				// URL of HTML file in group 9 of find()
				String templateURLStr = m.group(9);
				// Group 9 is the second quoted argument, so dojo.moduleUrl("a.b",
				// "templates/X.html") looks up "templates/X.html". It is tried first at the bundle
				// root, then under provider.base.
				URL templateUrl = providingBundle.getEntry(templateURLStr);
				if (templateUrl == null)
					templateUrl = providingBundle.getEntry(provider.base + '/' + templateURLStr);
				if (templateUrl != null) {
					InputStream is = null;
					try {
						is = templateUrl.openStream();
					    BufferedReader r = new BufferedReader(new InputStreamReader(is, "utf-8")); //$NON-NLS-1$
					    StringBuffer templateBuffer = new StringBuffer();
					    String line = "";
					    while ((line = r.readLine()) != null) {
					    	templateBuffer.append(line);
					    }
				    	// The whole match, including the templatePath prefix, becomes a
				    	// templateString property written with ':'. Template lines were joined
				    	// without separators so the literal stays on one line. quoteReplacement
				    	// keeps '$' and '\' in the content from being read as group references.
				    	m.appendReplacement(inlinedWithHTML, quoteReplacement("templateString: \"" + escape(templateBuffer) + '"'));
					} catch (IOException e) {
						logger.error("IOException while inlining HTML",e);  //$NON-NLS-1$
						e.printStackTrace();
					} finally {
						if (is != null)
							try { is.close(); } catch (IOException e) {}
					}
				} else {
					logger.error("Unable to locate [" + templateURLStr + "] in provider [" + provider.namespace + "] alias [" + provider.alias + "] base ["+ provider.base + ']');  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				}
			}
		}

		// When nothing was inlined, the input is returned as is. A match whose file is missing or
		// unreadable gets no appendReplacement, so its original text is copied through unchanged.
		if (inlinedWithHTML.length() > 0) {
			m.appendTail(inlinedWithHTML);
			return inlinedWithHTML;
		}
		
		return input;
	}
	
	public static StringBuffer processTemplateCSS(StringBuffer input, Bundle providingBundle, WebUIModule provider) {
		StringBuffer inlinedWithCSS = new StringBuffer();
		Matcher m = templateCssPathPattern.matcher(input);
		while (m.find()) {
			String s = m.group();
			// The path is the text between the first two double quotes of the match.
			s = s.substring(s.indexOf('"') + 1);
			s = s.substring(0, s.indexOf('"'));
			// Alias and base go through replaceFirst, so they are read as regular expressions.
			// Example: alias "ui" and base "/web" turn "/ui/css/a.css" into "/web/css/a.css".
			if ((provider.alias.trim().length() > 0) && (s.indexOf('/' + provider.alias) != -1))
				s = s.replaceFirst('/' + provider.alias, provider.base);
			// Only the two dots are removed, so "../css/a.css" becomes "/css/a.css".
			if (s.startsWith(DOT_DOT)) {
				s = s.substring(DOT_DOT.length());
			}
			if (s.charAt(0) != '/')
				s = '/' + s;
			// Looked up first as a bundle-root path, then under provider.base.
			URL templateCssUrl = providingBundle.getEntry(s);
			if (templateCssUrl == null) {
				templateCssUrl = providingBundle.getEntry(provider.base + s);
			}
			if (templateCssUrl != null) {
				InputStream is = null;
				try {
					is = templateCssUrl.openStream();
				    BufferedReader r = new BufferedReader(new InputStreamReader(is, "utf-8")); //$NON-NLS-1$
				    StringBuffer templateCssBuffer = new StringBuffer();
				    String line = "";
				    while ((line = r.readLine()) != null) {
				    	templateCssBuffer.append(line);
				    	templateCssBuffer.append(' ');
				    }
				    //rewrite url references in css file
				    if (templateCssBuffer.indexOf(URL_PREFIX) != -1) {
				    	templateCssBuffer = processURLRefs(templateCssBuffer, s, provider); 
				    }
			    	//note: line comments may be embedded when inlining templateCss files so do a final pass
			    	//and remove c/* */s. Newlines must not be embedded to keep line comments from eating the rest of the file
				    Matcher commentMatcher = blockCommentPattern.matcher(templateCssBuffer);
				    StringBuffer sb = new StringBuffer(commentMatcher.replaceAll(""));
			    	// The whole templateCssPath property is replaced with a templateCssString
			    	// property.
			    	m.appendReplacement(inlinedWithCSS, quoteReplacement("templateCssString: \"" + escape(sb) + '"'));
				} catch (IOException e) {
					logger.error("IOException while inlining CSS",e);  //$NON-NLS-1$
				} finally {
					if (is != null)
						try { is.close(); } catch (IOException e) {}
				}
			} else {
				logger.error("Unable to locate [" + s + "] in provider [" + provider.namespace + "] alias [" + provider.alias + "] base ["+ provider.base + ']');  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
		}

		if (inlinedWithCSS.length() > 0) {
			m.appendTail(inlinedWithCSS);
			return inlinedWithCSS;
		}
		return input;
	}
	
	public static Bundle getBundle(String namespaceIdentifier, BundleContext context) {
		// returns the first installed bundle whose symbolic name matches
		Bundle[] bundles = context.getBundles();
		for (int i = 0; i < bundles.length; i++) {
			if (namespaceIdentifier.equals(bundles[i].getSymbolicName()))
				return bundles[i];
		}
		
		// Returned when no bundle has the symbolic name.
		return null;
	}
	
	//rewrite trailing CSS file reference 
	//note: file name and containing directory are not rewritten; assume trailing URL reference is
	//already unique (e.g. typically global.gif, global.jpg, etc)
	private static StringBuffer processURLRefs(StringBuffer input, String path, WebUIModule provider) {
		String newPath = DOT_DOT_SLASH;
		
		//fetch file directory
		if (path.startsWith(provider.base))
			newPath += path.replaceFirst(provider.base, provider.alias);
		else
			newPath += provider.alias + path;
		
		// Keeps only the directory. With base "/web" and alias "ui", path "/web/css/a.css" gives
		// "../ui/css", and path "/css/a.css" also gives "../ui/css".
		newPath = newPath.substring(0, newPath.lastIndexOf('/'));			
		StringBuffer processedURLRefs = new StringBuffer();
		Matcher m = urlRefPattern.matcher(input);
	    while( m.find() ) {
	        String s = m.group();
	        // The next line drops the closing ')'.
	        s = s.substring(s.indexOf(URL_PREFIX) + URL_PREFIX.length());
	        s = s.substring(0, s.length() - 1); 
	        if (s.startsWith("'") || s.startsWith("\"")) {
	        	s = s.substring(1);
	        }
	        if (s.endsWith("'") || s.endsWith("\"")) {
	        	s = s.substring(0, s.length() - 1);
	        }
	        // Example: with newPath "../ui/css", url('img/x.gif') becomes
	        // url(../ui/css/img/x.gif). Surrounding quotes are dropped and the value is not
	        // otherwise inspected, so every url(...) gets the prefix.
	        m.appendReplacement(processedURLRefs, quoteReplacement(URL_PREFIX + newPath + '/' + s + ')'));
	    }
	    
	    if ( processedURLRefs.length() > 0 ) {
		    	m.appendTail(processedURLRefs);
		    	return processedURLRefs;
	    }
	    return input;
	}

	private static String escape(StringBuffer sb)
	{
		// Only '"' is escaped. Backslashes, newlines and single quotes pass through unchanged.
		StringBuffer escaped=new StringBuffer();
		for(int i=0;i<sb.length();i++)
		{
			char c=sb.charAt(i);
			switch(c)
			{
			case '"':
				//escape double quotes so the content can be embedded in a JavaScript string literal
				escaped.append("\\\"");
				break;
			default:
				escaped.append(c);
				break;
			}
		}
		
		return escaped.toString();
	}

	//escapes '\' and '$' so the string can be used as a literal Matcher replacement
    public static String quoteReplacement(String s) {
		if ((s.indexOf('\\') == -1) && (s.indexOf('$') == -1))
		    return s;
		// Example: a$1\b becomes a\$1\\b. Input with neither character is returned as the same
		// instance.
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<s.length(); i++) {
		    char c = s.charAt(i);
		    if (c == '\\') {
			sb.append('\\');
			sb.append('\\');
		    } else if (c == '$') {
			sb.append('\\');
			sb.append('$');
		    } else {
			sb.append(c);
		    }
		}
		return sb.toString();
    }
    
    public static URL getBundleEntry(Bundle b, String path) {
    	// getEntry reads only the bundle's own entries, and getResource falls back to its class
    	// loader.
    	URL url = b.getEntry(path);
    	if (url == null)
    		url = b.getResource(path);
    	return url;
    }
}
