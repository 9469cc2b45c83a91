/*
 * Builds and caches, per locale, the Dojo nls script for one LocaleId. getContent picks the
 * locale, finds the bundle's .js files in the OSGi bundle that the dependency graph locates, and
 * joins a dojo.provide header with each wrapped bundle file. readLocaleBundle turns each file into
 * an assignment of its evaluated contents to a package-named variable. writeMixin chains a more
 * specific bundle onto a less specific one through a JavaScript prototype. Results are kept as
 * UTF-8 bytes in a map keyed by lowercase locale, guarded by getContent being synchronized.
 */
package net.galbenia.ajax.internal.javascript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;

public class JavaScriptLocaleModule implements Serializable {
    private static final String EMPTY_STRING = "";
    private static final String LINE_SEPARATOR = "line.separator";
    private static final String JS = ".js";
    /**
     * Appended to the temporary JavaScript names emitted by writeMixin, giving clazz2 and v2.
     */
    private static final String SUFFIX = "2";
    private static final String UTF_8 = "utf-8";
	private static final String ROOT = "ROOT";
    
    
    private static final long serialVersionUID = 1L;

    private static Log logger = LogFactory.getLog(JavaScriptLocaleModule.class);
    
	private JavaScriptDependencyGraph dependencyGraph = null;

	private LocaleId localeId = null;
	
    /**
     * Maps a lowercase locale (underscore form) to its generated bytes; transient, so it is null
     * after deserialization and getContent recreates it.
     */
    private transient Map contentMap = null;
    
    
    public JavaScriptLocaleModule(JavaScriptDependencyGraph dependencyGraph, LocaleId localeId) {
    	this.dependencyGraph = dependencyGraph;
    	this.localeId = localeId;
    }
    
    public LocaleId getLocaleId() {
    	return this.localeId;
    }

	/**
	 * Uses the LocaleId's fixed locale, or browserLocale when that is null, in which case
	 * browserLocale must be non-null because it is lowercased; each distinct locale is built once
	 * and then served from the cache.
	 */
	public synchronized byte[] getContent(String browserLocale) {
		if (contentMap == null) {
			contentMap = new HashMap();
		}
		
		String locale = localeId.locale;
		
		if (locale == null) {
			locale = browserLocale;
		}
		
		// always use lower case
		locale = locale.toLowerCase();
		// dojo expects dashes instead of underscores in locale names
		String jslocale = locale.replace('_', '-');

        // The cache key keeps underscores, so "en_US" and "en_us" share one entry while the file
        // paths below use "en-us".
        byte[] content = (byte[])contentMap.get(locale);
		
        if (content == null) {

            Bundle bundle = dependencyGraph.findBundle(localeId.namespace);
			
			// do not cache the string buffer, it is used only one time
			StringBuffer jsBuffer = new StringBuffer();
            jsBuffer.append("dojo.provide(\"" + localeId.getBundlePackage() + "\");\n");
            jsBuffer.append(localeId.getBundlePackage() + "._built=true;\n");
    
            // Flat locales load only the single most specific file that exists, with no mixin
            // chain.
            if (localeId.availableFlatLocales) {
    
                // try the full locale, then the language only, then the ROOT bundle
                
                String localePathValue = locale;

                // For "en_us" this tries path+"en-us/"+bundleName+".js", then "en/", then the root
                // file, and localePathValue becomes "en_us", "en" or ROOT so the assigned package
                // name matches the file used; substring(0,2) needs at least two characters.
                URL url = JavaScriptUtils.getBundleEntry(bundle, localeId.path + jslocale + '/' + localeId.bundleName + JS);
                if (url == null) {
                    jslocale = jslocale.substring(0,2);
                    localePathValue = localePathValue.substring(0,2);
                    
                    url = JavaScriptUtils.getBundleEntry(bundle, localeId.path + jslocale + '/' + localeId.bundleName + JS);
    
                    if (url == null) {
                        localePathValue = ROOT;
                        url = JavaScriptUtils.getBundleEntry(bundle, localeId.path + localeId.bundleName + JS);
                    }
                }
    
                // If no file exists or reading fails, nothing is cached and null is returned, so
                // the lookup repeats on the next call.
                if(url != null) {
                    StringBuffer bundleBuffer = readLocaleBundle(localeId, url, localePathValue);
                    if (bundleBuffer != null) {
						try {
							jsBuffer.append(bundleBuffer);
                            content = jsBuffer.toString().getBytes(UTF_8);
						} catch (UnsupportedEncodingException e) {
                            logger.error("Failed to encode [" + jsBuffer.toString() + "]", e);
						}
                        contentMap.put(locale, content);
					}
				}
			} else {
	
	            // Holds the package name of the last bundle emitted, so each more specific bundle
	            // can inherit from it.
	            String parent = null;
	            
	            // Handle ROOT bundles, found directly under the locale path
	            URL rootURL = JavaScriptUtils.getBundleEntry(bundle, localeId.path + localeId.bundleName + JS);
	            
	            if (rootURL != null) {        
	                StringBuffer bundleBuffer = readLocaleBundle(localeId, rootURL, ROOT);
	                if (bundleBuffer != null) {
	                    jsBuffer.append(bundleBuffer);
	                    parent = localeId.getBundlePackage()+'.'+ROOT;
	                }
	            }
	            
	            // The language-only level, such as "en" for "en_us", is read only for locales
	            // longer than two characters; a two-letter locale is read once by the top lookup
	            // below.
	            if (locale.length() > 2) {
	                URL middleURL = JavaScriptUtils.getBundleEntry(bundle, localeId.path + jslocale.substring(0,2)+'/'+localeId.bundleName+JS);
	                if (middleURL != null) {        
	                    StringBuffer bundleBuffer = readLocaleBundle(localeId, middleURL, locale.substring(0,2));
	                    if (bundleBuffer != null) {
	                        String bundlePackage = localeId.getBundlePackage()+'.'+locale.substring(0,2);
	                        jsBuffer.append(bundleBuffer);
	                        // Makes the language bundle fall back to the ROOT values for keys it
	                        // lacks.
	                        writeMixin(jsBuffer, bundlePackage, parent, SUFFIX);
	                        parent = bundlePackage;
	                    }
	                }
	            }
	                    
	            URL topURL = JavaScriptUtils.getBundleEntry(bundle, localeId.path + jslocale+'/'+localeId.bundleName+JS);
	            if (topURL != null) {        
	                StringBuffer bundleBuffer = readLocaleBundle(localeId, topURL, locale);
		            if (bundleBuffer != null) {
		                jsBuffer.append(bundleBuffer);
			            // With neither a root nor a language bundle, the top bundle stands alone
			            // with no mixin.
			            if (parent != null) {
			                String bundlePackage = localeId.getBundlePackage()+'.'+locale;
				            writeMixin(jsBuffer, bundlePackage, parent, SUFFIX);
                        }
                    }
                }
                
                // This branch caches even when no file was found, leaving just the two header
                // lines.
                try {
                    content = jsBuffer.toString().getBytes(UTF_8);
                } catch (UnsupportedEncodingException e) {
                    logger.error("Failed to encode [" + jsBuffer.toString() + ']', e);
                }
                contentMap.put(locale, content);
            }
        }
        return content;
    }

    /**
     * Wraps the file contents in dojo["eval"](...), so the file must hold a single JavaScript
     * expression, normally an object literal. Returns null if the stream can't be read.
     */
    private static StringBuffer readLocaleBundle(LocaleId localeId, URL url, String localePathValue) {

		logger.trace ("Loading nls file [" + url.getFile() + ']');
        
        InputStream inputStream = null;
        StringBuffer jsBuffer = null;
        
        try {
            inputStream = url.openStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, UTF_8));
            String line = EMPTY_STRING;

            jsBuffer = new StringBuffer();
            // For locale "en" this emits dojo.provide("<package>.en") and then "<package>.en =
            // dojo["eval"](" followed by the file text.
            jsBuffer.append("dojo.provide(\"" + localeId.getBundlePackage()+'.'+localePathValue + "\");\n");
            jsBuffer.append(localeId.getBundlePackage() + '.' +localePathValue + " = dojo[\"eval\"](");

            while ((line = reader.readLine()) != null) {
                jsBuffer.append(line);
                // Lines are rejoined with the platform line separator, not the file's own line
                // endings.
                jsBuffer.append(System.getProperty(LINE_SEPARATOR));
            }

            jsBuffer.append(");\n");
        } catch (IOException e) {
            logger.error("Failed to read [" + url.getFile() + ']', e);
            // A read failure discards the partial buffer so the caller skips this bundle.
            jsBuffer = null;
        } finally {
            if (inputStream != null) {
                // Errors on close are ignored so they cannot replace the result.
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
		
		return jsBuffer;
	}

	/**
	 * Emits JavaScript that rebuilds bundlePackage as an object whose prototype is parent, then
	 * copies the bundle's own values onto it, so keys it lacks resolve through parent; the fixed
	 * suffix means repeated calls redeclare the same var names, each assigned before use.
	 */
	private static void writeMixin(StringBuffer jsBuffer, String bundlePackage, String parent, String suffix) {
        jsBuffer.append("var clazz"+suffix+" = function(){};\n");
        jsBuffer.append("clazz"+suffix+".prototype = " + parent + ";\n");
        jsBuffer.append("var v"+suffix+" = " + bundlePackage + ";\n");
        jsBuffer.append(bundlePackage + " = new clazz"+suffix+"();\n");
        jsBuffer.append("for(var param in v"+suffix+"){ " + bundlePackage + "[param] = v"+suffix+"[param]; }\n");
	}
}
