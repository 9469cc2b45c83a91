/*
 * Wires the bundle up when it starts: fetches the OSGi HttpService, starts a WebUIRegistryReader
 * over it and the extension registry with a new JavaScriptServiceImpl and
 * JavaScriptDependencyAnalyzer, and registers that reader as the IJavaScriptService. Stopping
 * shuts the reader down and drops it, so stop relies on start having run first.
 */
package net.galbenia.ajax.internal;

import net.galbenia.ajax.internal.javascript.JavaScriptDependencyAnalyzer;
import net.galbenia.ajax.internal.javascript.JavaScriptServiceImpl;
import net.galbenia.ajax.internal.registry.WebUIRegistryReader;
import net.galbenia.ajax.javascript.IJavaScriptService;

import org.eclipse.core.runtime.RegistryFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpService;

/**
 * Starts the WebUI registry reader with the OSGi HttpService and the extension registry, and
 * offers it as the IJavaScriptService.
 */
public class Activator implements BundleActivator {

	private WebUIRegistryReader webUIRegistryReader = null;

	public void start(BundleContext context) throws Exception {
		HttpService httpService = (HttpService) context.getService(context.getServiceReference(HttpService.class.getName()));

		webUIRegistryReader = new WebUIRegistryReader();
		webUIRegistryReader.start(context, httpService, RegistryFactory.getRegistry(), new JavaScriptServiceImpl(), new JavaScriptDependencyAnalyzer());
		// The reader is itself the service object, so callers of the service reach the same
		// instance that start configured.
		context.registerService(IJavaScriptService.class.getName(), webUIRegistryReader, null);
	}

	public void stop(BundleContext context) throws Exception {
		webUIRegistryReader.stop();
		webUIRegistryReader = null;
	}
}
