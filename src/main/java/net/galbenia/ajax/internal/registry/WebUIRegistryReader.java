package net.galbenia.ajax.internal.registry;

import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.Constants;
import net.galbenia.ajax.internal.javascript.JavaScriptDependencyAnalyzer;
import net.galbenia.ajax.internal.javascript.JavaScriptServiceImpl;
import net.galbenia.ajax.javascript.IJavaScriptService;
import net.galbenia.ajax.javascript.JavaScriptServiceException;
import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

public class WebUIRegistryReader implements IRegistryChangeListener, IJavaScriptService {

    private static Log logger = LogFactory.getLog(WebUIRegistryReader.class);

    // Webbundles extension point information
    private static final String WEB_BUNDLE_EXT_PT_ID = "webBundles"; //$NON-NLS-1$
    private static final String WEB_BUNDLE_DEFAULT_BASE = "/resources"; //$NON-NLS-1$
    private static final String WEB_BUNDLE_ELEMENT_NAME = "resource"; //$NON-NLS-1$
    private static final String WEB_BUNDLE_ATTRIBUTE_NAME = "base-name"; //$NON-NLS-1$
    private static final String WEB_BUNDLE_CSS_NAME = "css"; //$NON-NLS-1$
    private static final String WEB_BUNDLE_URL_ATTRIBUTE_NAME = "url"; //$NON-NLS-1$
    private static final String WEB_BUNDLE_PREREQUISITES_NAME = "prerequisites"; //$NON-NLS-1$
    private static final String WEB_BUNDLE_REQUIRED_WEBBUNDLE_NAME = "requiredWebBundle"; //$NON-NLS-1$
    private static final String WEB_BUNDLE_ID_ATTRIBUTE_NAME = "id"; //$NON-NLS-1$

    // Applications extension point information
    private static final String APPLICATION_EXT_PT_ID = "applications"; //$NON-NLS-1$

    // Pages extension point information
    private static final String PAGE_EXT_PT_ID = "pages"; //$NON-NLS-1$
    private static final String WIDGET_ATTRIBUTE_NAME = "widget"; //$NON-NLS-1$

    // Application Extension point attribute names
    private static final String STATUS_HANDLER = "statusHandler"; //$NON-NLS-1$
    private static final String JSCLASS = "jsclass"; //$NON-NLS-1$
    private static final String ALIAS = "alias"; //$NON-NLS-1$
    private static final String APPLICATION = "application"; //$NON-NLS-1$

    /**
     * This is the name of the system property that holds the line separator, not the separator
     * itself.
     */
    private static final String LINE_SEPARATOR = "line.separator"; //$NON-NLS-1$
    private static final String SPACE = " "; //$NON-NLS-1$

    // Strings used to form the load-time injected JS code that serves up the WebUI module information
    private static final String CONFIGURATION_ELEMENTS = "configurationElements"; //$NON-NLS-1$
    private static final String ICON = "icon"; //$NON-NLS-1$

    /**
     * This holds the generated JavaScript from buildJavascript. It is null before start and after
     * stop, and it is replaced on every rebuild.
     */
    private char[] jsExtensionRegistry = null;
    private List processedExtensionPoints = new ArrayList();

    /**
     * This lock guards the module, orphan, application and page maps and the generated registry
     * against concurrent registry events and page registration.
     */
    private Object lock = new Object();

    // Used to hold the loaded WebUIModules
    private Map webUIModuleMap = new HashMap();

    // Used to hold the loaded WebUI Applications
    private List applicationList = new ArrayList();

    // Map used to orphan WebUIModules that have unresolved dependencies
    private Map orphanMap = new HashMap();

    // Map used to hold programatically registered pages
    private Map programaticPageMap = new HashMap();

    // Map used to hold translation variables found in extension point baseline
    private Map translationVarsMap = new HashMap();

    private IExtensionRegistry registry = null;
    private JavaScriptServiceImpl javaScriptService = null;
    private JavaScriptDependencyAnalyzer javaScriptDependencyAnalyzer = null;

    // Configuration element names used in the generated JSON extension registry
    private static final String CFG_ELEMENT_NAME = "name"; //$NON-NLS-1$
    private static final String CFG_ELEMENT_VALUE = "value"; //$NON-NLS-1$
    private static final String CFG_ELEMENT_CHILDREN = "children"; //$NON-NLS-1$
    private static final String CFG_ELEMENT_ID = "id"; //$NON-NLS-1$
    private static final String CFG_ELEMENT_PAGE = "page"; //$NON-NLS-1$
    private static final String CFG_ELEMENT_WIDGET = "widget"; //$NON-NLS-1$
    private static final String CFG_ELEMENT_DEFAULT_ACTION = "defaultAction"; //$NON-NLS-1$
    private static final String CFG_ELEMENT_ACTION = "action"; //$NON-NLS-1$
    private static final String CFG_ELEMENT_APPLICATION_SCOPE = "applicationScope"; //$NON-NLS-1$
    private static final String CFG_ELEMENT_RESOURCE_PATTERN = "resourcePattern"; //$NON-NLS-1$
    private static final String CFG_ELEMENT_PATTERN = "pattern"; //$NON-NLS-1$

    // Pieces of the generated dojo.registerModulePath calls
    private static final char QUOTE = '"';
    /**
     * ARG_SEPARATOR, PATH_PREFIX and CLOSING together produce ", "../ between the two namespace
     * copies and "); at the end of each registerModulePath line.
     */
    private static final String ARG_SEPARATOR = "\", \""; //$NON-NLS-1$
    private static final String PATH_PREFIX = "../"; //$NON-NLS-1$
    private static final String CLOSING = "\");\n"; //$NON-NLS-1$

    /**
     * Reads the WebUI extension points from the given registry and starts the JavaScript services
     * 
     * @param context
     * @param httpService
     * @param extensionRegistry
     * @param javaScriptService
     * @param javaScriptDependencyAnalyzer
     */
    public void start(BundleContext context, HttpService httpService, IExtensionRegistry extensionRegistry, JavaScriptServiceImpl javaScriptService, JavaScriptDependencyAnalyzer javaScriptDependencyAnalyzer) {
        this.registry = extensionRegistry;
        this.javaScriptService = javaScriptService;
        this.javaScriptDependencyAnalyzer = javaScriptDependencyAnalyzer;

        // The listener is added inside the lock, so a change event delivered while start runs
        // waits in registryChanged until the maps below are filled and the services are started.
        synchronized (lock) {
            // Add a extension registry change listener
            extensionRegistry.addRegistryChangeListener(this);

            // Process the defined WebUI extension points
            IExtensionPoint extensionPoint = extensionRegistry.getExtensionPoint("net.galbenia.ajax.webBundles");
            if (extensionPoint != null) {
                Map webBundleMap = new HashMap();

                // Create the WebUI Modules
                IExtension[] extensions = extensionPoint.getExtensions();
                // webBundleMap is keyed by namespace, so a later extension from the same namespace
                // replaces an earlier one.
                for (int i = 0; i < extensions.length; i++) {
                    WebUIModule webUIModule = createWebUIModule(extensions[i]);
                    webBundleMap.put(webUIModule.namespace, webUIModule);
                }

                // Process the orphan modules
                Iterator itr = webBundleMap.values().iterator();
                while (itr.hasNext()) {
                    WebUIModule webUIModule = (WebUIModule) itr.next();
                    // Each module is checked against every bundle namespace found at start,
                    // orphans included. A module that depends only on another orphan is therefore
                    // not orphaned itself here. registryChanged checks only against
                    // webUIModuleMap.
                    OrphanedWebUIModule orphanedWebUIModule = new OrphanedWebUIModule(webUIModule, webBundleMap.keySet().iterator());

                    // Check to see if this is a orphan
                    if (orphanedWebUIModule.isOrphaned()) {
                        logger.info('[' + orphanedWebUIModule.namespace + ']' + " is orphaned"); //$NON-NLS-1$
                        orphanMap.put(orphanedWebUIModule.namespace, orphanedWebUIModule);
                    } else {
                        webUIModuleMap.put(webUIModule.namespace, webUIModule);
                    }
                }

            }

            // Process the defined WebUI pages extension point
            List pageWidgetList = new ArrayList();
            extensionPoint = extensionRegistry.getExtensionPoint("net.galbenia.ajax.pages");
            if (extensionPoint != null) {
                // Process each of the extensions defined against this extension point
                IExtension[] extensions = extensionPoint.getExtensions();
                for (IExtension extension : extensions) {
                    // Process each of the configuration elements associated to this extension
                    IConfigurationElement[] configurationElements = extension.getConfigurationElements();
                    for (IConfigurationElement configurationElement : configurationElements) {

                        // Ensure that this configuration element is of type page
                        assert PAGE_EXT_PT_ID.equals(configurationElement.getName());
                        // Retrieve the widget name
                        pageWidgetList.add(configurationElement.getAttribute(WIDGET_ATTRIBUTE_NAME));
                    }
                }
            }

            // This must run after webUIModuleMap is filled, because only loaded modules contribute
            // extension points. It must also run before the analyzer starts, because start reads
            // jsExtensionRegistry.
            initializeWebUIExtensionRegistry();

            // Start JavaScript runtime service
            try {
                // Throwable is caught so that applications are still created and registered below
                // even if either service fails to start.
                javaScriptDependencyAnalyzer.start(context, httpService, jsExtensionRegistry, getLoadedWebUIModules(), false, translationVarsMap);

                String[] pageWidgetNames = new String[pageWidgetList.size()];
                pageWidgetNames = (String[]) pageWidgetList.toArray(pageWidgetNames);
                javaScriptService.start(context, httpService, javaScriptDependencyAnalyzer, pageWidgetNames, getLoadedWebUIModules());
            } catch (Throwable e) {
                logger.error("A RuntimeException has occurred while starting the WebUI services", e);
            }

            // Process the defined Applications extension point
            extensionPoint = extensionRegistry.getExtensionPoint("net.galbenia.ajax.applications");
            if (extensionPoint != null) {
                IExtension[] extensions = extensionPoint.getExtensions();
                for (int i = 0; i < extensions.length; i++) {
                    Application application = createApplication(extensions[i]);
                    registerApplication(application);
                }
            }
        }
    }

    /**
     * This method stops the JavaScript framework and its generated resources.
     */
    public void stop() {
        // Stop all WebUI Applications
        Iterator itr = applicationList.iterator();
        while (itr.hasNext()) {
            Application application = (Application) itr.next();
            javaScriptService.unregisterApplication(application.id);
        }

        // Stop the JavaScript Service
        javaScriptService.stop();

        javaScriptDependencyAnalyzer.stop();

        // Remove the registry listener and nullify the extension registry
        registry.removeRegistryChangeListener(this);
        registry = null;

        // Clear our data structures that hold information about WebUI modules
        // and dependencies; these are also used to service incoming resource
        // requests from the browser
        processedExtensionPoints.clear();
        webUIModuleMap.clear();
        jsExtensionRegistry = null;
        applicationList.clear();
        orphanMap.clear();
    }

    /**
     * Initializes the Extension Registry data in JSON Object
     * 
     */
    private void initializeWebUIExtensionRegistry() {
        CharArrayWriter caw = new CharArrayWriter();

        // Both lists are rebuilt from scratch on every call, so they reflect only the modules
        // currently in webUIModuleMap.
        processedExtensionPoints.clear();
        translationVarsMap.clear();
        JSONObject webuiExtensionRegistry = new JSONObject();
        JSONArray extensionPointArray = new JSONArray();

        try {
            webuiExtensionRegistry.put("extensionPoints", extensionPointArray);
            Iterator itr = webUIModuleMap.values().iterator();
            while (itr.hasNext()) {
                WebUIModule webUIModule = (WebUIModule) itr.next();
                IExtensionPoint[] webuiExtensionPoints = registry.getExtensionPoints(webUIModule.namespace);
                for (int k = 0; k < webuiExtensionPoints.length; k++) {
                    // Ignore the Web Bundle information as this is handled
                    if (!webuiExtensionPoints[k].getUniqueIdentifier().equals("net.galbenia.ajax.webBundles")) {
                        // Ensure that this is not an previously processed unique extension point (namespace)
                        if (!processedExtensionPoints.contains(webuiExtensionPoints[k].getUniqueIdentifier())) {
                            addWebUIExtensionPoint(webuiExtensionPoints[k], extensionPointArray);
                            processedExtensionPoints.add(webuiExtensionPoints[k].getUniqueIdentifier());
                        }
                    }
                }
            }
            webuiExtensionRegistry.serialize(caw, false);
        } catch (IOException e) {
            logger.error("Error while initializing Javascript Extension Registry", e);
        }

        // Build the JavaScript generated code
        jsExtensionRegistry = buildJavascript(caw.toCharArray());
    }

    /**
     * @param webuiExtensionPoint
     * @param extensionPointArray
     */
    private void addWebUIExtensionPoint(IExtensionPoint webuiExtensionPoint, JSONArray extensionPointArray) {
        JSONObject extensionPoint = new JSONObject();
        extensionPoint.put("uniqueIdentifier", webuiExtensionPoint.getUniqueIdentifier());
        extensionPoint.put("namespaceIdentifier", webuiExtensionPoint.getNamespaceIdentifier());

        // Process the extensions associated with this extension point
        IExtension[] webuiExtensions = webuiExtensionPoint.getExtensions();
        JSONArray extensionArray = new JSONArray();
        for (int i = 0; i < webuiExtensions.length; i++) {
            addWebUIExtension(webuiExtensions[i], extensionArray);
        }
        // Programmatic pages are added only to the pages extension point. They appear only while
        // net.galbenia.ajax is a loaded module, since only extension points of loaded namespaces are
        // serialized.
        if (webuiExtensionPoint.getUniqueIdentifier().equals("net.galbenia.ajax.pages")) {
            Iterator itr = programaticPageMap.keySet().iterator();
            while (itr.hasNext()) {
                String namespace = (String) itr.next();
                Map pageMap = (Map) programaticPageMap.get(namespace);
                JSONObject programaticPages = createProgramaticPages(namespace, pageMap);

                extensionArray.add(programaticPages);
            }
        }
        extensionPoint.put("extensions", extensionArray);

        extensionPointArray.add(extensionPoint);
    }

    /**
     * @param webuiExtension
     * @param extensionArray
     */
    private void addWebUIExtension(IExtension webuiExtension, JSONArray extensionArray) {
        JSONObject extension = new JSONObject();
        extension.put("uniqueIdentifier", webuiExtension.getUniqueIdentifier());

        extension.put("namespaceIdentifier", webuiExtension.getNamespaceIdentifier());

        // Process the configuration elements for this extension
        IConfigurationElement[] webuiConfigElements = webuiExtension.getConfigurationElements();
        JSONArray configElements = new JSONArray();
        for (int i = 0; i < webuiConfigElements.length; i++) {
            addWebUIConfigElement(webuiConfigElements[i], configElements);
        }
        extension.put(CONFIGURATION_ELEMENTS, configElements);

        extensionArray.add(extension);
    }

    /**
     * @param webuiConfigElement
     * @param configElementArray
     */
    private void addWebUIConfigElement(IConfigurationElement webuiConfigElement, JSONArray configElementArray) {
        JSONObject configElement = new JSONObject();
        configElement.put("name", webuiConfigElement.getName());

        // Process the children configuration elements for this configuration element
        IConfigurationElement[] webuiChildren = webuiConfigElement.getChildren();
        JSONArray children = new JSONArray();
        for (int i = 0; i < webuiChildren.length; i++) {
            addWebUIConfigElement(webuiChildren[i], children);
        }
        configElement.put(CFG_ELEMENT_CHILDREN, children);

        // Process the attributes for this extension point
        JSONObject attribute = new JSONObject();
        String[] names = webuiConfigElement.getAttributeNames();
        for (int i = 0; i < names.length; i++) {
            String value = webuiConfigElement.getAttribute(names[i]);

            // Add the translation variables to list
            if (value.length() > 0 && value.charAt(0) == '%') {
                String namespace = webuiConfigElement.getDeclaringExtension().getNamespaceIdentifier();
                List translationVarList = (List) translationVarsMap.get(namespace);
                if (translationVarList == null) {
                    translationVarList = new ArrayList();
                    translationVarsMap.put(namespace, translationVarList);
                }

                translationVarList.add(value.substring(1));
            }

            attribute.put(names[i], value);
        }

        configElement.put("attributes", attribute);

        configElement.put("value", webuiConfigElement.getValue());

        configElementArray.add(configElement);
    }

    private JSONObject createProgramaticPages(String namespace, Map pageMap) {
        JSONObject pageExtension = new JSONObject();
        pageExtension.put("namespaceIdentifier", namespace);
        // Programmatic pages have no extension, so uniqueIdentifier is null. The rest of the
        // structure mirrors addWebUIExtension and addWebUIConfigElement so the client reads both
        // kinds the same way.
        pageExtension.put("uniqueIdentifier", null);

        JSONArray configElements = new JSONArray();
        Iterator itr = pageMap.values().iterator();
        while (itr.hasNext()) {
            Page page = (Page) itr.next();
            JSONObject configElement = new JSONObject();
            configElement.put(CFG_ELEMENT_NAME, CFG_ELEMENT_PAGE);
            configElement.put(CFG_ELEMENT_VALUE, null);

            JSONObject attribute = new JSONObject();
            attribute.put(CFG_ELEMENT_ID, page.id);
            attribute.put(CFG_ELEMENT_NAME, page.name);
            attribute.put(CFG_ELEMENT_WIDGET, page.widget);
            attribute.put(CFG_ELEMENT_DEFAULT_ACTION, page.defaultAction);
            configElement.put("attributes", attribute);

            JSONArray children = new JSONArray();

            // Add the actions
            for (int i = 0; i < page.actions.length; i++) {
                JSONObject action = new JSONObject();
                action.put(CFG_ELEMENT_NAME, CFG_ELEMENT_ACTION);
                action.put(CFG_ELEMENT_VALUE, null);

                JSONObject actionAttribute = new JSONObject();
                actionAttribute.put(CFG_ELEMENT_ID, page.actions[i]);
                action.put("attributes", actionAttribute);
                action.put(CFG_ELEMENT_CHILDREN, new JSONArray());

                children.add(action);
            }

            // Add the application scopes
            for (int i = 0; i < page.applicationScopes.length; i++) {
                JSONObject applicationScope = new JSONObject();
                applicationScope.put(CFG_ELEMENT_NAME, CFG_ELEMENT_APPLICATION_SCOPE);
                applicationScope.put(CFG_ELEMENT_VALUE, null);

                JSONObject applicationScopeAttribute = new JSONObject();
                applicationScopeAttribute.put(CFG_ELEMENT_ID, page.applicationScopes[i]);
                applicationScope.put("attributes", applicationScopeAttribute);
                applicationScope.put(CFG_ELEMENT_CHILDREN, new JSONArray());

                children.add(applicationScope);
            }

            // Add the resource patterns
            for (int i = 0; i < page.resourcePatterns.length; i++) {
                JSONObject resourcePattern = new JSONObject();
                resourcePattern.put(CFG_ELEMENT_NAME, CFG_ELEMENT_RESOURCE_PATTERN);
                resourcePattern.put(CFG_ELEMENT_VALUE, null);

                JSONObject resourcePatternAttribute = new JSONObject();
                resourcePatternAttribute.put(CFG_ELEMENT_PATTERN, page.resourcePatterns[i]);
                resourcePattern.put("attributes", resourcePatternAttribute);
                resourcePattern.put(CFG_ELEMENT_CHILDREN, new JSONArray());

                children.add(resourcePattern);
            }

            configElement.put(CFG_ELEMENT_CHILDREN, children);

            configElements.add(configElement);
        }

        pageExtension.put(CONFIGURATION_ELEMENTS, configElements);

        return pageExtension;
    }

    /**
     * Returns an array containing the currently loaded WebUIModules
     * 
     * @return WebUIModule[]
     */
    private WebUIModule[] getLoadedWebUIModules() {
        WebUIModule[] modules = new WebUIModule[webUIModuleMap.size()];
        modules = (WebUIModule[]) webUIModuleMap.values().toArray(modules);

        return modules;
    }

    public void registryChanged(IRegistryChangeEvent event) {
        IExtensionDelta[] deltas = event.getExtensionDeltas();
        // These deltas are filtered to the net.galbenia.ajax extension points. The deltas from
        // getExtensionDeltas() above cover every extension point in the event.
        IExtensionDelta[] webuiBundleDeltas = event.getExtensionDeltas(Constants.WEB_BUNDLE_NAMESPACE, WEB_BUNDLE_EXT_PT_ID);
        IExtensionDelta[] pageDeltas = event.getExtensionDeltas(Constants.WEB_BUNDLE_NAMESPACE, PAGE_EXT_PT_ID);
        IExtensionDelta[] applicationDeltas = event.getExtensionDeltas(Constants.WEB_BUNDLE_NAMESPACE, APPLICATION_EXT_PT_ID);

        // Set this to true if we need to restart the WebUI Applications
        boolean refreshApplications = false;

        synchronized (lock) {
            try {
                // The deltas represent the changeset of extensions that have changed. So we need to check for
                // any extension deltas of the web bundles extension point.

                // Set up a list to hold adopted orphaned WebUIModules
                List adoptedOrphans = new ArrayList();

                // Process any web bundle extensions that have changed
                for (int i = 0; i < webuiBundleDeltas.length; i++) {
                    // There were some changes in the set of WebUI bundles

                    IExtensionDelta delta = webuiBundleDeltas[i];
                    if (delta.getKind() == IExtensionDelta.ADDED) {
                        WebUIModule webUIModule = createWebUIModule(delta.getExtension());

                        // Check to see if this needs to be added to the orphan list
                        OrphanedWebUIModule orphanedWebUIModule = new OrphanedWebUIModule(webUIModule, webUIModuleMap.keySet().iterator());

                        // Check to see if this is a orphan
                        if (orphanedWebUIModule.isOrphaned()) {
                            logger.debug('[' + orphanedWebUIModule.namespace + ']' + " is orphaned"); //$NON-NLS-1$

                            orphanMap.put(orphanedWebUIModule.namespace, orphanedWebUIModule);
                        } else {
                            webUIModuleMap.put(webUIModule.namespace, webUIModule);

                            // There were some changes in the WebUI extension points; need to rebuild the JsExtensionRegistry...
                            initializeWebUIExtensionRegistry();

                            try {
                                logger.debug("Adding WebUI module [" + webUIModule.namespace + ']');

                                javaScriptDependencyAnalyzer.addWebUIModule(webUIModule, jsExtensionRegistry, translationVarsMap);
                                javaScriptService.addWebUIModule(webUIModule);

                                // Reset the WebUI Applications to account for the new WebUI extensions
                                refreshApplications = true;

                                // Check to see if there are any orphans that need to be adopted
                                if (orphanMap.size() > 0) {
                                    // A copy of the key set is passed because processAdoptions
                                    // removes adopted namespaces from the list. orphanMap itself
                                    // keeps those entries until the adoption step below removes
                                    // them.
                                    List currentOrphans = new ArrayList(orphanMap.keySet());
                                    processAdoptions(webUIModule, currentOrphans, adoptedOrphans);
                                }

                            } catch (Throwable e) {
                                logger.error("A Exception has occurred while adding a new WebUI Module[" + webUIModule.namespace + ']', e);
                            }
                        }
                    } else if (orphanMap.remove(delta.getExtension().getNamespaceIdentifier()) == null) { // remove; an orphan only leaves the orphan map

                        WebUIModule webUIModule = (WebUIModule) webUIModuleMap.remove(delta.getExtension().getNamespaceIdentifier());

                        logger.debug("Removing WebUI module [" + webUIModule.namespace + ']');

                        // There were some changes in the WebUI extension points; need to rebuild the JsExtensionRegistry...
                        initializeWebUIExtensionRegistry();

                        javaScriptDependencyAnalyzer.removeWebUIModule(webUIModule, jsExtensionRegistry, translationVarsMap);
                        javaScriptService.removeWebUIModule(webUIModule);

                        // Reset the WebUI Applications to account for the new WebUI extensions
                        refreshApplications = true;
                    }
                }

                // At this point we have processed any addition/removal of WebUI IBundle extensions.
                // For any added WebUI IBundle extension; we check to see if we have a orphan circular dependency.
                if (orphanMap.size() > 0) {

                    // Load the remaining orphans into a array for processing below...
                    String[] orphanedNamespaces = new String[orphanMap.keySet().size()];
                    orphanedNamespaces = (String[]) orphanMap.keySet().toArray(orphanedNamespaces);

                    Iterator itr = orphanMap.values().iterator();
                    while (itr.hasNext()) {
                        // Bypass any orphans that have been previously adopted
                        OrphanedWebUIModule orphanedWebUIModule = (OrphanedWebUIModule) itr.next();
                        // Orphans already adopted through processAdoptions are skipped as the
                        // first of a pair, but they can still be looked up as the other orphan.
                        // Only two-member cycles are found here. A cycle of three or more
                        // namespaces stays orphaned.
                        if (!adoptedOrphans.contains(orphanedWebUIModule.namespace)) {
                            for (int i = 0; i < orphanedNamespaces.length; i++) {
                                // Don't process yourself
                                if (!orphanedNamespaces[i].equals(orphanedWebUIModule.namespace)) {
                                    OrphanedWebUIModule otherOrphanedWebUIModule = (OrphanedWebUIModule) orphanMap.get(orphanedNamespaces[i]);

                                    // Check for circular dependency; this can be determined by checking to see if the dependency of the
                                    // current orphan is satisfied by the other orphan AND the other orphan dependency is satisfied by the
                                    // current orphan....
                                    if (orphanedWebUIModule.wouldResolveAll(orphanedNamespaces[i])) {
                                        if (otherOrphanedWebUIModule.wouldResolveAll(orphanedWebUIModule.namespace)) {
                                            // We have a circular reference; remove all dependencies and check for adoptions
                                            logger.debug("Circular Dependency found between [" + orphanedWebUIModule.namespace + "] and [" + orphanedNamespaces[i] + ']');

                                            orphanedWebUIModule.resolveDependency(orphanedNamespaces[i]);
                                            otherOrphanedWebUIModule.resolveDependency(orphanedWebUIModule.namespace);

                                            // Both namespaces are marked adopted only if neither
                                            // has an unresolved dependency left. resolveDependency
                                            // has already changed both, even when this test fails.
                                            if (!orphanedWebUIModule.isOrphaned() && !otherOrphanedWebUIModule.isOrphaned()) {
                                                logger.debug("Orphan [" + orphanedWebUIModule.namespace + "] has been adopted");
                                                adoptedOrphans.add(orphanedWebUIModule.namespace);
                                                logger.debug("Orphan [" + otherOrphanedWebUIModule.namespace + "] has been adopted");
                                                adoptedOrphans.add(otherOrphanedWebUIModule.namespace);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Process any page extensions that have changed.
                for (int i = 0; i < pageDeltas.length; i++) {
                    IExtensionDelta delta = pageDeltas[i];

                    // Try to grab the widget name from each delta
                    IConfigurationElement[] configurationElements = delta.getExtension().getConfigurationElements();
                    for (IConfigurationElement configurationElement : configurationElements) {
                        // Ensure that this configuration element is of type page
                        assert PAGE_EXT_PT_ID.equals(configurationElement.getName());

                        // A page added in a namespace that is still orphaned is parked on that
                        // orphan. Its widget reaches the service only when the orphan is adopted.
                        if (delta.getKind() == IExtensionDelta.ADDED) {
                            // Make sure the page is not part of the orphan list
                            if (orphanMap.containsKey(delta.getExtension().getNamespaceIdentifier())) {
                                OrphanedWebUIModule orphanedWebUIModule = (OrphanedWebUIModule) orphanMap.get(delta.getExtension().getNamespaceIdentifier());

                                orphanedWebUIModule.addPageWidgetId(configurationElement.getAttribute(WIDGET_ATTRIBUTE_NAME));
                            } else {
                                // Add the page widget to the JavaScript Service
                                javaScriptService.addPageWidget(configurationElement.getAttribute(WIDGET_ATTRIBUTE_NAME));
                            }
                        } else { // remove
                            javaScriptService.removePageWidget(configurationElement.getAttribute(WIDGET_ATTRIBUTE_NAME));
                        }
                    }
                }

                // Process any extension points that have changed.
                for (int i = 0; i < deltas.length; i++) {
                    IExtensionDelta delta = deltas[i];

                    // The registry is rebuilt at most once per event, because of the break. The
                    // rebuild is skipped when orphans were adopted, because the adoption step
                    // below rebuilds it and updates the analyzer anyway.
                    if (processedExtensionPoints.contains(delta.getExtensionPoint().getUniqueIdentifier())) {
                        // There were some changes in the WebUI extension points; need to rebuild the JsExtensionRegistry...
                        // But if there was resolved orphans this has already been done so we wont bother...
                        if (adoptedOrphans.size() < 1) {
                            logger.debug("Regenerating JavaScript Extension Registry");
                            initializeWebUIExtensionRegistry();
                            javaScriptDependencyAnalyzer.updateJsExtensionRegistry(jsExtensionRegistry, translationVarsMap);
                        }
                        break;
                    }
                }

                // Now that we have processed any resolved orphans; remove them from the saved orphan map and
                // add them to the orphansToAdopt array...
                List dontRefresh = new ArrayList();
                // Adopted modules move from orphanMap into webUIModuleMap before the registry is
                // rebuilt. Their own extension points and module paths then appear in
                // jsExtensionRegistry. orphanMap.get must run before orphanMap.remove.
                if (adoptedOrphans.size() > 0) {
                    OrphanedWebUIModule[] orphansToAdopt = new OrphanedWebUIModule[adoptedOrphans.size()];

                    int i = 0;
                    StringBuffer msg = new StringBuffer();
                    for (Iterator itr = adoptedOrphans.iterator(); itr.hasNext();) {
                        String orphanNamespace = (String) itr.next();
                        msg.append(orphanNamespace);
                        msg.append(SPACE);

                        OrphanedWebUIModule orphanedWebUIModule = (OrphanedWebUIModule) orphanMap.get(orphanNamespace);
                        logger.debug("Orphan [" + orphanedWebUIModule.namespace + "] has been adopted");

                        // The module is no longer an orphan; process the webUIModule and notify the JavaScript service of a new webUIModule
                        WebUIModule webUIModule = orphanedWebUIModule.unorphan();
                        webUIModuleMap.put(webUIModule.namespace, webUIModule);
                        javaScriptService.addWebUIModule(webUIModule);

                        // Remove from the orphan list
                        orphanMap.remove(webUIModule.namespace);

                        // Add to structure which will be used to further process the orphaned WebUI modules
                        orphansToAdopt[i++] = orphanedWebUIModule;
                    }

                    // There were some changes in the WebUI extension points; need to rebuild the JsExtensionRegistry...
                    initializeWebUIExtensionRegistry();

                    logger.debug("Adding Orphaned WebUI modules [" + msg + ']');
                    try {
                        javaScriptDependencyAnalyzer.addWebUIModules(orphansToAdopt, jsExtensionRegistry, translationVarsMap);
                    } catch (Throwable e) {
                        logger.error("A Exception has occurred while adding a new WebUI Modules[" + msg + ']', e);
                    }

                    // Process any PageWidgetIds and Application Registrations
                    for (i = 0; i < orphansToAdopt.length; i++) {
                        // Add any page widgets that were orphaned
                        Iterator itr1 = orphansToAdopt[i].getPageWidgetIds();
                        while (itr1.hasNext()) {
                            String pageWidgetId = (String) itr1.next();
                            javaScriptService.addPageWidget(pageWidgetId);
                        }

                        // Add any applications that were orphaned
                        Iterator itr2 = orphansToAdopt[i].getApplications();
                        while (itr2.hasNext()) {
                            Application application = (Application) itr2.next();
                            registerApplication(application);
                            // dontRefresh relies on Application equality; here it holds the same
                            // instances that applicationList holds.
                            dontRefresh.add(application);
                        }
                    }
                }

                // Refresh the WebUI Applications if required
                if (refreshApplications) {
                    Iterator itr = applicationList.iterator();
                    while (itr.hasNext()) {
                        Application application = (Application) itr.next();
                        try {
                            // Do not refresh an application that was just added as part of orphan adoption
                            if (!dontRefresh.contains(application)) {
                                logger.debug("Refreshing application [" + application.id + ']');

                                javaScriptService.unregisterApplication(application.id);
                                javaScriptService.registerApplication(application.id, application.alias, application.jsclass, application.iconPath, application.statusHandler);
                            }
                        } catch (JavaScriptServiceException e) {
                            logger.error("Failed to start application for alias [" + application.alias + ']', e);
                        }
                    }
                }

                // Process any WebUI application extensions that have changed
                for (int i = 0; i < applicationDeltas.length; i++) {
                    // There were some changes in the set of WebUI applications
                    IExtensionDelta delta = applicationDeltas[i];
                    if (delta.getKind() == IExtensionDelta.ADDED) {
                        Application application = createApplication(delta.getExtension());

                        // The orphan list contains entry for this application so need to add
                        // to orphan structure and process later...
                        if (orphanMap.containsKey(delta.getExtension().getNamespaceIdentifier())) {
                            OrphanedWebUIModule orphanedWebUIModule = (OrphanedWebUIModule) orphanMap.get(delta.getExtension().getNamespaceIdentifier());
                            orphanedWebUIModule.addApplication(application);
                        } else {
                            // The application was not part of the orphan list so can also be processed.
                            registerApplication(application);
                        }
                    } else {
                        unregisterApplication(delta.getExtension());
                    }
                }

            } catch (Throwable e) {
                logger.error("Error while processing registryChanged event", e);
            }
        }
    }

    /**
     * Method used to process any adopted orphanes that have been dependent on the specified WebUI module. The method will recursively generate
     * adoptions for all dependents found.
     * 
     * @param webUIModule
     *            WebUIModule
     * @param orphans
     *            List
     * @param adoptedList
     *            List
     */
    private void processAdoptions(WebUIModule webUIModule, List orphans, List adoptedList) {
        // Every orphan that no longer has an unresolved dependency after this module is resolved
        // is adopted. Each adoption is then resolved recursively against the remaining orphans.
        // Recursion ends because every adopted namespace is removed from the list, so depth is at
        // most the number of orphans.
        logger.info("Scanning oprhans to resolve any dependencies on [" + webUIModule.namespace + ']');

        // Iterate through the unsolved list of orphans to see if any of them need to have this new IBundle resolved
        List myAdoptions = new ArrayList();
        for (ListIterator listitr = orphans.listIterator(); listitr.hasNext();) {
            String orphanNamespace = (String) listitr.next();
            OrphanedWebUIModule orphanedWebUIModule = (OrphanedWebUIModule) orphanMap.get(orphanNamespace);
            orphanedWebUIModule.resolveDependency(webUIModule.namespace);

            // Check to see if the current WebUIModule is no longer an orphan.
            if (!orphanedWebUIModule.isOrphaned()) {
                logger.debug("Orphan [" + orphanedWebUIModule.namespace + "] has been adopted");
                listitr.remove();
                adoptedList.add(orphanedWebUIModule.namespace);
                myAdoptions.add(orphanedWebUIModule);
            }
        }

        // For each of the orphans that has been adopted; call recursively to ensure that dependent orphans have been
        // resolved
        if (myAdoptions.size() > 0) {
            Iterator itr = myAdoptions.iterator();
            while (itr.hasNext()) {
                OrphanedWebUIModule orphanedWebUIModule = (OrphanedWebUIModule) itr.next();
                // An OrphanedWebUIModule is passed where a WebUIModule is expected; only its
                // namespace is used as the resolved dependency.
                processAdoptions(orphanedWebUIModule, orphans, adoptedList);
            }
        }
    }

    /**
     * Method used to process a WebUI IExtension and create a WebUIModule from its resource, css and prerequisites configuration elements.
     * 
     * @param extension
     *            IExtension
     * @return WebUIModule
     */
    private static WebUIModule createWebUIModule(IExtension extension) {
        // Find the resources configuration element
        IConfigurationElement[] configurationElements = extension.getConfigurationElements();
        // The base defaults to "/resources". With several resource or css elements, the last one
        // wins. A requiredWebBundle without an id is ignored.
        String base = WEB_BUNDLE_DEFAULT_BASE;
        String cssUrl = null;
        List dependencyList = new ArrayList();
        for (int i = 0; i < configurationElements.length; i++) {
            if (configurationElements[i].getName().equals(WEB_BUNDLE_ELEMENT_NAME)) {
                String baseName = configurationElements[i].getAttribute(WEB_BUNDLE_ATTRIBUTE_NAME);
                if (baseName != null) {
                    base = baseName;
                }
            } else if (configurationElements[i].getName().equals(WEB_BUNDLE_CSS_NAME)) {
                cssUrl = configurationElements[i].getAttribute(WEB_BUNDLE_URL_ATTRIBUTE_NAME);
            } else if (configurationElements[i].getName().equals(WEB_BUNDLE_PREREQUISITES_NAME)) {
                IConfigurationElement[] childConfigurationElements = configurationElements[i].getChildren(WEB_BUNDLE_REQUIRED_WEBBUNDLE_NAME);

                for (int j = 0; j < childConfigurationElements.length; j++) {
                    String id = childConfigurationElements[j].getAttribute(WEB_BUNDLE_ID_ATTRIBUTE_NAME);
                    if (id != null) {
                        dependencyList.add(id);
                    }
                }
            }
        }

        // Now that we have set up the dependencies; need to transform the list to a array
        String[] dependencies = new String[dependencyList.size()];
        dependencies = (String[]) dependencyList.toArray(dependencies);

        // Create the WebUI module
        WebUIModule webUIModule = new WebUIModule(extension.getNamespaceIdentifier(), extension.getNamespaceIdentifier(), base, cssUrl, dependencies);

        return webUIModule;
    }

    /**
     * For each loaded module with namespace "my.bundle", this writes
     * dojo.registerModulePath("my.bundle", "../my.bundle");. The serialized registry JSON is then
     * wrapped in eval(...) and assigned to net.galbenia.ajax._extensionRegistryData. Orphans get no
     * module path.
     */
    private char[] buildJavascript(char[] registry) {
        CharArrayWriter jsStringBuf = new CharArrayWriter();
        try {
            jsStringBuf.write("// registering web modules" + System.getProperty(LINE_SEPARATOR));
            Iterator itr = webUIModuleMap.values().iterator();
            while (itr.hasNext()) {
                WebUIModule webUIModule = (WebUIModule) itr.next();
                jsStringBuf.write("dojo.registerModulePath(");
                jsStringBuf.write(QUOTE);
                jsStringBuf.write(webUIModule.namespace);
                jsStringBuf.write(ARG_SEPARATOR);
                jsStringBuf.write(PATH_PREFIX);
                jsStringBuf.write(webUIModule.namespace);
                jsStringBuf.write(CLOSING);
            }

            jsStringBuf.write(System.getProperty(LINE_SEPARATOR));
            jsStringBuf.write("// extension registry data (web client subset)" + System.getProperty(LINE_SEPARATOR));
            jsStringBuf.write("dojo.provide(\"net.galbenia.ajax._extensionRegistryData\");" + System.getProperty(LINE_SEPARATOR));
            jsStringBuf.write("net.galbenia.ajax._extensionRegistryData = eval(");
            jsStringBuf.write(registry, 0, registry.length);
            jsStringBuf.write(");" + System.getProperty(LINE_SEPARATOR) + System.getProperty(LINE_SEPARATOR));
            jsStringBuf.write(System.getProperty(LINE_SEPARATOR));

        } catch (IOException e) {
            // do not expect to see this exception
        }

        return jsStringBuf.toCharArray();
    }

    /**
     * This returns null when there is no application element, when jsclass, alias or the extension
     * id is missing, or when the status handler cannot be created. Only the first application
     * element is used.
     */
    private static Application createApplication(IExtension extension) {
        Application application = null;

        // The top level extension point is the application; grab this before processing the child
        // configuration elements...
        String id = extension.getUniqueIdentifier();

        // Process the configuration elements of this extensionPoint
        IConfigurationElement[] configElements = extension.getConfigurationElements();
        for (int j = 0; j < configElements.length; j++) {
            if (configElements[j].getName().equals(APPLICATION)) {
                String alias = configElements[j].getAttribute(ALIAS);
                String jsclass = configElements[j].getAttribute(JSCLASS);
                String iconPath = configElements[j].getAttribute(ICON);
                // If an icon path is defined, then add the extension namespace...
                if (iconPath != null) {
                    // The namespace is prepended without a separator. For namespace "my.bundle"
                    // and icon "/icons/app.png" this gives "my.bundle/icons/app.png", so icon
                    // paths are expected to start with "/".
                    iconPath = extension.getNamespaceIdentifier() + iconPath;
                }

                if ((jsclass == null) || (alias == null) || (id == null)) {
                    logger.error("Error registering WebUI Application. Invalid extension point missing required attributes (jsclass, alias, id)");
                    return application;
                }

                try {
                    // Create the application resource status handler if one is specified
                    IResourceLoaderStatusHandler statusHandler = null;
                    if (configElements[j].getAttribute(STATUS_HANDLER) != null) {
                        statusHandler = (IResourceLoaderStatusHandler) configElements[j].createExecutableExtension(STATUS_HANDLER);
                    }

                    application = new Application(id, alias, jsclass, iconPath, statusHandler);

                } catch (CoreException e) {
                    logger.error("Failed to start application for alias [" + alias + ']', e);
                }

                break;
            }
        }

        return application;
    }

    /**
     * An application is added to applicationList only after the service accepted it. A failed one
     * is therefore neither refreshed nor unregistered by stop.
     */
    private void registerApplication(Application application) {
        // Invalid application extensions have already been reported by createApplication
        if (application == null) {
            return;
        }
        try {
            logger.info("Registering WebUI Application[" + application.id + "] [" + application.jsclass + "] [" + application.alias + ']');
            javaScriptService.registerApplication(application.id, application.alias, application.jsclass, application.iconPath, application.statusHandler);
            applicationList.add(application);
        } catch (JavaScriptServiceException e) {
            logger.error("Failed to start application for alias [" + application.alias + ']', e);
        }
    }

    private void unregisterApplication(IExtension extension) {
        // The top level extension point is the application; grab this before processing the child
        // configuration elements...
        String id = extension.getUniqueIdentifier();

        // Process the configuration elements of this extensionPoint
        IConfigurationElement[] configElements = extension.getConfigurationElements();
        for (int j = 0; j < configElements.length; j++) {
            if (configElements[j].getName().equals(APPLICATION)) {
                String alias = configElements[j].getAttribute(ALIAS);
                String jsclass = configElements[j].getAttribute(JSCLASS);
                String iconPath = configElements[j].getAttribute(ICON);
                // If an icon path is defined, then add the extension namespace...
                if (iconPath != null) {
                    iconPath = extension.getNamespaceIdentifier() + iconPath;
                }

                // Removal from applicationList relies on Application equality with an instance
                // built here with a null status handler. Unlike createApplication, every
                // application element is processed.
                Application application = new Application(id, alias, jsclass, iconPath, null);
                applicationList.remove(application);

                javaScriptService.unregisterApplication(id);
            }
        }
    }

    /**
     * Applications registered through this method bypass applicationList. They are not refreshed
     * when modules change and are not unregistered by stop.
     */
    public void registerApplication(String id, String alias, String jsClass, String iconPath, IResourceLoaderStatusHandler pageStatusHandler) throws JavaScriptServiceException {
        javaScriptService.registerApplication(id, alias, jsClass, iconPath, pageStatusHandler);
    }

    public void unregisterApplication(String id) {
        javaScriptService.unregisterApplication(id);
    }

    /**
     * The widget is handed to the service before the lock is taken. If that call throws, the page
     * is not recorded. A page with the same id in the same namespace replaces the earlier one.
     */
    public void registerPage(String namespace, String id, String widget, String name, String defaultAction, String[] actions, String[] resourcePatterns,
            String[] applicationScopes) throws JavaScriptServiceException {
        Page page = new Page(namespace, id, widget, name, defaultAction, actions, resourcePatterns, applicationScopes);

        // Notify the JavaScript service for registering a new page
        javaScriptService.addPageWidget(widget);

        // Now add the page as part of the WebUI extension registry
        synchronized (lock) {

            Map m = null;
            if (!programaticPageMap.containsKey(namespace)) {
                m = new HashMap();
                programaticPageMap.put(namespace, m);

            } else {
                m = (Map) programaticPageMap.get(namespace);
            }

            // Put the new page in the map
            m.put(id, page);

            // Now update the jsExtensionRegistry as a result of the added page
            initializeWebUIExtensionRegistry();
            javaScriptDependencyAnalyzer.updateJsExtensionRegistry(jsExtensionRegistry, translationVarsMap);
        }
    }

    public void unregisterPage(String namespace, String id) {
        synchronized (lock) {
            if (programaticPageMap.containsKey(namespace)) {
                Map m = (Map) programaticPageMap.get(namespace);
                Page page = (Page) m.remove(id);
                if (page != null) {
                    javaScriptService.removePageWidget(page.widget);
                }

                // An empty namespace map is dropped so that no empty page extension is serialized.
                // The registry is rebuilt even when the id was not registered.
                if (m.size() < 1) {
                    programaticPageMap.remove(namespace);
                }

                // Now update the jsExtensionRegistry as a result of the removed page
                initializeWebUIExtensionRegistry();
                javaScriptDependencyAnalyzer.updateJsExtensionRegistry(jsExtensionRegistry, translationVarsMap);
            }
        }
    }

    public class ResourceHttpContext implements HttpContext {
        private Bundle bundle;

        public ResourceHttpContext(Bundle bundle) {
            this.bundle = bundle;
        }

        /**
         * Returning true lets the HTTP service answer every request for this context with no
         * further check.
         */
        public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
            return true;
        }

        public URL getResource(String name) {
            // A null result from the bundle is treated by the HTTP service as a missing resource.
            return bundle.getResource(name);
        }

        public String getMimeType(String name) {
            // Returning null leaves the choice of MIME type to the HTTP service.
            return null;
        }
    }

}
