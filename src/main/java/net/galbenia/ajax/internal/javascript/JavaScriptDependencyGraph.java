/*
 * Registry of JavaScript modules, each reachable by URI, by a sequential index and by module name,
 * plus locale modules keyed by LocaleId. Modules are added one by one. resolveRootsAndLeaves then
 * records roots (no dependencies) and leaves (no dependents), so it must run after the links
 * between modules exist. Non-private methods lock on the graph, except setBundleContext and
 * findBundle. The iterators from roots, leaves and iterator walk the graph's own collections after
 * that lock is released.
 */
package net.galbenia.ajax.internal.javascript;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.galbenia.ajax.internal.registry.WebUIModule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class JavaScriptDependencyGraph implements Serializable{
	private static final long serialVersionUID = 1L;

	private static Log logger = LogFactory.getLog(JavaScriptDependencyGraph.class);
	
	/**
	 * uriMap, indexMap and moduleMap hold the same modules under three keys; each add and remove
	 * path updates all three, and uriMap's values act as the full module set for scans.
	 */
	private Map uriMap = new HashMap();
	private Map indexMap = new HashMap();
	private Map moduleMap = new HashMap();
	/**
	 * Filled only by resolveRootsAndLeaves and pruned on removal; nothing in this class recomputes
	 * them when links change.
	 */
	private List roots = new ArrayList();
	private List leaves = new ArrayList();
	private Map localeModuleMap = new HashMap();
	/**
	 * Not serialized, so after deserialization findBundle returns null until setBundleContext is
	 * called again.
	 */
	private transient BundleContext bundleContext = null;
	/**
	 * Pre-incremented on each add, so the first module gets 1; numbers are not reused after
	 * removal.
	 */
	private int index = 0;
	
	void setBundleContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}
	
	public synchronized Iterator roots() {
		return roots.iterator();
	}
	
	public synchronized Iterator leaves() {
		return leaves.iterator();
	}
	
	public synchronized Iterator iterator() {
		return uriMap.values().iterator();
	}
	
	public synchronized JavaScriptModule findByURI(String uri) {
		return (JavaScriptModule) uriMap.get(uri);
	}
	
	public synchronized JavaScriptModule findByIndex(int index) {
		return (JavaScriptModule) indexMap.get(new Integer(index));
	}
	
	public synchronized JavaScriptModule findByModuleName(String moduleName) {
		return (JavaScriptModule) moduleMap.get(moduleName);
	}
	
	public synchronized JavaScriptLocaleModule findLocaleModule(LocaleId localeId){
		return (JavaScriptLocaleModule)localeModuleMap.get(localeId);
	}
	
	synchronized void addLocaleModule(JavaScriptLocaleModule localeModule){
		logger.trace("Adding locale module ["+localeModule.getLocaleId()+']');
		localeModuleMap.put(localeModule.getLocaleId(), localeModule);
	}
	
	/**
	 * Unsynchronized, so callers must hold the graph lock. A duplicate URI or name replaces the
	 * old entry in that map only. For example, a new module with an existing URI but a new name
	 * leaves the old module reachable by its name.
	 */
	private void addModule(JavaScriptModule module) {
		logger.debug("Adding javascript module ["+module.getURI()+"]["+module.getModuleName()+']'); //$NON-NLS-1$ //$NON-NLS-2$
		uriMap.put(module.getURI(), module);
		indexMap.put(new Integer(module.getIndex()), module);
		moduleMap.put(module.getModuleName(), module);
	}
	
	/**
	 * Only the module's own keys and root/leaf entries are removed; links held by other modules
	 * are left as they are.
	 */
	synchronized void removeModule(JavaScriptModule module) {
		logger.debug("Removing javascript module ["+module.getURI()+"]["+module.getModuleName()+']'); //$NON-NLS-1$ //$NON-NLS-2$
		uriMap.remove(module.getURI());
		indexMap.remove(new Integer(module.getIndex()));
		moduleMap.remove(module.getModuleName());
		if ( roots.contains(module) ) {
			roots.remove(module);
		}
		if ( leaves.contains(module) ) {
			leaves.remove(module);
		}
	}
	
	/**
	 * Module backed by a URL and owning WebUIModule; the overload below holds inline content bytes
	 * instead.
	 */
	synchronized JavaScriptModule addModule(String uri, String moduleName, URL url, WebUIModule provider, String providingBundle) {
		JavaScriptModule module = new JavaScriptModule(this, uri, moduleName, ++index, url, provider, providingBundle);
		addModule(module);
		return module;
	}
	
	public synchronized JavaScriptModule addModule(String uri, String moduleName, String providingBundle, byte[] content) {
		JavaScriptModule module = new JavaScriptModule(this, uri, moduleName, ++index, providingBundle, content);
		addModule(module);
		return module;
	}
	
	/**
	 * Collects matches first and removes them afterwards, so uriMap is not changed while it is
	 * being iterated. A module matches when its providing bundle equals provider.namespace.
	 */
	public synchronized void removeModules(WebUIModule provider) {
		logger.debug("Removing WebUIModule module ["+provider.namespace+']');
		List modulesToRemove = new ArrayList();
		Iterator itr = uriMap.values().iterator();
		while (itr.hasNext()) {
			JavaScriptModule module = (JavaScriptModule) itr.next();
			if ( module.getProvidingBundle().equals(provider.namespace) ) {
				modulesToRemove.add(module);
			}
		}
		
		itr = modulesToRemove.iterator();
		while (itr.hasNext()) {
			JavaScriptModule module = (JavaScriptModule) itr.next();
			logger.info("Removing javascript module ["+module.getURI()+"]["+module.getModuleName()+']'); //$NON-NLS-1$ //$NON-NLS-2$
			uriMap.remove(module.getURI());
			indexMap.remove(new Integer(module.getIndex()));
			moduleMap.remove(module.getModuleName());
			if ( roots.contains(module) ) {
				roots.remove(module);
			}
			if ( leaves.contains(module) ) {
				leaves.remove(module);
			}
			Iterator itr2 = module.getDependents();
			while (itr2.hasNext()) {
				JavaScriptModule dependent = (JavaScriptModule) itr2.next();
				// Dependents in the same bundle are being removed too, so only dependents from
				// other bundles are warned about; they keep their reference.
				if ( !dependent.getProvidingBundle().equals(provider.namespace) ) {
					logger.warn("JavaScript module ["+dependent.getModuleName()+"] has a dependency on ["+module.getModuleName()+"] which is being removed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
				}
			}
		}
	}
	
	/**
	 * Two passes over all modules. Unlisted modules with no dependencies become roots, and
	 * unlisted ones with no dependents become leaves; existing entries are never dropped. Returns
	 * only the leaves added in this call. Example: A needs B gives root B and leaf A, and returns
	 * [A]; a second call returns [].
	 */
	synchronized List resolveRootsAndLeaves() {
		List leavesAdded = new ArrayList();
		Iterator itr = uriMap.values().iterator();
		while (itr.hasNext()) {
			JavaScriptModule module = (JavaScriptModule) itr.next();
			if ( !roots.contains(module) ) {
				if ( module.getNumberofDependencies() < 1 ) {
					logger.trace("Adding javascript root ["+module.getURI()+"]["+module.getModuleName()+']'); //$NON-NLS-1$ //$NON-NLS-2$
					roots.add(module);
				}
			}
		}
		
		itr = uriMap.values().iterator();
		while (itr.hasNext()) {
			JavaScriptModule module = (JavaScriptModule) itr.next();
			if ( !leaves.contains(module) ) {
				if ( module.getNumberofDependents() < 1 ) {
					logger.trace("Adding javascript leaf ["+module.getURI()+"]["+module.getModuleName()+']'); //$NON-NLS-1$ //$NON-NLS-2$
					leaves.add(module);
					leavesAdded.add(module);
				}
			}
		}
		return leavesAdded;
	}
	
	/**
	 * Returns null while no context is set, as after deserialization.
	 */
	Bundle findBundle(String namespaceIdentifier) {
		if ( bundleContext != null ) {
			return JavaScriptUtils.getBundle(namespaceIdentifier, bundleContext);
		}
		
		return null;
	}
}
