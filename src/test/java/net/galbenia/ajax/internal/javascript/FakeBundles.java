/*
 * Fakes OSGi bundles with java.lang.reflect.Proxy: a bundle answers its symbolic name and the
 * files under a folder, and a context answers only with the bundles it was given. Tests write
 * files into a temp folder with write, then wrap that folder.
 */
package net.galbenia.ajax.internal.javascript;

import java.io.File;
import java.lang.reflect.Proxy;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** A bundle whose entries are the files under a folder, and a context that holds such bundles. */
class FakeBundles {

	/**
	 * Only getSymbolicName and getEntry are answered; every other method gives null, so one that
	 * returns a primitive throws on unboxing. getEntry resolves its path against root and gives
	 * null unless a regular file is there.
	 */
	static Bundle bundle(final String symbolicName, final File root) {
		return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {Bundle.class}, (proxy, method, args) -> {
			if (method.getName().equals("getSymbolicName")) {
				return symbolicName;
			}
			if (method.getName().equals("getEntry")) {
				File file = new File(root, (String) args[0]);
				return file.isFile() ? file.toURI().toURL() : null;
			}
			return null;
		});
	}

	/**
	 * Only getBundles is answered, with the given array; every other method gives null.
	 */
	static BundleContext context(final Bundle... bundles) {
		return (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(), new Class<?>[] {BundleContext.class},
				(proxy, method, args) -> method.getName().equals("getBundles") ? bundles : null);
	}

	static File write(File root, String path, String content) throws Exception {
		File file = new File(root, path);
		// Parent folders are made first so nested paths such as "nls/de/strings.js" can be
		// written; the content is stored as UTF-8.
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), content.getBytes("utf-8"));
		return file;
	}
}
