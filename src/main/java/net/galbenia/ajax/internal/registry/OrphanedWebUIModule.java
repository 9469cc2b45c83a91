package net.galbenia.ajax.internal.registry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A WebUIModule whose required web bundles are not all present yet. Pages and applications that
 * its namespace contributes meanwhile are parked here until it is adopted.
 */
public class OrphanedWebUIModule extends WebUIModule {
	private static final long serialVersionUID = 1L;

	private List unresolvedDependencies = new ArrayList();
	/**
	 * Transient: an adopted orphan is handed to the analyzer as the provider of its modules, so it
	 * is written with the dependency graph, and what is parked here is not serializable.
	 */
	private transient List pageWidgetIds = new ArrayList();
	private transient List applications = new ArrayList();

	/**
	 * @param module the module to check
	 * @param namespaces the namespaces of the web bundles present
	 */
	public OrphanedWebUIModule(WebUIModule module, Iterator namespaces) {
		super(module.namespace, module.alias, module.base, module.cssUrl, module.dependencies);
		this.prefix = module.prefix;

		for (int i = 0; i < dependencies.length; i++) {
			unresolvedDependencies.add(dependencies[i]);
		}
		while (namespaces.hasNext()) {
			resolveDependency((String) namespaces.next());
		}
	}

	public boolean isOrphaned() {
		return unresolvedDependencies.size() > 0;
	}

	/**
	 * Marks the dependency on the namespace as met.
	 */
	public void resolveDependency(String namespace) {
		while (unresolvedDependencies.remove(namespace));
	}

	/**
	 * True when the namespace alone would meet every dependency still unmet.
	 */
	public boolean wouldResolveAll(String namespace) {
		if (!unresolvedDependencies.contains(namespace)) {
			return false;
		}
		for (Iterator itr = unresolvedDependencies.iterator(); itr.hasNext();) {
			if (!namespace.equals(itr.next())) {
				return false;
			}
		}
		return true;
	}

	public void addPageWidgetId(String pageWidgetId) {
		pageWidgetIds.add(pageWidgetId);
	}

	public Iterator getPageWidgetIds() {
		return pageWidgetIds.iterator();
	}

	public void addApplication(Application application) {
		applications.add(application);
	}

	public Iterator getApplications() {
		return applications.iterator();
	}

	/**
	 * @return the plain WebUIModule of this orphan
	 */
	public WebUIModule unorphan() {
		WebUIModule webUIModule = new WebUIModule(namespace, alias, base, cssUrl, dependencies);
		webUIModule.prefix = prefix;
		return webUIModule;
	}
}
