package net.galbenia.ajax.internal.javascript;

import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.Constants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * One script per response: core Dojo, translation variables, the locale line, then either the
 * page's modules or, in debug mode, the debug dependency graph.
 */
public class DojoServlet extends HttpServlet {
	private static Log logger = LogFactory.getLog(DojoServlet.class);
	private static final String DEBUG = "debug"; //$NON-NLS-1$
	/**
	 * 31536000 seconds is 365 days, matching the one-year Expires header set on each response.
	 */
	private final static String PUBLIC_MAX_AGE_31536000 = "public, max-age=31536000"; //$NON-NLS-1$
	private final static String PAGE_ID="pageId"; //$NON-NLS-1$
	
	private static final long serialVersionUID = 1L;
	
	private byte[] uncompressedJavascript = null;
	private byte[] debugDependencyGraph = null;
	private Map pageDojoJavaScriptMap = new Hashtable();
	/**
	 * Guards the page map, the core script, the translation map and the translation cache
	 * together.
	 */
	private Object lock = new Object();
	private Map translationVarsMap = null;
	private Map translationVarsCache = new HashMap();
	private BundleContext bundleContext = null;
	
	public class PageDojoJavaScript{
		public byte[] javascript = null;
		public JavaScriptLocaleModule[] localeModuleArray = null;
	}
	
	public DojoServlet(byte[] coreDojoJavaScript, byte[] debugDependencyGraph, Map translationVarsMap, BundleContext bundleContext) throws IOException{
		this.bundleContext = bundleContext;
		setCoreDojoJavaScript(coreDojoJavaScript, translationVarsMap);
		this.debugDependencyGraph = debugDependencyGraph;
	}
	
	public void addPageDojoJavaScript(String pageId, byte[] bytes, JavaScriptLocaleModule[] localeModuleArray) throws IOException{
		PageDojoJavaScript pageDojoJavaScript = new PageDojoJavaScript();
		pageDojoJavaScript.javascript = bytes;
		pageDojoJavaScript.localeModuleArray=localeModuleArray;
		synchronized (lock){
			pageDojoJavaScriptMap.put(pageId, pageDojoJavaScript);
		}
	}
	
	public void removePageDojoJavaScript(String pageId){
		synchronized (lock){
			pageDojoJavaScriptMap.remove(pageId);
		}	
	}
	
	/* package */ void setCoreDojoJavaScript(byte[] coreDojoJavaScript, Map translationVarsMap){
		synchronized (lock){
			this.uncompressedJavascript = coreDojoJavaScript;
			this.translationVarsMap = translationVarsMap;
			// Cached translation JSON is built from translationVarsMap, so it must be dropped
			// whenever that map is replaced.
			translationVarsCache.clear();
		}
	}
	
	protected void service(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		
		PageDojoJavaScript pageDojoJavaScript = null;
		String pageId = request.getParameter(PAGE_ID);
		if ( pageId != null ) {
			synchronized (lock){
				pageDojoJavaScript = (PageDojoJavaScript) pageDojoJavaScriptMap.get(pageId);
			}
		}

		String acceptEncoding= request.getHeader(Constants.ACCEPT_ENCODING);
		boolean compress = false;
		// Any Accept-Encoding containing "gzip" as a substring turns compression on; q-values are
		// not read.
		if ( acceptEncoding != null && acceptEncoding.indexOf(Constants.GZIP) != -1 ) {
			compress = true;
		}
		
		response.setContentType(Constants.TEXT_JAVASCRIPT_MIMETYPE);
		// Headers go out before the body starts, so Content-Encoding and the cache headers are set
		// before the stream is written.
		if ( compress ) {
			response.setHeader(Constants.CONTENT_ENCODING, Constants.GZIP);
		}	
		Calendar rightNow = Calendar.getInstance();
		rightNow.add(Calendar.YEAR, 1);
		response.setDateHeader(Constants.EXPIRES, rightNow.getTimeInMillis());
		response.setHeader(Constants.CACHE_CONTROL, PUBLIC_MAX_AGE_31536000);
		
		boolean inDebugMode = Boolean.valueOf(request.getParameter(DEBUG)).booleanValue();
		OutputStream responseStream = response.getOutputStream();
		OutputStream os = null;
		GZIPOutputStream gzos = null;
		if ( compress ) {
			gzos = new GZIPOutputStream(responseStream);
			os = gzos;
		} else {
			os = responseStream;
		}
		
		// Locale en_US becomes "en-us" for dojo.locale; locale modules below still receive the
		// "en_US" form.
		String locale = request.getLocale().toString().toLowerCase();
		locale = locale.replace('_', '-');
		
		// Held across both writes so setCoreDojoJavaScript cannot swap the script or clear the
		// cache mid-response. It also makes the unsynchronized cache access in
		// getTranslationVarValues run under this lock.
		synchronized (lock){
			os.write(uncompressedJavascript);
			os.write(getTranslationVarValues(request.getLocale()));
		}

		byte[] localeDefinition = ("dojo.locale = djConfig.locale = \""+locale+"\";\n").getBytes(Constants.UTF_8); //$NON-NLS-1$ //$NON-NLS-2$

		os.write(localeDefinition);
		
		// Debug mode wins: page modules are skipped even for a known pageId. Without a known
		// pageId and outside debug, only core, translations and locale are sent.
		if ( pageDojoJavaScript != null && !inDebugMode){
			// Locale modules go out in array order, all before the page script.
			for(int i=0;i<pageDojoJavaScript.localeModuleArray.length;i++)
			os.write(pageDojoJavaScript.localeModuleArray[i].getContent(request.getLocale().toString()));
			os.write(pageDojoJavaScript.javascript);
		}else if ( inDebugMode ) {
			os.write(debugDependencyGraph);
		}
		
		if ( gzos != null ) {
			// Writes the gzip trailer without closing the container's output stream.
			gzos.finish();
		}
	}

	/**
	 * Retrieve and read the translated translation variables, which are variables/strings whose
	 * value is retrieved from a properties file, and wrap them, by namespace, in a JSON object.
	 * The result is a JSON serialized object that looks like:
	 * 
	 *   dojo.provide("net.galbenia.ajax._translationVarData");
     *   net.galbenia.ajax._translationVarData = eval(
     *   	{
     *   		"namespace1" : 
     *   		{
     *   			"var1" : "value1",
     *   			"var2" : "value2"
     *   		},
     *   		"namespace2" : 
     *   		{
     *   			"var1" : "value1",
     *   			"var3" : "value3"
     *   		}
     *   	}
     *   );
     *   
	 * @param locale the locale whose translated values are read
	 * @return the UTF-8 encoded script
	 */
	private byte[] getTranslationVarValues(Locale locale){

		logger.trace("Get translation values for locale ["+locale+']'); //$NON-NLS-1$

		byte[] translationVarValues = new byte[0];
		
		// is the translated values already in the local cache
		JSONObject translationVars = (JSONObject) translationVarsCache.get(locale.toString());
		if ( translationVars == null ) {
			// translation values are not in the cache, read values.
			logger.debug("Translation values for locale ["+locale+"] are not currently cached"); //$NON-NLS-1$ //$NON-NLS-2$
			translationVars = new JSONObject();
			boolean allRead = true;

			// loop over namespaces
			Iterator itr = translationVarsMap.keySet().iterator();
			while ( itr.hasNext() ) {
				String namespace = (String) itr.next();
				JSONObject json = new JSONObject();
				// Every namespace appears in the result, even with no localization header or file,
				// as an empty object.
				translationVars.put(namespace, json);
				List varNames = (List) translationVarsMap.get(namespace);
				Bundle b = JavaScriptUtils.getBundle(namespace, bundleContext);
				String localizationPath = (String)b.getHeaders().get("Bundle-Localization"); //$NON-NLS-1$
				logger.debug("localizationPath for namespace ["+namespace+"] is ["+localizationPath+']'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if ( localizationPath != null ) {
					Properties localizationProperties = new Properties();
					// load properties - try locale specific version first
					URL url = JavaScriptUtils.getBundleEntry(b, localizationPath+'_'+locale.toString()+".properties"); //$NON-NLS-1$
					if ( url == null ) {
						// no language and country specific version, try language specific version next
						url = JavaScriptUtils.getBundleEntry(b, localizationPath+'_'+locale.getLanguage()+".properties"); //$NON-NLS-1$
						if ( url == null ) {
							// no language specific version, use default version
							url = JavaScriptUtils.getBundleEntry(b, localizationPath+".properties"); //$NON-NLS-1$ 
						}
					}
					if ( url != null ) {
						logger.debug("localizationPath url for namespace ["+namespace+"] is ["+url+']'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						InputStream is = null;
						try {
							is = url.openStream();
							localizationProperties.load(is);
							Iterator itr2 = varNames.iterator();
							while (itr2.hasNext()) {
								String varName = (String) itr2.next();
								String value = localizationProperties.getProperty(varName);
								// Names missing from the file are left out of the namespace object
								// rather than set to null.
								if ( value != null ) {
									logger.trace("adding value ["+value+"] for var ["+varName+"] in namespace ["+namespace+']'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									json.put(varName, value );
								}
							}
						} catch (IOException e) {
							// no values from this file, and the locale is read again next time
							allRead = false;
						} finally {
							if ( is != null ) {
								try {
									is.close();
								} catch (IOException e) {
								}
							}
						}
					}
				}
			}
			// Cached even when some namespaces found no values, so a later request for that locale
			// reads no files. A file that failed to read keeps the locale out of the cache.
			if ( allRead ) {
				translationVarsCache.put(locale.toString(), translationVars);
			}
		}

		StringWriter sw = new StringWriter();
		try{
			translationVars.serialize(sw, true);
		}catch (Exception e){
			
		}

		StringBuffer sb = new StringBuffer();
		sb.append("dojo.provide(\"net.galbenia.ajax._translationVarData\");\n"); //$NON-NLS-1$
		sb.append("net.galbenia.ajax._translationVarData = eval("); //$NON-NLS-1$
		sb.append(sw.toString());
		sb.append(");\n"); //$NON-NLS-1$
		try{
			translationVarValues = sb.toString().getBytes(Constants.UTF_8);
		}catch (Exception e){
			
		}
		return translationVarValues;
	}
}
