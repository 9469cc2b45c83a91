/*
 * Finds the dependencies between the JavaScript files of a set of web modules by running an
 * analyzer script in Rhino, keeps the result as a dependency graph cached in a file in the
 * bundle's data area, and serves the files through the OSGi HTTP service. start() either reads the
 * cached graph or rebuilds it, then registers one WebBundleServlet per script provider and a
 * DojoServlet whose dojo.js has the extension registry appended; stop() unregisters them. The add
 * and remove methods change the module list after start() and analyze only the new files. While
 * the analyzer runs, the script calls back into the public static methods, which reach the graph,
 * the module stack, the providers and the bundle context through values associated with the Rhino
 * scope. registerPageDojoJavaScript() later builds one page's script from the graph: a JSON map of
 * all modules, then that page's modules in dependency order.
 */
package net.galbenia.ajax.internal.javascript;

import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.servlet.ServletException;

import net.galbenia.ajax.internal.Constants;
import net.galbenia.ajax.internal.registry.WebUIModule;
import net.galbenia.ajax.javascript.JavaScriptServiceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * Instance state lives from start() to stop(); the lifecycle and module-changing methods are
 * synchronized on the instance, while the page methods and the graph getter are not.
 */
public class JavaScriptDependencyAnalyzer {
	// Initialize logger
	private static Log logger = LogFactory.getLog(JavaScriptDependencyAnalyzer.class);

	// Constants
	private static final char SLASH = '/';
	/**
	 * DOT and SLASH convert between module names and paths, e.g. "core/Widget" in a bundle becomes
	 * "core.Widget".
	 */
	private static final char DOT = '.';
	/**
	 * A namespace such as a.b appears in analyzer uris as the single path segment a~b;
	 * getPrefixFromUri and the callbacks turn each '~' back into '.' before matching or looking
	 * up.
	 */
	private static final char PREFIX_SEPARATOR = '~';
	private static final String JS_EXTENSION = ".js";
	/**
	 * File pattern passed to Bundle.findEntries, searched recursively under a module's base.
	 */
	private static final String ALL_JS = "*.js";
	/**
	 * Alias and base of the four Dojo providers built in createJsProviders; these aliases are also
	 * the ones runDependencyAnalyzer maps to their base instead of to a '~' prefix.
	 */
	private static final String DOJO_ALIAS = "dojo";
	private static final String DOJO_BASE = "dojo";
	private static final String DIJIT_ALIAS = "dijit";
	private static final String DIJIT_BASE = "dijit";
	private static final String DOJOX_ALIAS = "dojox";
	private static final String DOJOX_BASE = "dojox";
	private static final String DOJO_UTIL_ALIAS = "doh";
	private static final String DOJO_UTIL_BASE = "doh";
	/**
	 * Keys of the JSON map built by getDependencyMap: b, d, i, l, m, u and v are per-entry fields,
	 * wb names the bundle array and j the module array.
	 */
	private static final String LOWERCASE_B = "b";
	private static final String LOWERCASE_D = "d";
	private static final String LOWERCASE_L = "l";
	private static final String LOWERCASE_M = "m";
	private static final String LOWERCASE_U = "u";
	private static final String LOWERCASE_J = "j";
	private static final String LOWERCASE_WB = "wb";
	private static final String LOWERCASE_V = "v";
	private static final String LOWERCASE_I = "i";
	/**
	 * Names under which initScope binds the static callbacks in the script scope; START and STOP
	 * are the script names of startModule and stopModule.
	 */
	private static final String JS_ERROR = "jsError";
	private static final String REQUIRE_LOCALIZATION = "requireLocalization";
	private static final String LOAD_MODULE = "loadModule";
	private static final String STOP = "stop";
	private static final String STOP_MODULE = "stopModule";
	private static final String START = "start";
	private static final String START_MODULE = "startModule";
	private static final String LOAD = "load";
	private static final String READ_TEXT = "readText";
	private static final String PRINT ="print";
	/**
	 * Bundle entry whose lines name files to leave out of the analysis; each line is compared
	 * against the full entry path.
	 */
	private static final String META_INF_JSIGNORE_LST = "META-INF/jsignore.lst";
	private static final String UNDEFINED = "undefined";
	private static final String NULL = "null";
	private static final String PROVIDERS = "providers";
	private static final String BUNDLE_CONTEXT = "bundleContext";
	private static final String UTF_8 = "utf-8";
	private static final String LINE_SEPARATOR = "line.separator";
	private static final String DOJO_DOJOX_COLLECTIONS_ARRAY_LIST_JS = "dojo/dojox/collections/ArrayList.js";
	private static final String DOJO_DOJOX_COLLECTIONS_DICTIONARY_JS = "dojo/dojox/collections/Dictionary.js";
	private static final String DOJO_DOJOX_COLLECTIONS_JS = "dojo/dojox/collections.js";
	private static final String DOJO_DOJOX_COLLECTIONS__BASE_JS = "dojo/dojox/collections/_base.js";
	/**
	 * Dojo bundle entries concatenated into dojo.js by createDojojsBytes.
	 */
	private static final String DOJO_DOJO_DOJO_JS = "dojo/dojo/dojo.js";
	private static final String DOJO_DOJO_DOJO_JS_UNCOMPRESSED_JS = "dojo/dojo/dojo.js.uncompressed.js";
	/**
	 * Web bundle scripts appended after the dependency data in both the debug script and each page
	 * script.
	 */
	private static final String RESOURCES_CORE_INTERNAL_ANALYZER_DEPENDENCY_GRAPH0_9_JS = "resources/core/internal/analyzer/DependencyGraph0_9.js";
	private static final String RESOURCES_CORE_INTERNAL_ANALYZER_LOADER0_9_JS = "resources/core/internal/analyzer/loader0_9.js";
	private static final String ARROW = "->";
	private static final String EMPTY_STRING = "";
	private static final String JSANALYZER0_9_JS = "jsanalyzer0_9.js";
	private static final String JAVA_SCRIPT_DEPENDENCY_GRAPH = "javaScriptDependencyGraph";
	/**
	 * Keys of the values associated with the Rhino scope, which is how the static callbacks reach
	 * this run's state.
	 */
	private static final String MODULE_STACK = "moduleStack";
	/**
	 * Path prefixes set on the four Dojo providers in createJsProviders.
	 */
	private static final String DOH_PREFIX = "/dojo/doh";
	private static final String DOJOX_PREFIX = "/dojo/dojox";
	private static final String DIJIT_PREFIX = "/dojo/dijit";
	private static final String DOJO_PREFIX = "/dojo/dojo";
	/**
	 * Fixed alias of the DojoServlet, registered in start() and unregistered first in stop().
	 */
	private static final String DOJO_WEB_ALIAS = "/web/dojo/dojo.js";
	/**
	 * Graph cache file in the bundle's data area: read in start(), and deleted and rewritten by
	 * writeSerializeFile after each analysis or removal.
	 */
	private static final String SERIALIZE_FILENAME = "jsDependencyGraph.ser";
	
	// Member variables
	private BundleContext bundleContext = null;
	/**
	 * Set in start(); add methods extend it, removeWebUIModule prunes it, stop() drops it.
	 */
	private JavaScriptDependencyGraph javaScriptDependencyGraph = null;
	private HttpService httpService = null;
	/**
	 * Every servlet alias registered for a provider or module, so stop() and removeWebUIModule can
	 * unregister them.
	 */
	private List aliasList = new ArrayList();
	private DojoServlet dojoServlet = null;
	/**
	 * Registered modules; add and remove replace the array with a new one rather than changing it
	 * in place.
	 */
	private WebUIModule[] modules = null;
	/**
	 * Extension registry text appended to the end of dojo.js; createDojojsBytes reads it, so it is
	 * assigned before the DojoServlet is built.
	 */
	private char[] jsExtensionRegistry = null;
	
	// Methods
	public synchronized void start(	BundleContext bundleContext,
	        						HttpService httpService,
									char[] jsExtensionRegistry,
	        						WebUIModule[] modules,
									boolean forceRegen,
	        						Map translationVarsMap) throws IOException, ServletException, NamespaceException {
		
		// These fields are assigned first because createJsProviders and createDojojsBytes read
		// them later in this method.
		this.bundleContext = bundleContext;
		this.httpService = httpService;
		this.modules = modules;
		this.jsExtensionRegistry = jsExtensionRegistry;
		
		// Build up the entire list of JavaScript files to be analyzed
		Set jsList = new TreeSet();
		
		File f = bundleContext.getDataFile(SERIALIZE_FILENAME);
		// The analyzer runs when there is no cache file or a rebuild is forced; otherwise the
		// cached graph is tried first.
		boolean runAnalyzer = !f.exists() || forceRegen;

		if (!runAnalyzer) {
			// Try to read the serialized data
			ObjectInputStream ois = null;
			try {
				logger.info("Serialized Dependency Graph found");
				ois = new ObjectInputStream(new FileInputStream(f));
				javaScriptDependencyGraph = (JavaScriptDependencyGraph) ois.readObject();
				logger.info("Serialized Dependency Graph successfully read");
			} catch (Exception e) {
				logger.error("Failed to read the serialized dependency graph",e);
				// Any failure while reading, including a class mismatch, falls back to a full
				// analysis instead of failing start().
				runAnalyzer = true;
			} finally {
				if (ois != null )
					try {
						ois.close();
					} catch (IOException e) { /* safe to ignore on close */ }
			}
		}

		// If the serialized data does not exist or cannot be read, we will need to run the analyzer
		if (runAnalyzer) {
			// File names are gathered only when analyzing; a graph read from the cache needs none.
			javaScriptDependencyGraph = new JavaScriptDependencyGraph();
			for (int i = 0; i < modules.length; i++) {
				Set s = getJavaScriptFiles(modules[i].namespace, modules[i].base);
				jsList.addAll(s);
			}
		}
		// Done for both a read and a new graph, so the graph has the current context either way.
		javaScriptDependencyGraph.setBundleContext(bundleContext);
		// The providers are the four Dojo entries plus every module, in that order, and the same
		// array serves both analysis and servlet registration.
		WebUIModule[] jsproviders = createJsProviders();
		
		if (runAnalyzer) {	
			logger.info("Running the Dependency Analyzer");
			runDependencyAnalyzer(jsList,jsproviders);
		}
		
		// Unlike the add methods, start() registers a servlet for every provider, the four Dojo
		// ones included, whether or not it has scripts.
		for (int i = 0; i < jsproviders.length; i++) {
			Bundle bundle = JavaScriptUtils.getBundle(jsproviders[i].namespace,bundleContext);
			WebBundleServlet webBundleServlet = new WebBundleServlet(bundle,javaScriptDependencyGraph,jsproviders[i]);
			
			String alias = Constants.WEBUI_ROOT_URI+jsproviders[i].alias;

			logger.info("Registering WebBundleServlet for ["+alias+"] base ["+jsproviders[i].base+"] namespace ["+jsproviders[i].namespace+"]");
			
			httpService.registerServlet(alias, webBundleServlet, null, null);
			aliasList.add(alias);
		}
		
		// Built after the extension registry is set, because the servlet's dojo.js ends with that
		// text.
		dojoServlet = createDojoServlet(translationVarsMap);
		
		logger.info("Registering Dojo Servlet [/web/dojo/dojo.js]");
		
		httpService.registerServlet(DOJO_WEB_ALIAS, dojoServlet, null, null);
	}
	
	public synchronized void stop() {
		logger.info("Unregistering Dojo Servlet [/web/dojo/dojo.js]");
		
		// stop() must follow start(): it uses httpService and the registered aliases without
		// checks.
		httpService.unregister(DOJO_WEB_ALIAS);
		
		Iterator itr = aliasList.iterator();
		while (itr.hasNext()) {
			String alias = (String) itr.next();
			logger.info("Unregistering WebBundleServlet for ["+alias+']');
			httpService.unregister(alias);
		}
		
		// bundleContext and httpService are kept; the graph, modules, servlet and registry are set
		// again by the next start().
		javaScriptDependencyGraph = null;
		modules = null;
		dojoServlet = null;
		jsExtensionRegistry = null;
		aliasList.clear();
	}
	
	public JavaScriptDependencyGraph getJavaScriptDependencyGraph() {
		return javaScriptDependencyGraph;
	}
	
	public synchronized void addWebUIModules(WebUIModule[] modulesToAdd,char[] jsExtensionRegistry,Map translationVarsMap) throws IOException, NamespaceException, ServletException {
		// Appends the new modules after the existing ones, so the provider order used for lookups
		// keeps earlier modules first.
		WebUIModule[] newModules = new WebUIModule[modules.length + modulesToAdd.length];
		for (int i = 0; i < modules.length; i++) {
			newModules[i] = modules[i];
		}
		
		Set jsList = new TreeSet();
		for (int i = 0; i < modulesToAdd.length; i++) {
			newModules[modules.length+i] = modulesToAdd[i];
			Set s = getJavaScriptFiles(modulesToAdd[i].namespace, modulesToAdd[i].base);
			jsList.addAll(s);
		}
		// modules is replaced before analysis so that createJsProviders includes the new modules
		// and their files can be found.
		modules = newModules;
		
		// Rebuilds dojo.js with the new registry even when the new modules have no scripts.
		updateJsExtensionRegistry(jsExtensionRegistry,translationVarsMap);
		
		// The analyzer runs only on the new modules' files and adds to the existing graph; when
		// any new module has scripts, a servlet is registered for each module in the batch,
		// including those without scripts.
		if (jsList.size() > 0) {

			WebUIModule[] jsproviders = createJsProviders();
			
			runDependencyAnalyzer(jsList,jsproviders);
			
			for (int i = 0; i < modulesToAdd.length; i++) {
				Bundle bundle = JavaScriptUtils.getBundle(modulesToAdd[i].namespace,bundleContext);
				WebBundleServlet webBundleServlet = new WebBundleServlet(bundle,javaScriptDependencyGraph,modulesToAdd[i]);
				
				String alias = Constants.WEBUI_ROOT_URI+modulesToAdd[i].alias;

				logger.info("Registering WebBundleServlet for ["+alias+"] base ["+modulesToAdd[i].base+"] namespace ["+modulesToAdd[i].namespace+"]");
				
				httpService.registerServlet(alias, webBundleServlet, null, null);
				aliasList.add(alias);
			}
		}
	}
	
	public synchronized void addWebUIModule(WebUIModule module,char[] jsExtensionRegistry,Map translationVarsMap) throws IOException, NamespaceException, ServletException {
		// Same steps as addWebUIModules for one module, except that the servlet is registered only
		// when this module itself has scripts.
		WebUIModule[] newModules = new WebUIModule[modules.length + 1];
		for (int i = 0; i < modules.length; i++) {
			newModules[i] = modules[i];
		}
		newModules[newModules.length-1] = module;
		modules = newModules;
		
		updateJsExtensionRegistry(jsExtensionRegistry,translationVarsMap);
		
		// Only this module's files are analyzed; dependencies into modules already in the graph
		// are linked through lookups in the shared graph.
		Set jsList = getJavaScriptFiles(module.namespace, module.base);
		
		if (jsList.size() > 0) {
			
			WebUIModule[] jsproviders = createJsProviders();
			
			runDependencyAnalyzer(jsList,jsproviders);
			
			Bundle bundle = JavaScriptUtils.getBundle(module.namespace,bundleContext);
			WebBundleServlet webBundleServlet = new WebBundleServlet(bundle,javaScriptDependencyGraph,module);
			
			String alias = Constants.WEBUI_ROOT_URI+module.alias;
			
			logger.info("Registering WebBundleServlet for ["+alias+"] base ["+module.base+"] namespace ["+module.namespace+"]");
			
			httpService.registerServlet(alias, webBundleServlet, null, null);
			aliasList.add(alias);
		}
	}
	
	public synchronized void removeWebUIModule(WebUIModule module,char[] jsExtensionRegistry,Map translationVarsMap) {
		// Filter out all modules with the same namespace as the module passed in
		List modulesToKeep = new ArrayList();
		for (int i = 0; i < modules.length; i++) {
			// Modules are matched by namespace, so every registered module sharing the given
			// namespace is dropped, not just the one passed in.
			if (!modules[i].namespace.equals(module.namespace))
				modulesToKeep.add(modules[i]);
		}
		modules = new WebUIModule[modulesToKeep.size()];
		modules = (WebUIModule[])modulesToKeep.toArray(modules);

		// Unregister the servlet. Only a module with scripts has one, and once it is gone stop()
		// must not unregister it again.
		if (aliasList.remove(Constants.WEBUI_ROOT_URI+module.alias))
			httpService.unregister(Constants.WEBUI_ROOT_URI+module.alias);

		// The graph is then pruned and the cache rewritten, so the next start() without a forced
		// rebuild sees the module gone.
		updateJsExtensionRegistry(jsExtensionRegistry,translationVarsMap);

		// Update the JavaScript Dependency Graph
		javaScriptDependencyGraph.removeModules(module);

		writeSerializeFile();
	}
	
	
	
	/**
	 * Needs the DojoServlet from start(); it rebuilds the whole dojo.js with the new registry and
	 * hands it over together with the translation variables.
	 */
	public synchronized void updateJsExtensionRegistry(char[] jsExtensionRegistry,Map translationVarsMap) {
		this.jsExtensionRegistry = jsExtensionRegistry;
		
		try {
			byte[] dojojsBytes = createDojojsBytes();
			dojoServlet.setCoreDojoJavaScript(dojojsBytes,translationVarsMap);
		} catch(IOException e) {
			// On a read failure the servlet is not updated and keeps the dojo.js it already had,
			// while the field already holds the new registry.
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the dotted module names of one bundle's scripts under base. With base "/resources"
	 * and namespace "a.b", an entry whose path is "/resources/core/Widget.js" becomes
	 * "a.b.core.Widget".
	 */
	private Set getJavaScriptFiles(String namespace,String base) {
		Set jsList = new TreeSet();

		Bundle bundle = JavaScriptUtils.getBundle(namespace,bundleContext);
		
		// Get any JavaScript files that should be excluded from the JavaScript dependency analysis
		String[] ignoreList = getIgnoreList(bundle);
		

		// findEntries returns null when nothing matches, which yields an empty set.
		Enumeration e = bundle.findEntries(base, ALL_JS, true);
		if (e != null) {
			while (e.hasMoreElements()) {
				URL url = (URL) e.nextElement();
				String name = url.getFile();
				
				// Skip the JavaScript file if it appears in the ignore list
				if (isJSIgnored(name,ignoreList))
					continue;
				
				// Ignore entries are compared with the full entry path before base is stripped
				// here.
				name = name.substring(base.length());
				name = name.replace(SLASH, DOT);
				if (name.endsWith(JS_EXTENSION))
					name = name.substring(0, name.length() - JS_EXTENSION.length());
				name = namespace + name;
				jsList.add(name);
			}
		}
		return jsList;
	}
	
	private WebUIModule[] createJsProviders() {
		
		// The four fixed Dojo entries all share the Dojo namespace and bundle and differ in alias,
		// base and prefix; modules follow from index 4.
		WebUIModule[] jsproviders = new WebUIModule[4+modules.length];

		jsproviders[0] = new WebUIModule(Constants.DOJO_NAMESPACE,DOJO_ALIAS,DOJO_BASE,null);
		jsproviders[0].prefix = DOJO_PREFIX;

		jsproviders[1] = new WebUIModule(Constants.DOJO_NAMESPACE,DIJIT_ALIAS,DIJIT_BASE,null);
		jsproviders[1].prefix = DIJIT_PREFIX;
		
		jsproviders[2] = new WebUIModule(Constants.DOJO_NAMESPACE,DOJOX_ALIAS,DOJOX_BASE,null);
		jsproviders[2].prefix = DOJOX_PREFIX;
		
		jsproviders[3] = new WebUIModule(Constants.DOJO_NAMESPACE,DOJO_UTIL_ALIAS,DOJO_UTIL_BASE,null);
		jsproviders[3].prefix = DOH_PREFIX;

		for (int i = 0; i < modules.length; i++) {
			jsproviders[i+4] = modules[i];
		}
		return jsproviders;
	}
	
	/**
	 * Builds a Dojo build-profile style script in memory and runs the analyzer on it; the
	 * callbacks fill the graph while the script runs, then cycles are reported and the graph is
	 * cached.
	 */
	private void runDependencyAnalyzer(Set jsList,WebUIModule[] providers) {
	    // Run the JavaScript dependency analyzer
		Context ctx = Context.enter();
		ScriptableObject scope = ctx.initStandardObjects();
		initScope(scope,providers);
		Stack moduleStack = new Stack();
		// A fresh stack per run tracks which module the script is currently inside, so loadModule
		// can link each load to its parent.
		scope.associateValue(MODULE_STACK, moduleStack);
		scope.associateValue(JAVA_SCRIPT_DEPENDENCY_GRAPH, javaScriptDependencyGraph);
		// The profile has one layer named dojo.js listing every name, then one prefix pair per
		// provider, e.g. ["dojo","dojo"] for a Dojo provider and ["a.b","a~b"] for namespace a.b.
		StringBuffer sb = new StringBuffer();
		sb.append("dependencies = {\nlayers: [\n {\n name: \"dojo.js\",\n dependencies: [\n");
		Iterator itr = jsList.iterator();
		while (itr.hasNext()) {
			String js = (String) itr.next();
			sb.append('\"');
			sb.append(js);
			sb.append("\",");
		}
		// Removes the comma after the last name; with an empty set it removes the newline after
		// '[' instead, leaving an empty array.
		sb.deleteCharAt(sb.length()-1);
		
		sb.append("]\n}\n],\n");
		sb.append("prefixes: [\n");

		String prefix;

		for (int i = 0; i < providers.length; i++) {
			// Special case to prevent the remapping of dojo,dojox,dijit and doh
			if (providers[i].alias.equals(DOJO_ALIAS) || providers[i].alias.equals(DIJIT_ALIAS) || providers[i].alias.equals(DOJOX_ALIAS) || providers[i].alias.equals(DOJO_UTIL_ALIAS)) {
				sb.append("[\"" + providers[i].alias + "\",\"" + providers[i].base +"\"]");
			} else {
				// Map the namespace to a more URI-like prefix with all .'s replaced by ~'s
				prefix = providers[i].namespace.replace(DOT, PREFIX_SEPARATOR);
				sb.append("[\"" + providers[i].namespace + "\",\"" + prefix +"\"]");
			}

			// A comma only between pairs, none after the last.
			if (i < providers.length-1)
				sb.append(',');
		}
		
		sb.append("\n]\n}\n");
		// The analyzer is fetched through the bound load() callback, so it is found through the
		// providers like any other script.
		sb.append("load('core/internal/analyzer/"+JSANALYZER0_9_JS+"');\n");
		sb.append("jsanalyzer0_9.findDependencies(this['dependencies']);\n");
		logger.trace("dependencies [\n"+sb.toString()+"\n]");
		ctx.evaluateString(scope, sb.toString(), JSANALYZER0_9_JS, 1, null);
		// Only the leaves added by this run are scanned, so a batch added later does not rescan
		// the whole graph.
		List leavesAdded = javaScriptDependencyGraph.resolveRootsAndLeaves();
		itr = leavesAdded.iterator();
		while (itr.hasNext()) {
			// Each leaf gets a fresh path stack; the scanned flag set on modules carries over
			// between leaves and skips shared subtrees.
			Stack seen = new Stack();
			JavaScriptModule leaf = (JavaScriptModule) itr.next();
			logger.debug("Scanning leaf [" + leaf.getModuleName() + "] for circular dependencies");
			scanForCircularDependencies(leaf,seen);
		}
		
		writeSerializeFile();
		Context.exit();
	}
	
	private void writeSerializeFile() {
		File f = bundleContext.getDataFile(SERIALIZE_FILENAME);
		
		if (f.exists())
			f.delete();

		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(f));
			logger.debug("Serializing Dependency Graph to ["+f.getPath() + ']');
			oos.writeObject(javaScriptDependencyGraph);
		} catch (IOException e) {
			logger.error("An IOException has occurred while Serializing Dependency Graph to ["+f.getPath()+ ']', e);
		} finally {
			try {
				if (oos!=null)
					oos.close();
			} catch (IOException e) {
				/* ignore safely on close*/
			}
		}
	}
	
	/**
	 * Depth-first walk that logs a cycle whenever a dependency is already on the current path.
	 * With the path A, B, C and C depending on A, the message is "A->B->C->A". Cycles are only
	 * reported; the walk continues past them.
	 */
	private void scanForCircularDependencies(JavaScriptModule module,Stack seen) {
		// Indexes, not modules, are pushed, and contains() compares them by value.
		seen.push(new Integer(module.getIndex()));
		Iterator itr = module.getDependencies();
		while (itr.hasNext()) {
			JavaScriptModule dependency = (JavaScriptModule) itr.next();
			// A module whose whole subtree was already walked cannot be on the current path, so it
			// is skipped.
			if (dependency.isDependencyScanned()) {
				continue;
			}
			if (seen.contains(new Integer(dependency.getIndex()))) {
				String msg = EMPTY_STRING;
				Iterator itr2 = seen.iterator();
				while (itr2.hasNext()) {
					Integer index = (Integer) itr2.next();
					JavaScriptModule jsm = javaScriptDependencyGraph.findByIndex(index);
					msg += jsm.getModuleName();
					msg += ARROW;
				}
				msg += dependency.getModuleName();
				
				logger.warn("A Circular Dependency has been found ["+dependency.getModuleName()+"] [" + msg + ']');
				continue;
			}
			
			scanForCircularDependencies(dependency,seen);
		}
		// Marked only after all its dependencies were walked, then popped so siblings see the
		// correct path.
		module.setDependencyScanned(true);
		seen.pop();
	}
	
	/**
	 * The servlet gets the production dojo.js and a debug script; the debug script declares empty
	 * dependency data, {j:[],wb:[]}, followed by the graph and loader scripts.
	 */
	private DojoServlet createDojoServlet(Map translationVarsMap) throws IOException {
		byte[] dojojsBytes = createDojojsBytes();

		// Create the debug version of the _dependencyGraphData, the dependencyGraph and
		// loader0_9.js
		Bundle repoWebBundle = JavaScriptUtils.getBundle(Constants.WEB_BUNDLE_NAMESPACE, bundleContext);
		URL dependencyLoaderURL = repoWebBundle.getEntry(RESOURCES_CORE_INTERNAL_ANALYZER_LOADER0_9_JS);
		URL dependencyGraphURL = repoWebBundle.getEntry(RESOURCES_CORE_INTERNAL_ANALYZER_DEPENDENCY_GRAPH0_9_JS);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Write an empty dependency graph stub
		baos.write("dojo.provide(\"net.galbenia.ajax.core.runtime._dependencyGraphData\");\n".getBytes(UTF_8));
		baos.write("net.galbenia.ajax.core.runtime._dependencyGraphData = {j:[],wb:[]};\n".getBytes(UTF_8));

		baos.write(JavaScriptUtils.readJavaScriptResourceAsBytes(dependencyGraphURL,null,null,false,false));
		baos.write(JavaScriptUtils.readJavaScriptResourceAsBytes(dependencyLoaderURL,null,null,false,false));
		byte[] debugDependencyGraph = baos.toByteArray();


		
		return new DojoServlet(dojojsBytes,debugDependencyGraph,translationVarsMap,bundleContext);
	}
	
	/**
	 * Concatenates dojo.js, the four collection scripts and the extension registry in that order;
	 * the registry text is encoded as UTF-8 and always comes last.
	 */
	private byte[] createDojojsBytes() throws IOException {
		Bundle dojoBundle = JavaScriptUtils.getBundle(Constants.DOJO_NAMESPACE, bundleContext);

		URL dojoURL = null;
		// We will attempt to load the uncompressed version if the system property is set
		// to true
		if (System.getProperty(Constants.DEBUG_DOJO, String.valueOf(false)).equalsIgnoreCase(String.valueOf(true))) {
			dojoURL = dojoBundle.getEntry(DOJO_DOJO_DOJO_JS_UNCOMPRESSED_JS);
		} else {
			dojoURL = dojoBundle.getEntry(DOJO_DOJO_DOJO_JS);
		}
		URL collectionsBaseURL = dojoBundle.getEntry(DOJO_DOJOX_COLLECTIONS__BASE_JS);
		URL collectionsURL = dojoBundle.getEntry(DOJO_DOJOX_COLLECTIONS_JS);
		URL dictionaryURL = dojoBundle.getEntry(DOJO_DOJOX_COLLECTIONS_DICTIONARY_JS);
		URL arraylistURL = dojoBundle.getEntry(DOJO_DOJOX_COLLECTIONS_ARRAY_LIST_JS);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write(JavaScriptUtils.readJavaScriptResourceAsBytes(dojoURL,null,null,false,false));
		baos.write(JavaScriptUtils.readJavaScriptResourceAsBytes(collectionsBaseURL,null,null,false,false));
		baos.write(JavaScriptUtils.readJavaScriptResourceAsBytes(collectionsURL,null,null,false,false));
		baos.write(JavaScriptUtils.readJavaScriptResourceAsBytes(dictionaryURL,null,null,false,false));
		baos.write(JavaScriptUtils.readJavaScriptResourceAsBytes(arraylistURL,null,null,false,false));
		baos.write(new String(jsExtensionRegistry).getBytes(UTF_8));
		return baos.toByteArray();
	}

	
	
	
	
	/**
	 * Register Page specific JavaScript
	 * @param id - Unique id of Page. Used for deregistering
	 * @param jsEntryPoint - The JavaScript Entry point for the page
	 */
	public long registerPageDojoJavaScript(String id,String jsEntryPoint) throws JavaScriptServiceException {
		// Returned as 0 only if no version hashes were added; otherwise it is the sum of the
		// distinct bundle version hashes.
		long versionId = 0;
		
		Bundle repoWebBundle = JavaScriptUtils.getBundle(Constants.WEB_BUNDLE_NAMESPACE, bundleContext);
		URL dependencyLoaderURL = repoWebBundle.getEntry(RESOURCES_CORE_INTERNAL_ANALYZER_LOADER0_9_JS);
		URL dependencyGraphURL = repoWebBundle.getEntry(RESOURCES_CORE_INTERNAL_ANALYZER_DEPENDENCY_GRAPH0_9_JS);
		
		List fullDependencyList = new ArrayList();
		JavaScriptModule module = javaScriptDependencyGraph.findByModuleName(jsEntryPoint);
		if (module != null) {
			// fullDependencyList holds uris in post-order, the entry point last, so each module's
			// content is written after everything it depends on.
			findDependencies(module,fullDependencyList);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try {
				baos.write("dojo.provide(\"net.galbenia.ajax.core.runtime._dependencyGraphData\");\n".getBytes(UTF_8));
				// The JSON map is wrapped in eval(...) so the data becomes an object literal at
				// load time.
				baos.write("net.galbenia.ajax.core.runtime._dependencyGraphData = eval(".getBytes(UTF_8));
				baos.write(new String(getDependencyMap(fullDependencyList)).getBytes(UTF_8));
				baos.write(");\n".getBytes(UTF_8));

				baos.write(JavaScriptUtils.readJavaScriptResourceAsBytes(dependencyGraphURL,null,null,false,false));
				baos.write(JavaScriptUtils.readJavaScriptResourceAsBytes(dependencyLoaderURL,null,null,false,false));

				// We will keep track of all the included bundles versions
				List versionList = new ArrayList();
				// We will also build up the locale modules
				List localeList = new ArrayList();
				List localeIdsSeen = new ArrayList();

				
				Iterator itr = fullDependencyList.iterator();
				while (itr.hasNext()) {
					String uri = (String) itr.next();
					
					// Each uri came from a module in the graph, so the lookup is expected to find
					// it.
					module = javaScriptDependencyGraph.findByURI(uri);
					
					// Add the version
					Bundle b = JavaScriptUtils.getBundle(module.getProvidingBundle(), bundleContext);
					
					// A bundle that has gone before the registry reports its removal counts as the empty version.
					String s = b == null ? null : (String) b.getHeaders().get("Bundle-Version");

					// Versions are compared as strings, so two bundles with the same version
					// string count once. Two bundles at 1.0.0 and one at 2.0.0 give two entries
					// and add two hashes.
					if (!(versionList.contains(s)))
						versionList.add(s);
					
					baos.write(module.getContent());
					
					if (module.hasLocaleDependencies()) {
						Iterator itr2 = module.getLocaleDependencies();
						while (itr2.hasNext()) {
							LocaleId localeId = (LocaleId) itr2.next();
							
							// Has this locale module already been added?
							if (!localeIdsSeen.contains(localeId)) {
								// Each locale module is included at most once, however many page
								// modules need it, in first-seen order.
								JavaScriptLocaleModule localeModule = javaScriptDependencyGraph.findLocaleModule(localeId);
								localeList.add(localeModule);
								localeIdsSeen.add(localeId);
							}
						}
					}
				}

				// Summate all the version hashcode to get the versionId
				itr = versionList.iterator();
				while (itr.hasNext()) {
					String s = (String)itr.next();
					// The summed hashes give a number that changes when an included bundle's
					// version changes; int hashes are added into a long.
					Version version = Version.parseVersion(s);
					logger.trace("Add version hash [" + version.hashCode()+ ']');
					versionId += version.hashCode();
				}
				
				JavaScriptLocaleModule[] localeModuleArray = new JavaScriptLocaleModule[localeList.size()];
				localeModuleArray = (JavaScriptLocaleModule[])localeList.toArray(localeModuleArray);
				
				// The page script is stored under id so unregisterPageDojoJavaScript can remove
				// it.
				dojoServlet.addPageDojoJavaScript(id,baos.toByteArray(),localeModuleArray);
			} catch (IOException e) {
				throw new JavaScriptServiceException(e);
			}
		} else {
			throw new JavaScriptServiceException("Failed to find a JavaScriptModule for [" + jsEntryPoint + ']');
		}
		
		return versionId;
	}
	
	public void unregisterPageDojoJavaScript(String id) {
		dojoServlet.removePageDojoJavaScript(id);
	}
	
	/**
	 * Builds the JSON map sent to the page: "wb" lists bundles by index with a version hash, "j"
	 * lists every module in the graph, not only the page's, and "l" marks those the page includes.
	 * Returns null if serialization fails.
	 */
	private char[] getDependencyMap(List fullDependencyList) {
	    char[] jsDependencyMap = null;
	    
	    JSONObject dependencyMap = new JSONObject();
	    
	    JSONArray webBundleArray = new JSONArray();

	    // The dojo bundle is added first, at index 0
		Map webBundleIndexMap = new HashMap();
		
		// The Dojo bundle is always entry 0, and module i gets index i+1, so a skipped bundle
		// leaves a gap in the indexes.
		Bundle b = JavaScriptUtils.getBundle(Constants.DOJO_NAMESPACE, bundleContext);
		
	    JSONObject webBundle = new JSONObject();
	    webBundle.put(LOWERCASE_I, new Integer(0));
		String s = (String) b.getHeaders().get("Bundle-Version");
		Version v = Version.parseVersion(s);
		logger.trace("version hashcode for " + b.getSymbolicName() + " = [" + v.hashCode()+']');
		webBundle.put(LOWERCASE_V, new Integer(v.hashCode()));
		webBundleIndexMap.put(b.getSymbolicName(), new Integer(0));
		webBundleArray.add(webBundle);
		
		for (int i = 0; i < modules.length; i++) {
			b = JavaScriptUtils.getBundle(modules[i].namespace, bundleContext);
			// A bundle that has gone before the registry reports its removal is left out.
			if (b == null)
				continue;
		    webBundle = new JSONObject();
		    webBundle.put(LOWERCASE_I, new Integer(i+1));
			// Get the version and hashcode
		    s = (String) b.getHeaders().get("Bundle-Version");
			v = Version.parseVersion(s);
			logger.trace("version hashcode for " + b.getSymbolicName() + " = [" + v.hashCode()+']');
			webBundle.put(LOWERCASE_V, new Integer(v.hashCode()));

			// Keyed by symbolic name; modules sharing a bundle overwrite each other and the last
			// one's index wins.
			webBundleIndexMap.put(b.getSymbolicName(), new Integer(i+1));
			
			webBundleArray.add(webBundle);
		}
		
		dependencyMap.put(LOWERCASE_WB, webBundleArray);
		
	    JSONArray moduleArray = new JSONArray();
		dependencyMap.put(LOWERCASE_J,moduleArray);
		
		Iterator itr = javaScriptDependencyGraph.iterator();
	    
	    while (itr.hasNext()) {
	    	JavaScriptModule module = (JavaScriptModule) itr.next();

	    	JSONObject jsModule = new JSONObject();
		    // Module indexes are written with Base64Converter, both here and in each dependency
		    // list, so "d" refers to entries by their "i" value.
		    jsModule.put(LOWERCASE_I, Base64Converter.intToBase64(module.getIndex()));
				
		    jsModule.put(LOWERCASE_U, module.getURI());
		    jsModule.put(LOWERCASE_M, module.getModuleName());
		    
			if (fullDependencyList.contains(module.getURI()))
				jsModule.put(LOWERCASE_L, Boolean.TRUE);
			else
				jsModule.put(LOWERCASE_L, Boolean.FALSE);

		    
		    JSONArray dependencyArray = new JSONArray();
		    Iterator itr2 = module.getDependencies();
		    while (itr2.hasNext()) {
		    	JavaScriptModule dependencyModule = (JavaScriptModule) itr2.next();
			    dependencyArray.add(Base64Converter.intToBase64(dependencyModule.getIndex()));
		    }
		    jsModule.put(LOWERCASE_D, dependencyArray);
		    
		    // A module whose providing bundle was skipped above has no entry here, so the lookup
		    // gives null.
		    Integer webBundleIndex = (Integer) webBundleIndexMap.get(module.getProvidingBundle());
		    jsModule.put(LOWERCASE_B, webBundleIndex);
		    
		    moduleArray.add(jsModule);
		}

	    CharArrayWriter caw = new CharArrayWriter();
	    try {
	    	dependencyMap.serialize(caw, false);
			jsDependencyMap = caw.toCharArray();

			logger.trace("jsDependencyMap [" + new String(jsDependencyMap)+ ']');
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
		return jsDependencyMap;
	}
	
	/**
	 * Post-order walk: every dependency's uri is added before the module's own. For example, A
	 * needing B and B needing C gives [C, B, A], which is the order the page content is written
	 * in. The module is listed while its dependencies are walked, so a cycle back to it ends, and
	 * then moved after them.
	 */
	private void findDependencies(JavaScriptModule module,List l) {
		l.add(module.getURI());
		Iterator itr = module.getDependencies();
		while (itr.hasNext()) {
			JavaScriptModule dependency = (JavaScriptModule) itr.next();
			// The uri is already listed while a module is being walked, so this check both stops
			// at cycles and skips modules reached earlier.
			if (!l.contains(dependency.getURI()))
				findDependencies(dependency,l);
		}
		l.remove(module.getURI());
		l.add(module.getURI());
	}
	
	
	
	private void initScope(ScriptableObject scope,WebUIModule[] providers) {
		// getMethods includes the instance start() and stop(), but the names matched here are
		// startModule and stopModule, which are bound under the script names start and stop.
		// Rhino's FunctionObject accepts these static methods because they take the (Context,
		// Scriptable, Object[], Function) form.
		Method[] methods = this.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(PRINT)) {
				FunctionObject f = new FunctionObject(PRINT, methods[i], scope);
				// DONTENUM keeps the functions out of for-in enumeration of the scope.
				scope.defineProperty(PRINT, f, ScriptableObject.DONTENUM);
			} else if (methods[i].getName().equals(READ_TEXT)) {
				FunctionObject f = new FunctionObject(READ_TEXT, methods[i], scope);
				scope.defineProperty(READ_TEXT, f, ScriptableObject.DONTENUM);
			} else if (methods[i].getName().equals(LOAD)) {
				FunctionObject f = new FunctionObject(LOAD, methods[i], scope);
				scope.defineProperty(LOAD, f, ScriptableObject.DONTENUM);
			} else if (methods[i].getName().equals(START_MODULE)) {
				FunctionObject f = new FunctionObject(START, methods[i], scope);
				scope.defineProperty(START, f, ScriptableObject.DONTENUM);
			} else if (methods[i].getName().equals(STOP_MODULE)) {
				FunctionObject f = new FunctionObject(STOP, methods[i], scope);
				scope.defineProperty(STOP, f, ScriptableObject.DONTENUM);
			} else if (methods[i].getName().equals(LOAD_MODULE)) {
				FunctionObject f = new FunctionObject(LOAD_MODULE, methods[i], scope);
				scope.defineProperty(LOAD_MODULE, f, ScriptableObject.DONTENUM);
			} else if (methods[i].getName().equals(REQUIRE_LOCALIZATION)) {
				FunctionObject f = new FunctionObject(REQUIRE_LOCALIZATION, methods[i], scope);
				scope.defineProperty(REQUIRE_LOCALIZATION, f, ScriptableObject.DONTENUM);
			} else if (methods[i].getName().equals(JS_ERROR)) {
				FunctionObject f = new FunctionObject(JS_ERROR, methods[i], scope);
				scope.defineProperty(JS_ERROR, f, ScriptableObject.DONTENUM);
			}
		}

		// Static callbacks read these back through getAssociatedValue on the scope passed in as
		// thisObj.
		scope.associateValue(BUNDLE_CONTEXT, bundleContext);

		// Pass in an array with the JavaScript Providers
		scope.associateValue(PROVIDERS, providers);
	}
	
	/**
	 * Return the ignore list for the bundle
	 * @return Each ignored JavaScript file entry
	 */
	private String[] getIgnoreList(Bundle b) {
		// An empty array when the file is missing; on a read failure the lines already read are
		// discarded and the empty array is returned.
		String[] ignoreList = new String[0];
		URL url = b.getEntry(META_INF_JSIGNORE_LST);
		if (url != null) {
			List l = new ArrayList();
			InputStream is = null;
			try {
				is = url.openStream();

				BufferedReader r = new BufferedReader(new InputStreamReader(is,UTF_8));
				String line = EMPTY_STRING;
				
				// Lines are kept as read, with no trimming, so an entry only matches a path
				// spelled exactly the same.
				while ((line = r.readLine()) != null)
					l.add(line);
				
				ignoreList = (String[]) l.toArray(ignoreList); 
			} catch (IOException e) {
				logger.error("Error while gettting ignore list for ["+b.getSymbolicName()+']', e);
			} finally {
				try {
					if (is!=null)
						is.close();
				} catch (IOException e) {
					/* ignore safely on close*/
				}
			}
		}
		
		return ignoreList;
	}
	
	/**
	 * Return 'true' if the JavaScript file is in the given ignore list
	 * @param jsFile 
	 * @return true if the JavaScript file should be ignored
	 */
	private boolean isJSIgnored(String jsFile,String[] ignoreList) {
		// Linear exact-string match; an empty list ignores nothing.
		boolean ignore = false;
		for (int i = 0; i < ignoreList.length; i++) {
			if (ignoreList[i].equals(jsFile)) {
				ignore = true;
				break;
			}
		}
		return ignore;
	}

	public static Object print(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		for (int i=0; i < args.length; i++) {
            // Context.toString turns JS null or undefined into "null" or "undefined", so every
            // argument is logged.
            String s = Context.toString(args[i]);
			logger.info("javascript print [" + s+ ']');
        }
        return Context.getUndefinedValue();
	}
	
	public static void loadModule(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Called by the analyzer with a path-like uri and a dotted module name; the leading slash
		// is added to match the graph's uris.
		String uri = Context.toString(args[0]);
		String moduleName = Context.toString(args[1]);

		uri = SLASH+uri;

		Stack moduleStack = (Stack) ((ScriptableObject)thisObj).getAssociatedValue(MODULE_STACK);
		JavaScriptDependencyGraph javaScriptDependencyGraph = (JavaScriptDependencyGraph) 
			((ScriptableObject)thisObj).getAssociatedValue(JAVA_SCRIPT_DEPENDENCY_GRAPH);
		WebUIModule[] providers = (WebUIModule[])((ScriptableObject)thisObj).getAssociatedValue(PROVIDERS);  
		BundleContext bundleContext = (BundleContext) ((ScriptableObject)thisObj).getAssociatedValue(BUNDLE_CONTEXT); 

		// We use the canonical .'s here since that is what the loader does
		JavaScriptModule module = javaScriptDependencyGraph.findByURI(uri.replace(PREFIX_SEPARATOR, DOT));

		if (module == null) {
			URL url = null;
			Bundle providingBundle = null;
			WebUIModule provider = null;
			// Providers are tried in order and the first bundle holding the file wins, so the four
			// Dojo providers are checked before any module.
			for (int j = 0; j < providers.length; j++) {
				providingBundle = JavaScriptUtils.getBundle(providers[j].namespace,bundleContext);
				url = findResourceInBundle(providingBundle,providers[j],uri);
				if (url != null) {
					provider = providers[j];
					break;
				}
			}
			
			if (url != null) {
				// Files not yet in the graph are added with the providing bundle's symbolic name,
				// which getDependencyMap later uses to find the bundle index.
				module = javaScriptDependencyGraph.addModule(uri,moduleName,url,provider,providingBundle.getSymbolicName());
			} else {
				logger.error("Unable to create a javascript module for [" + uri+ ']');
			}
		}

		// Add the dependency to the *parent* module on the stack
		if (module != null) {
			JavaScriptModule parentModule = null;
			try {
				// An empty stack means a top-level load with no enclosing module; no edge is added
				// then.
				parentModule = (JavaScriptModule) moduleStack.peek();
				// Edges are recorded both ways, dependency and dependent, for the same pair.
				parentModule.addDependency(module);
				module.addDependent(parentModule);
			} catch (EmptyStackException e) {
			}
		}
		
	}
	
	/**
	 * Pushes the module whose file the script is entering, so that loads and localizations until
	 * the matching stop are attributed to it; a uri not in the graph is logged and nothing is
	 * pushed.
	 */
	public static void startModule(Context cx, Scriptable thisObj, Object[] args, Function funObj) {

		Stack moduleStack = (Stack) ((ScriptableObject)thisObj).getAssociatedValue(MODULE_STACK);
		JavaScriptDependencyGraph javaScriptDependencyGraph = (JavaScriptDependencyGraph) 
			((ScriptableObject)thisObj).getAssociatedValue(JAVA_SCRIPT_DEPENDENCY_GRAPH);

		String uri = Context.toString(args[0]);

		uri = uri.replace(PREFIX_SEPARATOR, DOT);
		
		JavaScriptModule module = javaScriptDependencyGraph.findByURI(uri);
		if (module != null)
			moduleStack.push(module);
		else {
			logger.error("Did not find module for [" + uri+ ']');
		}
	}
	
	public static void stopModule(Context cx, Scriptable thisObj, Object[] args, Function funObj) {

		Stack moduleStack = (Stack) ((ScriptableObject)thisObj).getAssociatedValue(MODULE_STACK);
		
		// Pops whatever is on top, so the script must pair each start with a stop.
		moduleStack.pop();
	}
	
	public static void requireLocalization(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Stack moduleStack = (Stack) ((ScriptableObject)thisObj).getAssociatedValue(MODULE_STACK);
		WebUIModule[] providers = (WebUIModule[])((ScriptableObject)thisObj).getAssociatedValue(PROVIDERS);  
		BundleContext bundleContext = (BundleContext) ((ScriptableObject)thisObj).getAssociatedValue(BUNDLE_CONTEXT); 
		JavaScriptDependencyGraph javaScriptDependencyGraph = (JavaScriptDependencyGraph) 
			((ScriptableObject)thisObj).getAssociatedValue(JAVA_SCRIPT_DEPENDENCY_GRAPH);

		// Must be called while a module is on the stack: peek throws EmptyStackException when it
		// is empty.
		JavaScriptModule module = (JavaScriptModule) moduleStack.peek();
		
		String moduleName = Context.toString(args[0]);
		String bundleName = Context.toString(args[1]);
		String locale = Context.toString(args[2]);
		String packageName = Context.toString(args[3]);
		String availableFlatLocaleValues = Context.toString(args[4]);
		// Arguments arrive as strings, so JS null and undefined show up as the text "null" and
		// "undefined" and are mapped below.
		boolean availableFlatLocales = true;

		// Handle the translation of the locale
		if (locale.equals(NULL) || locale.equals(UNDEFINED))
			locale = null;

		// Handle the translation of the availableFlatLocales
		if (availableFlatLocaleValues.equals(NULL) || availableFlatLocaleValues.equals(UNDEFINED))
			availableFlatLocales = false;
		
		URL url = null;
		WebUIModule provider = null;
		for (int j = 0; j < providers.length; j++) {
			Bundle providingBundle = JavaScriptUtils.getBundle(providers[j].namespace,bundleContext);
			// The trailing slash looks up the module's directory rather than a file.
			url = findResourceInBundle(providingBundle,providers[j],moduleName+SLASH);
			if (url != null) {
				provider = providers[j];
				break;
			}
		}
		
		if (url == null)
			logger.error("Locale path ["+moduleName+"] is not found");
		else {
			LocaleId localeId = new LocaleId(provider.namespace,url.getFile(),packageName,bundleName,locale,availableFlatLocales);

			// Locale modules are shared by LocaleId: created once, and each module requiring the
			// same id just records it.
			JavaScriptLocaleModule localeModule = javaScriptDependencyGraph.findLocaleModule(localeId);
			if (localeModule == null) {
				localeModule = new JavaScriptLocaleModule(javaScriptDependencyGraph,localeId);
				javaScriptDependencyGraph.addLocaleModule(localeModule);
			}
			
			module.addLocale(localeId);
		}
	}
	
	/**
	 * Returns the file's text with every line ended by the system line separator, or null when no
	 * provider has the file or reading fails.
	 */
	public static Object readText(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		BundleContext context = (BundleContext) ((ScriptableObject)thisObj).getAssociatedValue(BUNDLE_CONTEXT); 
		WebUIModule[] providers = (WebUIModule[])((ScriptableObject)thisObj).getAssociatedValue(PROVIDERS);  
		
		InputStream is = null;
		String uri = Context.toString(args[0]);
		try {

			URL url = getURL(uri, providers, context);
			if (url != null) {
				is = url.openStream();
				
				BufferedReader r = new BufferedReader(new InputStreamReader(is,UTF_8));
				StringBuffer sb = new StringBuffer();
				String line = EMPTY_STRING;
				
				while ((line = r.readLine()) != null) {
					sb.append(line);
					sb.append(System.getProperty(LINE_SEPARATOR));
				}

				return sb.toString();
			}
		} catch (IOException e) {
			logger.error("IOException on call to '"+READ_TEXT+"("+uri+")'",e);
		} finally {
			try {
				if (is!=null)
					is.close();
			} catch (IOException ioe) {
				/* ignore the error on close */
			}
		}
		
		return null;
	}
	
	public static void load(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		BundleContext context = (BundleContext) ((ScriptableObject)thisObj).getAssociatedValue(BUNDLE_CONTEXT); 
		WebUIModule[] providers = (WebUIModule[])((ScriptableObject)thisObj).getAssociatedValue(PROVIDERS);  
		
		InputStream is = null;
		String uri = Context.toString(args[0]);
		try {

			// Resolved through the providers like readText, then evaluated in the same scope, so
			// the loaded script sees the bound callbacks and shared values.
			URL url = getURL(uri, providers, context);
			
			if (url != null) {
				is = url.openStream();
				
				Reader r = new BufferedReader(new InputStreamReader(is,UTF_8));
			
				cx.evaluateReader(thisObj, r, uri, 1, null);
			}
		} catch (IOException e) {
			logger.error("IOException on call to '"+LOAD+"("+uri+")'",e);
		} finally {
			try {
				if (is!=null)
					is.close();
			} catch (IOException ioe) {
				/* ignore safely on close */
			}
		}
	}
	
	public static void jsError(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Expects two arguments, a message and an exception text, and only logs them.
		String msg = Context.toString(args[0]);
		String exc = Context.toString(args[1]);
		
		logger.error(msg + " : " + exc);
	}

	/**
	 * Returns the first provider's match, or null when none matches.
	 */
	private static URL getURL(String uri, WebUIModule[] providers, BundleContext context) {
		URL url = null;
		for (int i = 0; i < providers.length; i++) {
			WebUIModule javascriptProvider = providers[i];
			Bundle b = JavaScriptUtils.getBundle(javascriptProvider.namespace,context);
			url = findResourceInBundle(b,javascriptProvider,uri);
			if (url != null)
				break;
		}
		return url;
	}

	/**
	 * Returns the dotted namespace of a '~'-prefixed uri, or null when it has no '~'.
	 * "/a~b/core/Widget.js" loses its slash, is cut at the next slash to "a~b" and becomes "a.b";
	 * a slash must follow the prefix.
	 */
	static String getPrefixFromUri(String prefixedUri) {
		String prefix = null;
		if (prefixedUri.indexOf(PREFIX_SEPARATOR) != -1) {
			prefix = prefixedUri;
			if (prefix.charAt(0) == SLASH)
				prefix = prefix.substring(1);
			prefix = prefix.substring(0,prefix.indexOf(SLASH));
			prefix = prefix.replace(PREFIX_SEPARATOR, DOT);	
		}
		return prefix;
	}
	
	/**
	 * Returns the path after the prefix segment, keeping its leading slash: "/a~b/core/Widget.js"
	 * gives "/core/Widget.js"; null when there is no '~'.
	 */
	static String getUnprefixedUri(String prefixedUri) {
		String uri = null;
		if (prefixedUri.indexOf(PREFIX_SEPARATOR) != -1) {
			uri = prefixedUri;
			
			if (uri.charAt(0) == SLASH)
				uri = uri.substring(1);
			uri = uri.substring(uri.indexOf(SLASH));
		}
		return uri;
	}
	
	/**
	 * A prefixed uri matches only the provider with that namespace, resolved at base plus the rest
	 * of the path. An unprefixed uri is tried at base plus the uri, then with a leading alias
	 * removed: with alias and base "dijit", "dijit/form/Button.js" first tries
	 * "dijit/dijit/form/Button.js", then "dijit/form/Button.js".
	 */
	static URL findResourceInBundle(Bundle b,WebUIModule javascriptProvider,String uri) {
		URL url = null;

		String prefix = getPrefixFromUri(uri);
		String unprefixedUri = getUnprefixedUri(uri);
		
		if (prefix != null) {
			if (prefix.equals(javascriptProvider.namespace))
				url = JavaScriptUtils.getBundleEntry(b,javascriptProvider.base+unprefixedUri);
		} else {
			// We first will try the exact match
			
			String alias = javascriptProvider.alias.replace(DOT, SLASH);
			
			// If the uri does not start with a leading slash, we add one
			if (uri.charAt(0) != SLASH)
				uri = SLASH + uri;

			// An empty uri would fail at the charAt check above, so callers pass at least one
			// character.
			url = JavaScriptUtils.getBundleEntry(b,javascriptProvider.base+uri);
			if (url == null) {
				// Now see if the uri contains the alias and if so, remove it
				if (uri.startsWith(SLASH+alias)) {
					uri = uri.substring((SLASH+alias).length());
					
					url = JavaScriptUtils.getBundleEntry(b,javascriptProvider.base+uri);
				}
			}
		}
		return url;
	}
}
