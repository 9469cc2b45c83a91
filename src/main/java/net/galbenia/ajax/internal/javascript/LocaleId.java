/*
 * Holds the identity of one localized message bundle: namespace, path, module, bundle name and
 * locale, plus a flag for flat locales. Equality and hashing use only the first five fields, so
 * instances can act as map or set keys whatever the flag.
 */
package net.galbenia.ajax.internal.javascript;

import java.io.Serializable;

public class LocaleId implements Serializable {
	private static final String NLS = ".nls.";
	private static final String EMPTY_STRING = "";

	private static final long serialVersionUID = 1L;
	
	public String namespace = null;
	public String path = null;
	public String moduleName = null;
	public String bundleName = null;
	public String locale = null;
	public boolean availableFlatLocales = false;
	
	public LocaleId(String namespace,String path,String moduleName, String bundleName, String locale, boolean availableFlatLocales) {
		this.namespace = namespace;
		this.path = path;
		this.moduleName = moduleName;
		this.bundleName = bundleName;
		this.locale = locale;
		this.availableFlatLocales = availableFlatLocales;
	}
	
	/**
	 * For example, moduleName "a.b" and bundleName "msgs" give "a.b.nls.msgs".
	 */
	public String getBundlePackage() {
		return this.moduleName + NLS + this.bundleName;
	}
	
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj instanceof LocaleId) {
			LocaleId other = (LocaleId)obj;
			// A null locale counts as an empty one, so null and "" compare equal; the other four
			// fields must be non-null on both sides.
			String locale1 = other.locale == null ? EMPTY_STRING : other.locale;
			String locale2 = this.locale == null ? EMPTY_STRING : this.locale;
			equal = other.namespace.equals(this.namespace) &&
					other.path.equals(this.path) &&
					other.moduleName.equals(this.moduleName) &&
					other.bundleName.equals(this.bundleName) &&
					locale1.equals(locale2);
		}
		return equal;
	}
	
	public int hashCode() {
		// A null locale adds 0, the same as the hash of "", which keeps this consistent with
		// equals.
		return this.namespace.hashCode() + this.path.hashCode() + this.moduleName.hashCode() + 
		this.bundleName.hashCode() + (this.locale == null ? 0 : this.locale.hashCode());
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("namespace [" + this.namespace + "] ");
		sb.append("path [" + this.path + "] ");
		sb.append("moduleName [" + this.moduleName + "] ");
		sb.append("bundleName [" + this.bundleName + "] ");
		sb.append("locale [" + this.locale + "]");
		
		return sb.toString();
	}
}
