package net.galbenia.ajax.internal.registry;

import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

/**
 * A WebUI application: its page is served at alias and launches jsclass.
 */
public class Application {
	public String id = null;
	public String alias = null;
	public String jsclass = null;
	public String iconPath = null;
	public IResourceLoaderStatusHandler statusHandler = null;

	public Application(String id, String alias, String jsclass, String iconPath, IResourceLoaderStatusHandler statusHandler) {
		this.id = id;
		this.alias = alias;
		this.jsclass = jsclass;
		this.iconPath = iconPath;
		this.statusHandler = statusHandler;
	}

	/**
	 * The status handler takes no part, so an application can be found again from its extension,
	 * which does not hold the handler instance.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Application)) {
			return false;
		}
		Application other = (Application) obj;
		return equal(id, other.id) && equal(alias, other.alias) && equal(jsclass, other.jsclass) && equal(iconPath, other.iconPath);
	}

	public int hashCode() {
		return (id == null ? 0 : id.hashCode()) + (alias == null ? 0 : alias.hashCode());
	}

	private static boolean equal(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}
}
