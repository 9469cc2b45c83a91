/*
 * Represents one JavaScript module as a node in a dependency graph: it records the modules it
 * depends on, the modules that depend on it, and the LocaleIds whose bundles it needs, and it
 * supplies its script bytes. Content is either passed in at construction or loaded on the first
 * getContent call from the URL, with the providing bundle looked up by name through the graph. The
 * links, locales and scanned flag are filled in by callers through the add and set methods.
 */
package net.galbenia.ajax.internal.javascript;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.galbenia.ajax.internal.registry.WebUIModule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JavaScriptModule implements Serializable{
	private static final long serialVersionUID = 1L;

    private static Log logger = LogFactory.getLog(JavaScriptModule.class);
	
	private int index = 0;
    private String uri = null;
    private String moduleName = null;
	private List dependencyList = new ArrayList();
	private List dependentList = new ArrayList();
    private URL url = null;
    private WebUIModule provider = null;
    private String providingBundle = null;
    /**
     * Transient, so after deserialization getContent reloads it from url.
     */
    private transient byte[] content = null;
	private JavaScriptDependencyGraph dependencyGraph = null;
	private List localeList = new ArrayList();
    /**
     * Only stored here; callers set and read it through setDependencyScanned and
     * isDependencyScanned.
     */
    private boolean dependencyScanned = false;

    JavaScriptModule(JavaScriptDependencyGraph dependencyGraph, String uri, String moduleName, int index, URL url, WebUIModule provider, String providingBundle) {
    	this(dependencyGraph, uri, moduleName, index, url, provider, providingBundle, null);
    }

    JavaScriptModule(JavaScriptDependencyGraph dependencyGraph, String uri, String moduleName, int index, String providingBundle, byte[] content) {
    	this(dependencyGraph, uri, moduleName, index, null, null, providingBundle, content);
    }
    
    /**
     * Every '~' in uri becomes '.', so "a~b" and "a.b" give the same URI; uri must be non-null.
     */
    JavaScriptModule(JavaScriptDependencyGraph dependencyGraph, String uri, String moduleName, int index, URL url, WebUIModule provider, String providingBundle, byte[] content) {
    	this.dependencyGraph = dependencyGraph;
        this.uri = uri.replace('~','.');
        this.moduleName = moduleName;
        this.index = index;
        this.url = url;
        this.provider = provider;
        this.providingBundle = providingBundle;
        this.content = content;
    }
    
	/**
	 * Records only the forward link; the reverse link needs a separate addDependent call on the
	 * other module.
	 */
	public void addDependency(JavaScriptModule javaScriptModule) {
		dependencyList.add(javaScriptModule);
	}
	
	/**
	 * The iterator runs over the live list, so adding a dependency during iteration makes the
	 * ArrayList iterator throw ConcurrentModificationException.
	 */
	public Iterator getDependencies() {
		return dependencyList.iterator();
	}
	
	public int getNumberofDependencies() {
		return dependencyList.size();
	}
	
	
	public void addDependent(JavaScriptModule javaScriptModule) {
		dependentList.add(javaScriptModule);
	}
	public Iterator getDependents() {
		return dependentList.iterator();
	}
	public int getNumberofDependents() {
		return dependentList.size();
	}
	
	public String getURI() {
		return uri;
	}
	
	public String getModuleName() {
		return moduleName;
    }

    public int getIndex() {
        return index;
    }

     public String getProvidingBundle(){
        return providingBundle;
    }

    /**
     * Synchronized so that concurrent first calls load the resource only once; the loaded text is
     * re-encoded as UTF-8, and if encoding fails content stays null and the load is tried again on
     * the next call.
     */
    public synchronized byte[] getContent() {
        if (content == null) {
            try {
                content = new String(JavaScriptUtils.readJavaScriptResource(url, dependencyGraph.findBundle(providingBundle), provider, true, true)).getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                logger.error(e);
            }
        }
        
        return content;
    }
    	
    public void addLocale(LocaleId localeId) {
    	localeList.add(localeId);
    }

    public Iterator getLocaleDependencies() {
    	return localeList.iterator();
    }

    public boolean hasLocaleDependencies() {
    	return (localeList.size() > 0);
    }

    public boolean isDependencyScanned() {
        return dependencyScanned;
    }

    public void setDependencyScanned(boolean value) {
        dependencyScanned = value;
    }
    
}
