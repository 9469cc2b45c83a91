/*
 * Registers each web application page with the OSGi HttpService, plus one shared style servlet,
 * and serves every page from a bundle HTML template whose placeholders are filled per request.
 * start must run first: it stores the HttpService, bundle context, dependency analyzer, widget
 * names and modules, and registers the style servlet. registerApplication gets a version number
 * from the analyzer and builds nine fragment providers, each answering one named placeholder. It
 * hands them, with the template URL, to a ResourceLoaderServlet. Two id-keyed maps hold each
 * page's alias and its debug-includes provider, so unregistering can undo the registration and
 * widget changes can reach every page.
 */
package net.galbenia.ajax.internal.javascript;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.Constants;
import net.galbenia.ajax.internal.debug.DebugEnabledFragmentProvider;
import net.galbenia.ajax.internal.debug.DebugIncludesFragmentProvider;
import net.galbenia.ajax.internal.registry.WebUIModule;
import net.galbenia.ajax.internal.resource.IResourceFragmentProvider;
import net.galbenia.ajax.internal.resource.ResourceLoaderServlet;
import net.galbenia.ajax.javascript.JavaScriptServiceException;
import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

public class JavaScriptServiceImpl {

	private static final String TEXT_HTML = "text/html"; //$NON-NLS-1$

	/*
	 * Template used to build the webpages containing the dojo code
	 */
	private static final String RESOURCES_TEMPLATE_HTML = "resources/template.html";

	/*
	 * Constant used to seperate URL parameters
	 *
	 */
	private static final String VER_ATTR = "&ver="; //$NON-NLS-1$

	/*
	 * URL constants for dependent bundles
	 */
	private static final String DOJO_URL = "dojo/dojo.js?pageId="; //$NON-NLS-1$;

	//Template property keys
	private static final String WORKBENCH_ID = "workbenchId"; //$NON-NLS-1$
	private static final String JSCLASS = "jsclass"; //$NON-NLS-1$

	private static Log logger = LogFactory.getLog(JavaScriptServiceImpl.class);

	/**
	 * The pathInfo servlet alias which is used to retrieve the global stylesheet resource
	 */
	private static final String STYLE_CSS = "style.css"; //$NON-NLS-1$

	/**
	 * The servlet alias for the style servlet
	 */
	private static final String STYLE_SERVLET_ALIAS = Constants.WEBUI_ROOT_URI + STYLE_CSS;

	/**
	 * The default icon path to use
	 */
	private static final String DEFAULT_ICON_PATH = "net.galbenia.ajax/jazz.ico";

	/**
	 * Constructor
	 */
	public JavaScriptServiceImpl() {
		super();
	}

	/**
	 * Assigned only by start; registerApplication and unregisterApplication dereference it, so
	 * they need start to have run first.
	 */
	private JavaScriptDependencyAnalyzer javaScriptDependencyAnalyzer = null;

	private HttpService httpService = null;
	private BundleContext bundleContext = null;

	/**
	 * Handed to every DebugIncludesFragmentProvider at construction; later additions and removals
	 * reach those providers through addPageWidget and removePageWidget.
	 */
	private String[] pageWidgetNames = null;

	/**
	 * An id is put here only after registerServlet returns, so the map holds just the pages the
	 * HttpService actually accepted.
	 */
	private Map aliasMap = new HashMap(); // Map of String IDs > pathInfo one for each web page.
	/**
	 * Entries go in before the servlet is registered, so they can exist for ids that have no alias
	 * yet.
	 */
	private Map debugIncludesMap = new HashMap(); // Map of String IDs -> DebugIncludesFragmentProvider

	/**
	 * Never changed in place; add and remove build a new array and swap it in.
	 */
	private WebUIModule[] modules = null;

	private StyleServlet styleServlet = null;

	public synchronized void start(final BundleContext bundleContext, final HttpService httpService,
			final JavaScriptDependencyAnalyzer javaScriptDependencyAnalyzer, final String[] pageWidgetNames, final WebUIModule[] modules)
			throws JavaScriptServiceException
	{
		this.httpService = httpService;
		this.bundleContext = bundleContext;
		this.modules = modules;
		this.pageWidgetNames = pageWidgetNames;

		this.javaScriptDependencyAnalyzer = javaScriptDependencyAnalyzer;

		// The style servlet receives the initial module array; later module changes are forwarded
		// to it one by one.
		this.styleServlet = new StyleServlet(modules, bundleContext);
		try
		{
			// Failures are logged and wrapped, but the fields assigned above stay set even when
			// this throws.
			httpService.registerServlet(STYLE_SERVLET_ALIAS, this.styleServlet, null, null);
		}
		catch (ServletException e)
		{
			logger.error("ServletException while registering Style Servlet", e);
			throw new JavaScriptServiceException(e);
		}
		catch (NamespaceException e)
		{
			logger.error("NamespaceException while registering Style Servlet", e);
			throw new JavaScriptServiceException(e);
		}
	}

	public synchronized void stop()
	{
		// The ids are copied into an array first because unregisterApplication removes entries
		// from aliasMap, and removing while iterating the live key set would throw
		// ConcurrentModificationException.
		Collection aliasKeys = this.aliasMap.keySet();
		String[] aliasIds = new String[aliasKeys.size()];
		aliasIds = (String[]) aliasKeys.toArray(aliasIds);
		for (int i = 0; i < aliasIds.length; i++)
			this.unregisterApplication(aliasIds[i]);
		// Clearing also drops debug-includes entries whose id never got an alias recorded, which
		// unregisterApplication may not have reached.
		this.aliasMap.clear();
		this.debugIncludesMap.clear();

		// The shared style servlet is unregistered last, after every application page.
		this.httpService.unregister(STYLE_SERVLET_ALIAS);
	}

	/**
	 * Registers one WebUI Application with the HttpService.
	 *
	 * @param id The unique id for this application
	 * @param alias The servlet alias to register the application page under
	 * @param jsClass the JavaScript class to launch
	 * @throws JavaScriptServiceException If the registration failed for any reason such as an already registered alias
	 */
	public synchronized void registerApplication(String id, String alias, String jsClass, String iconPath,
			IResourceLoaderStatusHandler pageStatusHandler)
			throws JavaScriptServiceException
	{
		// Only the id is checked here; a repeated alias under a new id is rejected by the
		// HttpService with a NamespaceException, handled below.
		if (aliasMap.containsKey(id))
			throw new JavaScriptServiceException(
					"Error registering WebUI Application for id [" + id + "] Another application has already registered with that id"); //$NON-NLS-1$ //$NON-NLS-2$
		try
		{
			// The analyzer's return value becomes the version string used in cache-busting URLs.
			// For id "home" and version 3, slot 3 serves "<root>dojo/dojo.js?pageId=home&ver=3".
			String version = String.valueOf(this.javaScriptDependencyAnalyzer.registerPageDojoJavaScript(id, jsClass));
			// The size must match the nine slots filled below; each provider answers exactly one
			// placeholder name.
			IResourceFragmentProvider[] fragmentProviders = new IResourceFragmentProvider[9];
			fragmentProviders[0] = new DebugEnabledFragmentProvider();
			fragmentProviders[1] = new DebugIncludesFragmentProvider(jsClass, pageWidgetNames,
					javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph());
			// Stored so that addPageWidget and removePageWidget can update this page's provider.
			debugIncludesMap.put(id, fragmentProviders[1]);
			fragmentProviders[2] = new StringFragmentProvider(JSCLASS, jsClass);
			fragmentProviders[3] = new DojoJsFragmentProvider(Constants.WEBUI_ROOT_URI + DOJO_URL + id + VER_ATTR + version);
			// The id is wrapped in double quotes, so the placeholder yields a quoted string; id
			// home gives "home" with its quotes.
			fragmentProviders[4] = new StringFragmentProvider(WORKBENCH_ID, "\"" + id + "\"");
			fragmentProviders[5] = new StyleFragmentProvider(version);
			fragmentProviders[6] = new ContextPathFragmentProvider();

			// A null iconPath falls back to the default icon inside the web bundle.
			if (iconPath == null)
				fragmentProviders[7] = new IconPathFragmentProvider(DEFAULT_ICON_PATH);
			else
				fragmentProviders[7] = new IconPathFragmentProvider(iconPath);

			fragmentProviders[8] = new LoadingMsgFragmentProvider();

			Bundle bundle = JavaScriptUtils.getBundle(Constants.WEB_BUNDLE_NAMESPACE, bundleContext);

			// getEntry returns null when the bundle has no such entry, which is checked next.
			URL pageURL = bundle.getEntry(RESOURCES_TEMPLATE_HTML);// absolute path
			if (pageURL == null)
			{
				logger.error("Error registering WebUI Application. Unable to obtain a URL for [" + RESOURCES_TEMPLATE_HTML + "]");//$NON-NLS-1$ //$NON-NLS-2$
				throw new JavaScriptServiceException(
						"Error registering WebUI Application. Unable to obtain a URL for [" + RESOURCES_TEMPLATE_HTML + "]");//$NON-NLS-1$ //$NON-NLS-2$
			}

			ResourceLoaderServlet resourceLoaderServlet = new ResourceLoaderServlet(
					pageURL, TEXT_HTML, pageStatusHandler, fragmentProviders);
			logger.info("Registering application alias [" + alias + ']');
			// Only after this succeeds is the alias recorded; a failure leaves aliasMap unchanged
			// and goes to the handlers below.
			httpService.registerServlet(alias, resourceLoaderServlet, null, null);
			aliasMap.put(id, alias);
		}
		catch (ServletException e)
		{
			logger.error(
					"ServletException while registering WebUI Application for  [" + //$NON-NLS-1$
							alias + ']', e);
			// No alias is recorded for the id, so the page is withdrawn here
			this.javaScriptDependencyAnalyzer.unregisterPageDojoJavaScript(id);
			this.debugIncludesMap.remove(id);
			throw new JavaScriptServiceException(e);
		}
		catch (NamespaceException e)
		{
			logger.error(
					"NamespaceException while registering WebUI Application for  [" + //$NON-NLS-1$
							alias + ']', e);
			// No alias is recorded for the id, so the page is withdrawn here
			this.javaScriptDependencyAnalyzer.unregisterPageDojoJavaScript(id);
			this.debugIncludesMap.remove(id);
			throw new JavaScriptServiceException(e);
		}
	}

	/**
	 * Unregisters the servlet that contains the javascript for the alias with the corresponding id.
	 */
	public synchronized void unregisterApplication(String id)
	{
		// An id with no recorded alias skips the HttpService and analyzer calls entirely.
		String alias = (String) this.aliasMap.get(id);
		if (alias != null)
		{
			logger.info("Unregistering application alias [" + alias + ']');

			this.httpService.unregister(alias);
			this.javaScriptDependencyAnalyzer.unregisterPageDojoJavaScript(id);
			this.aliasMap.remove(id);
		}
		// Runs whether or not an alias was found, so a provider stored for an id without an alias
		// is still removed.
		this.debugIncludesMap.remove(id);
	}

	public synchronized void addPageWidget(String pageWidgetName)
	{
		// Each page's provider is updated, so all registered pages see the widget change.
		for (Iterator itr = this.debugIncludesMap.values().iterator(); itr.hasNext();)
		{
			DebugIncludesFragmentProvider provider = (DebugIncludesFragmentProvider) itr.next();
			provider.addPageWidget(pageWidgetName);
		}
	}

	public synchronized void removePageWidget(String pageWidgetName)
	{
		for (Iterator itr = this.debugIncludesMap.values().iterator(); itr.hasNext();)
		{
			DebugIncludesFragmentProvider provider = (DebugIncludesFragmentProvider) itr.next();
			provider.removePageWidget(pageWidgetName);
		}
	}

	public synchronized void addWebUIModule(WebUIModule module)
	{
		// Copy and append, for example 2 modules become an array of length 3 with the new module
		// at index 2; no duplicate check is made.
		WebUIModule[] newModules = new WebUIModule[this.modules.length + 1];
		for (int i = 0; i < this.modules.length; i++)
			newModules[i] = this.modules[i];
		newModules[newModules.length - 1] = module;
		this.modules = newModules;

		this.styleServlet.addWebUIModule(module);
	}

	public synchronized void removeWebUIModule(WebUIModule module)
	{
		// Matching is by namespace, so every module sharing the argument's namespace is dropped,
		// not just the same instance.
		List modulesToKeep = new ArrayList();
		for (int i = 0; i < this.modules.length; i++)
			if (!this.modules[i].namespace.equals(module.namespace))
				modulesToKeep.add(this.modules[i]);

		this.modules = new WebUIModule[modulesToKeep.size()];
		this.modules = (WebUIModule[]) modulesToKeep.toArray(this.modules);

		this.styleServlet.removeWebUIModule(module);
	}

	/**
	 * Answers one fixed placeholder name with one fixed string; a last-modified value of 0 is
	 * returned regardless of input.
	 */
	public class StringFragmentProvider implements IResourceFragmentProvider {
		private String str = null;
		private String id = null;

		public StringFragmentProvider(String id, String str) {
			this.str = str;
			this.id = id;
		}

		public long getLastModified() {
			return 0;
		}

		public boolean handleResourceFragment(String id) {
			// The match is exact and case-sensitive against the name given at construction.
			if (this.id.equals(id))
				return true;
			else
				return false;
		}

		public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response) {
			return str.toCharArray();
		}

	}

	public class DojoJsFragmentProvider implements IResourceFragmentProvider {
		private static final String DEBUG_TRUE_ATTR = "&debug=true"; //$NON-NLS-1$
		private static final String DEBUG = "debug"; //$NON-NLS-1$
		private static final String LOCALE_ATTR = "&locale="; //$NON-NLS-1$
		private static final String DOJO_JS = "dojo_js";

		private String dojoJsPath = null;

		public DojoJsFragmentProvider(String dojoJsPath) {
			this.dojoJsPath = dojoJsPath;
		}

		public long getLastModified() {
			return 0;
		}

		public boolean handleResourceFragment(String id) {
			if (DOJO_JS.equals(id))
				return true;
			else
				return false;
		}

		/**
		 * For context path "/app", locale en_US and ?debug=TRUE, this yields "/app" + dojoJsPath +
		 * "&locale=en_US&debug=true".
		 */
		public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response) {
			StringBuffer value = new StringBuffer();
			value.append(request.getContextPath() + dojoJsPath);
			value.append(LOCALE_ATTR + request.getLocale().toString());

			String debug = request.getParameter(DEBUG);
			// equalsIgnoreCase against "true" accepts "True" or "TRUE"; any other value, or no
			// parameter, adds nothing.
			if (debug != null && debug.equalsIgnoreCase(String.valueOf(true))) {
				value.append(DEBUG_TRUE_ATTR);
			}

			return value.toString().toCharArray();
		}
	}

	public class StyleFragmentProvider implements IResourceFragmentProvider {
		private static final String DEBUG_TRUE_ATTR = "&debug=true"; //$NON-NLS-1$
		private static final String VER = "?ver="; //$NON-NLS-1$
		private static final String DEBUG = "debug"; //$NON-NLS-1$
		private static final String STYLE = "style";
		private static final String INDEX = "&index=";

		private static final String STYLE_LINK = "<link type=\"text/css\" rel=\"stylesheet\" href=\""; //$NON-NLS-1$

		private static final String LINE_SEPARATOR = "line.separator";

		private String version = null;

		public StyleFragmentProvider(String version) {
			this.version = version;
		}

		public long getLastModified() {
			return 0;
		}

		public boolean handleResourceFragment(String id) {
			if (STYLE.equals(id))
				return true;
			else
				return false;
		}

		public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response) {
			StringBuffer value = new StringBuffer();
			// The theme stylesheet link is always emitted first, before the per-buffer links.
			value.append(STYLE_LINK + request.getContextPath() + Constants.WEBUI_ROOT_URI + "dijit/themes/tundra/tundra_all.css\"/>");
			value.append(System.getProperty(LINE_SEPARATOR));

			// The count is read from the shared style servlet on every request, not fixed when the
			// page was registered.
			int cssBufferCount = JavaScriptServiceImpl.this.styleServlet.getNumberOfCssBuffers();
			for (int i = 0; i < cssBufferCount; i++) {
				value.append(STYLE_LINK);
				// With version 3 and two buffers under context "/app", the hrefs end
				// "style.css?ver=3&index=0" and "style.css?ver=3&index=1".
				value.append(request.getContextPath() + STYLE_SERVLET_ALIAS + VER + this.version + INDEX + i);

				// Pass the debug attribute on to the style servlet if it is set on the page.
				String debug = request.getParameter(DEBUG);
				if (debug != null && debug.equalsIgnoreCase(String.valueOf(true)))
				{
					value.append(DEBUG_TRUE_ATTR);
				}
				value.append("\"/>"); //$NON-NLS-1$

				value.append(System.getProperty(LINE_SEPARATOR));
			}
			return value.toString().toCharArray();
		}
	}

	public class ContextPathFragmentProvider implements IResourceFragmentProvider {
		private static final String CONTEXT_PATH = "contextPath"; //$NON-NLS-1$

		public long getLastModified() {
			return 0;
		}

		public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response) {
			// The servlet API returns an empty string for an application deployed at the root
			// context, so the placeholder may be empty.
			return request.getContextPath().toCharArray();
		}

		public boolean handleResourceFragment(String id) {
			if (CONTEXT_PATH.equals(id))
				return true;
			else
				return false;
		}
	}

	public class IconPathFragmentProvider implements IResourceFragmentProvider {
		private static final String ICON_PATH = "iconPath";

		private String iconPath = null;

		public IconPathFragmentProvider(String iconPath) {
			this.iconPath = iconPath;
		}

		public long getLastModified() {
			return 0;
		}

		public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response) {
			return iconPath.toCharArray();
		}

		public boolean handleResourceFragment(String id) {
			if (ICON_PATH.equals(id))
				return true;
			else
				return false;
		}
	}

	public class LoadingMsgFragmentProvider implements IResourceFragmentProvider {
		private static final String LOADING_MSG = "loadingMsg"; //$NON-NLS-1$

		private static final String DEFAULT_LOADING_MSG = "Loading";

		private Map loadingMsgMap = null;

		private Bundle coreBundle = null;

		private String localizationPath = null;

		/**
		 * The inner class reads the outer bundleContext, so it can be built only after start has
		 * stored it.
		 */
		public LoadingMsgFragmentProvider() {
			super();
			loadingMsgMap = new HashMap();

			coreBundle = JavaScriptUtils.getBundle(Constants.WEB_BUNDLE_NAMESPACE, bundleContext);

			Dictionary headerMap = coreBundle.getHeaders();
			// The bundle's localization header value is the base path for the properties files
			// tried below.
			localizationPath = (String) headerMap.get(org.osgi.framework.Constants.BUNDLE_LOCALIZATION);
		}

		public long getLastModified() {
			return 0;
		}

		public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response) {
			// Obtain the key from the loadingMsgMap using the current locale
			Locale locale = request.getLocale();
			// Requests can arrive on many threads and the outer object's lock is not held here, so
			// the cache map is guarded by its own monitor.
			synchronized (this.loadingMsgMap) {
				String msg = (String) this.loadingMsgMap.get(locale.toString());
				if (msg == null) {
					// Figure out the localization properties for the current locale and find the correct value for the loading msg
					Properties localizationProperties = new Properties();
					// Lookup goes from most to least specific; for locale en_US it tries
					// "<path>_en_US.properties", then "<path>_en.properties", then
					// "<path>.properties".
					URL url = JavaScriptUtils.getBundleEntry(coreBundle, localizationPath + '_' + locale.toString()
							+ ".properties");
					if (url == null) {
						url = JavaScriptUtils.getBundleEntry(coreBundle, localizationPath + '_' + locale.getLanguage()
								+ ".properties");
						if (url == null) {
							url = JavaScriptUtils.getBundleEntry(coreBundle, localizationPath + ".properties");
						}
					}
					if (url != null) {
						InputStream is = null;
						try {
							is = url.openStream();
							localizationProperties.load(is);

							// Read the value from the properties for the current locale
							msg = localizationProperties.getProperty("loading.msg");
							// A file without the loading.msg key falls back to the default
							// message, as do a read failure and finding no file at all.
							if (msg == null) {
								msg = DEFAULT_LOADING_MSG;
							}
						}
						catch (IOException e) {
							logger.error("IOException while reading i18n properties for locale [" + locale + ']', e);
							msg = DEFAULT_LOADING_MSG;
						}
						finally {
							if (is != null) {
								try {
									// Close failures are ignored because msg has already been set.
									is.close();
								}
								catch (IOException e) {
								}
							}
						}
					}
					else {
						msg = DEFAULT_LOADING_MSG;
					}
					// Every outcome, fallback included, is cached under the full locale string, so
					// each locale is looked up and read at most once per provider.
					this.loadingMsgMap.put(locale.toString(), msg);
				}
				return msg.toCharArray();
			}
		}

		public boolean handleResourceFragment(String id) {
			if (LOADING_MSG.equals(id))
				return true;
			else
				return false;
		}
	}

}
