/*
 * Shared string constants: HTTP header names and values used when serving JavaScript, bundle
 * namespace identifiers, and the path under which web UI resources are served.
 */
package net.galbenia.ajax.internal;

public class Constants {
	
	public final static String LAST_MODIFIED = "Last-Modified"; //$NON-NLS-1$
	public final static String IF_MODIFIED_SINCE = "If-Modified-Since"; //$NON-NLS-1$
	public final static String ACCEPT_ENCODING = "Accept-Encoding"; //$NON-NLS-1$
	public final static String CONTENT_ENCODING = "Content-Encoding"; //$NON-NLS-1$
	public final static String TEXT_JAVASCRIPT_MIMETYPE = "text/javascript"; //$NON-NLS-1$
	public final static String GZIP = "gzip"; //$NON-NLS-1$
	public final static String EXPIRES = "Expires";  //$NON-NLS-1$
	public final static String CACHE_CONTROL = "Cache-Control";  //$NON-NLS-1$
	public final static String UTF_8 = "utf-8"; //$NON-NLS-1$

	public static final String DOJO_NAMESPACE = "org.dojotoolkit"; //$NON-NLS-1$
	public static final String WEB_BUNDLE_NAMESPACE = "net.galbenia.ajax"; //$NON-NLS-1$
	public static final String WEBUI_ROOT = "web"; //$NON-NLS-1$
	/**
	 * Built from WEBUI_ROOT, so WEBUI_ROOT_PREFIX is "/web" and WEBUI_ROOT_URI is "/web/";
	 * changing WEBUI_ROOT moves both.
	 */
	public static final String WEBUI_ROOT_PREFIX = "/"+WEBUI_ROOT; //$NON-NLS-1$
	public static final String WEBUI_ROOT_URI = WEBUI_ROOT_PREFIX+"/"; //$NON-NLS-1$
	
	public static final String DEBUG_DOJO = "net.galbenia.ajax.debugDojo"; //$NON-NLS-1$
}
