/*
 * Plain holder of one registered page: the constructor stores every argument as given, without
 * checks.
 */
package net.galbenia.ajax.internal.registry;

/**
 * A page registered through IJavaScriptService.registerPage.
 */
public class Page {
	public String namespace = null;
	public String id = null;
	public String widget = null;
	public String name = null;
	public String defaultAction = null;
	public String[] actions = null;
	public String[] resourcePatterns = null;
	public String[] applicationScopes = null;

	/**
	 * The arrays are kept, not copied, so later changes the caller makes to them show through in
	 * this page.
	 */
	public Page(String namespace, String id, String widget, String name, String defaultAction, String[] actions, String[] resourcePatterns,
			String[] applicationScopes) {
		this.namespace = namespace;
		this.id = id;
		this.widget = widget;
		this.name = name;
		this.defaultAction = defaultAction;
		this.actions = actions;
		this.resourcePatterns = resourcePatterns;
		this.applicationScopes = applicationScopes;
	}
}
