package net.galbenia.ajax.internal.registry;

import java.io.Serializable;

/**
 * One web bundle: the namespace it is registered under, the alias it is served at below /web/,
 * the base folder of its resources in the bundle, its single CSS file (or null for every CSS file
 * under base) and the web bundles it requires. Serializable, since every JavaScriptModule of the
 * saved dependency graph keeps its provider.
 */
public class WebUIModule implements Serializable {
	private static final long serialVersionUID = 1L;

	public String namespace = null;
	public String alias = null;
	public String base = null;
	public String cssUrl = null;
	/**
	 * The bundle path that the servlet of a provider registered without a base puts before each
	 * request path, e.g. "/dojo/dijit"; null for web bundles.
	 */
	public String prefix = null;
	public String[] dependencies = null;

	public WebUIModule(String namespace, String alias, String base, String cssUrl) {
		this(namespace, alias, base, cssUrl, new String[0]);
	}

	public WebUIModule(String namespace, String alias, String base, String cssUrl, String[] dependencies) {
		this.namespace = namespace;
		this.alias = alias;
		this.base = base;
		this.cssUrl = cssUrl;
		this.dependencies = dependencies;
	}
}
