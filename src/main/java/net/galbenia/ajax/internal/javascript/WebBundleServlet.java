package net.galbenia.ajax.internal.javascript;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.Constants;
import net.galbenia.ajax.internal.registry.WebUIModule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;

/**
 * A Servlet used by a WebUI provider to serve resources from its bundle.
 * <p>It includes automatic GZIP support for .js files and other non-image files, if the
 * browser indicates that it is able to process GZIP encoded entities by the value
 * of the <tt>Accept-Encoding</tt> header.
 */
public class WebBundleServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Log logger = LogFactory.getLog(JavaScriptServiceImpl.class);
	/**
	 * Limits the number of cached resources, not their total bytes.
	 */
	private static int MAX_ENTRIES = 50;

	private static final String IMAGE_MIMETYPE_PREFIX = "image";
	private static final String EMPTY_STRING = "";
	private static final String DEP = "dep";
	private static final String PUBLIC_MAX_AGE_31536000 =
		"public, max-age=31536000"; //$NON-NLS-1$
	private static final String DEBUG = "debug";

	private Bundle bundle = null;
	private JavaScriptDependencyGraph javaScriptDependencyGraph = null;
	private WebUIModule provider = null;
	private Map resourceCache = null;
	
	/**
	 * Constructor.
	 * 
	 * @param bundle  the bundle that is the owner of the servlet
	 * @param javaScriptDependencyGraph  the JavaScript dependency graph of the provider
	 * @param provider  the WebUI service provider
	 */
	public WebBundleServlet(
		Bundle bundle,
		JavaScriptDependencyGraph javaScriptDependencyGraph,
		WebUIModule provider) {
		this.bundle = bundle;
		this.javaScriptDependencyGraph = javaScriptDependencyGraph;
		this.provider = provider;
		final Bundle traceBundle = bundle;
		// Insertion-ordered map, so reads never refresh an entry, and the first path stored is the
		// first dropped; all access goes through synchronized blocks on this map.
		resourceCache = new LinkedHashMap() {
		    private static final long serialVersionUID = 1L;

			protected boolean removeEldestEntry(Map.Entry eldest) {			
				if (logger.isTraceEnabled()) {
					ResourceData resource = (ResourceData) eldest.getValue();
					String uri = (String) eldest.getKey();
					// Trace only when the eldest entry is actually about to be evicted.
					if (size() > MAX_ENTRIES)
						logger.trace(new StringBuilder("Removing [")
							.append(uri)
							.append("] from [")
							.append(traceBundle.getSymbolicName())
							.append("] cache. size [")
							.append(resource.data.length)
							.append("]")
			 			.toString());
				}
	 				 
			    // Called after each put, so returning true once size passes MAX_ENTRIES removes
			    // the oldest entry and keeps at most 50 resources cached.
			    if(size() > MAX_ENTRIES) 
			    	return true;
			    else
			    	return false;
			}
		};
	}
	
	/**
	 * Services a request for a specific module's script or a bundle resource.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Boolean.valueOf turns a missing parameter into false, and only "true" in any case
		// enables debug.
		boolean isDebug = Boolean.valueOf(request.getParameter(DEBUG));
		String pathInfo = request.getPathInfo();
		// The provider prefix is added before lookup, and this prefixed path is what both writers
		// receive.
		if (provider.prefix != null)
			pathInfo = provider.prefix + pathInfo;
		/*
		 * try to find the module based on our derived URI
		 */
		JavaScriptModule module = javaScriptDependencyGraph.findByURI(pathInfo);
		/*
		 * if the module was not found, try adding the namespace, because namespaces 
		 * might end up as common prefix between the uri deployment path and the 
		 * resource package name
		 */
		if (module == null){
			StringBuffer sb = new StringBuffer();
			sb.append('/');
			sb.append(provider.namespace);
			sb.append(pathInfo);
			// The namespace form is only used for the lookup; pathInfo keeps the prefixed form.
			module = javaScriptDependencyGraph.findByURI(sb.toString());
		}

		String acceptEncoding = request.getHeader(Constants.ACCEPT_ENCODING);
		boolean compress = false;
		// Plain substring match, so any Accept-Encoding value containing "gzip" enables
		// compression.
		if (acceptEncoding != null && acceptEncoding.indexOf(Constants.GZIP) != -1)
			compress = true;
		// Debug requests skip the combined script so files can be served one by one.
		if (module != null && !isDebug) {
			writeJavascriptResource(pathInfo, module, request, response, compress);
		} else {
			writeBundleResource(pathInfo, request, response, compress, isDebug, module);
		}
	}
	
	private void writeJavascriptResource(String pathInfo, JavaScriptModule module, HttpServletRequest request, HttpServletResponse response, boolean compress) throws ServletException, IOException {		
		// Locale-module content is picked by this locale's string form; without Accept-Language
		// the container supplies the server default.
		Locale browserLocale = request.getLocale();
		logger.trace(new StringBuilder("browser locale is [")
			.append(browserLocale.toString())
			.append("]")
		.toString());
		/*
		 * do the best to satisfy caching, and help the browser be lazy about our content.
		 */
		response.setContentType(Constants.TEXT_JAVASCRIPT_MIMETYPE);
		Calendar rightNow = Calendar.getInstance();
		// One year ahead, matching max-age=31536000 seconds (365 days).
		rightNow.add(Calendar.YEAR, 1);
		response.setDateHeader(Constants.EXPIRES,rightNow.getTimeInMillis());
		response.setHeader(Constants.CACHE_CONTROL,PUBLIC_MAX_AGE_31536000);
		/*
		 * prepare our output
		 */
		OutputStream os = null;
		GZIPOutputStream gzos = null;					
		if (compress) {
			// Headers must be set before the first write commits the response.
			response.setHeader(Constants.CONTENT_ENCODING, Constants.GZIP);
			gzos = new GZIPOutputStream(response.getOutputStream());
			/*
			 * set the working output stream to be the zip stream
			 */
			os = gzos;
		} else
			os = response.getOutputStream();
		/*
		 * local list to hold the dependencies
		 */
		List localeIdsSeen = new ArrayList();
		String queryString = request.getParameter(DEP);
		/*
		 * make sure we have a value
		 */
		if (queryString != null) {
			/*
			 * go thru the query string
			 */
			int i = 0;
			int size = queryString.length();
			while (i < size) {
				/*
				 * parse each encoded index and convert it to an <tt>int</tt>
				 */
				try {
					// Each dependency index in dep takes exactly two Base64 characters, so a
					// six-character value names three modules.
					int index =
						Base64Converter.base64ToInt(queryString.substring(i, i + 2));
					/*
					 * try to find the module in the dependency graph
					 */
					JavaScriptModule dependency = javaScriptDependencyGraph.findByIndex(index);
					/*
					 * check to see if there are any locale dependencies
					 */
					if (dependency != null && dependency.hasLocaleDependencies()) {
						/*
						 * go thru the iterator
						 */
						Iterator itr = dependency.getLocaleDependencies();
						while (itr.hasNext()) {
							/*
							 * get the locale identifier
							 */
							LocaleId localeId = (LocaleId) itr.next();
							/*
							 * check to see if we saw this locale dependency before
							 */
							if (!localeIdsSeen.contains(localeId)) {
								/*
								 * find the module
								 */
								JavaScriptLocaleModule localeModule = javaScriptDependencyGraph.findLocaleModule(localeId);
								// A locale module is written ahead of the first dependency that
								// needs it, and localeIdsSeen keeps it from being written twice
								// across dependencies and the main module.
								os.write(localeModule.getContent(browserLocale.toString()));
								/*
								 * add the locale to "cache" as we dont want to process it because
								 * chances are it is referenced by other modules
								 */
								localeIdsSeen.add(localeId);
							}
						} // while -- locale dependency identifier
					}
					/*
					 * make sure we have found the dependency
					 */
					if (dependency != null) {
						// Dependencies are written in the order they appear in dep, all before the
						// requested module.
						os.write(dependency.getContent());
					} else {
						logger.error(new StringBuilder("failed to find dependency [")
							.append(index)
							.append("]")
						.toString());
					}
					/*
					 * move on to the next encoded number
					 */
					i += 2;
				} catch (NumberFormatException e) {
					/*
					 * we should not be here; skip the malformed entry
					 */
					e.printStackTrace();
					i += 2;
				}
			} // while -- query string
		}
		/*
		 * check to see if the actual module has any locale dependency
		 */
		if (module.hasLocaleDependencies()) {
			/*
			 * go thru the iterator
			 */
			Iterator itr = module.getLocaleDependencies();
			while (itr.hasNext()) {
				/*
				 * get the locale identifier
				 */
				LocaleId localeId = (LocaleId) itr.next();
				/*
				 * check to see if we saw this locale dependency before
				 */
				if (!localeIdsSeen.contains(localeId)) {
					/*
					 * if not, then process it
					 */
					JavaScriptLocaleModule localeModule = javaScriptDependencyGraph.findLocaleModule(localeId);
					// Skipped when a dependency above already wrote this locale module.
					os.write(localeModule.getContent(browserLocale.toString()));
					/*
					 * add the locale to "cache" as we dont want to process it because of
					 * the next encoded dependency
					 */
					localeIdsSeen.add(localeId);
				}
			} // while -- locale dependency identifier
		}
		/*
		 * output the actual module
		 */
		os.write(module.getContent());
		/*
		 * check to see if we zipped it
		 */
		if (gzos != null) {
			/*
			 * finish the deflation
			 */
			gzos.finish();
		}
	}
	
	private void writeBundleResource(String pathInfo, HttpServletRequest request, HttpServletResponse response, boolean compress, boolean isDebug, JavaScriptModule module) throws ServletException, IOException {
		/*
		 * check to see if we a timestamp to work with
		 */
		long ifModifiedSince = request.getDateHeader(Constants.IF_MODIFIED_SINCE);
		/*
		 * get the resource MIMEtype
		 */
		String mimeType = getServletContext().getMimeType(pathInfo);
		if (mimeType == null) {
			logger.warn(new StringBuilder("Unable to resolve the mimetype of resource [")
				.append(pathInfo)
				.append("]")
			.toString());
			// With an unknown type, no Content-Type is set and the body is sent uncompressed.
			compress = false;
		} else if (mimeType.startsWith(IMAGE_MIMETYPE_PREFIX)) { // do not compress images
			compress = false;
		}
		/*
		 * prepare our output
		 */
		OutputStream os = null;
		GZIPOutputStream gzos = null;					
		if (compress) {
			response.setHeader(Constants.CONTENT_ENCODING, Constants.GZIP);
			gzos = new GZIPOutputStream(response.getOutputStream());
			/*
			 * set the working output stream to be the zip stream
			 */
			os = gzos;
		} else
			os = response.getOutputStream();				
		/*
		 * make sure that the provider was not registered thru the *unnamed* (default) context
		 */
		if (provider.prefix == null)
			pathInfo = provider.base + pathInfo;
		/*
		 * try to find a "cache" entry
		 */
		ResourceData resource = null;
		// The key is the path after base prefixing, so it matches the path used to read the bundle
		// entry.
		synchronized (resourceCache) {
			if (resourceCache.containsKey(pathInfo))
				resource = (ResourceData) resourceCache.get(pathInfo);
		}
		/*
		 * if a "cache" entry was found, then use it to serve the resource
		 */
		if (resource != null) {
			/*
			 * if the resurce has a last modified date and 'If-Modified-Since' is in the request,
			 * then greater by a second so we can try to compare the times
			 */
			if ((ifModifiedSince > -1)
				&& (resource.lastModified > 0 && resource.lastModified <= ifModifiedSince + 999)) {
				/*
				 * send the correct status back to indicate that we have not been modified
				 */
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			} else {
				/* set the resource's MIMEtype as the content to be returned */
				if (mimeType != null)
					response.setContentType(mimeType);
				/* set the resource's last modification timestamp */
				response.setDateHeader(Constants.LAST_MODIFIED, resource.lastModified);
				/*
				 * write the data 
				 */
				os.write(resource.data);
				/*
				 * check to see if we zipped it
				 */
				if (gzos != null) {
					/*
					 * finish the deflation
					 */
					gzos.finish();
				}
			}
			// A cache hit never goes back to the bundle, so a changed bundle file is served stale
			// until its entry is evicted.
			return;
		}
		/*
		 * no "cache" entry was found so go ahead and try to get it from the bundle
		 */
		URL url = JavaScriptUtils.getBundleEntry(bundle, pathInfo);
		if (url != null) {
			/*
			 * get a connection handle to the resource
			 */
			URLConnection connection = url.openConnection();
			// getLastModified gives 0 when unknown, and such a resource never gets a 304. The 999
			// ms slack covers HTTP dates having whole-second precision: a file changed at
			// 10:00:00.500 against a header of 10:00:00 still gives 500 <= 999 and returns 304.
			long lastModified = connection.getLastModified();
			/*
			 * if the resource has a last modified date and 'If-Modified-Since' is in the request,
			 * then greater by a second so we can try to compare the times
			 */
			if ((ifModifiedSince > -1)
				&& (lastModified > 0 && lastModified <= ifModifiedSince + 999)) {
				/*
				 * send the correct status back to indicate that we have not been modified
				 */
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			} else {
				/* set the resource's MIMEtype as the content to be returned */
				if (mimeType != null)
					response.setContentType(mimeType);
				/* set the resource's last modification timestamp */
				response.setDateHeader(Constants.LAST_MODIFIED, lastModified);
				InputStream is = null;
				// Holds a full copy of the resource so it can be cached after streaming. Large
				// files are kept in memory whole.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					/*
					 * get an input stream to connect to
					 */
					is = connection.getInputStream();
					/*
					 * prepare the buffer to read into
					 */
					byte[] buffer = new byte[8 * 1024];
					/*
					 * read from the input stream and write to the output stream
					 */
					int bytesRead = is.read(buffer);
					/*
					 * -1 indicates end of file
					 */
					while (bytesRead != -1) {
						/*
						 * write to the servlet's output stream
						 */
						os.write(buffer, 0, bytesRead);
						/*
						 * write to the *cache* buffer
						 */
						baos.write(buffer, 0, bytesRead);
						/*
						 * get more
						 */
						bytesRead = is.read(buffer);
					}
					/*
					 * finish the deflation if we have started it
					 */
					if (gzos != null)
						gzos.finish();
					/*
					 * only save it in the "cache" if we are not in debug mode
					 */
					if (!isDebug) {
						/*
						 * obtain exclusive access to the map
						 */
						synchronized (resourceCache) {
							/*
							 * save the payload in the map, but keep the last one if already exists
							 */
							if (!resourceCache.containsKey(pathInfo)) {
								/*
								 * prepare to add an entry to our map cache
								 */
								ResourceData newResource = new ResourceData();
								/*
								 * save the last modified timestamp
								 */
								newResource.lastModified = lastModified;
								/*
								 * save the data
								 */
								newResource.data = baos.toByteArray();
								
								// The entry is stored only if no concurrent request stored this
								// path first, and the put may evict the oldest entry.
								if (logger.isTraceEnabled()) {
									logger.trace(new StringBuilder("Adding [")
										.append(pathInfo)
										.append("] to [")
										.append(bundle.getSymbolicName())
										.append("] cache. size [")
										.append(newResource.data.length)
										.append("]")
									.toString());
								}
								/*
								 * put in the map
								 */
								resourceCache.put(pathInfo, newResource);
							}
						}
					}
				} finally {
					// Only the bundle stream is closed here; the response stream stays with the
					// container.
					if (is != null)
						is.close();
				}
			}
		} else {
			// In debug mode a module is served from the bundle file when one exists; only without
			// a file is the combined script written. It prepares its own output, so the gzip
			// header already buffered above is dropped.
			if(isDebug && module != null){
				response.resetBuffer();
				writeJavascriptResource(pathInfo, module, request, response, compress);
			}else{
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}
	}

	/**
	 * lastModified of 0 means unknown and turns off 304 replies for that entry.
	 */
	class ResourceData {
		public long lastModified = 0;
		public byte[] data;
	}
	
}
