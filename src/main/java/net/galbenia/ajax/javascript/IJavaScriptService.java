package net.galbenia.ajax.javascript;

import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

/**
 * Registers WebUI applications and pages programmatically. Offered as an OSGi service.
 */
public interface IJavaScriptService {

	/**
	 * Serves the page of an application at the given servlet alias.
	 * 
	 * @param id The unique id for this application
	 * @param alias The servlet alias to register the application page under
	 * @param jsClass the JavaScript class to launch
	 * @param iconPath the icon of the page under /web/, or null for the default icon
	 * @param pageStatusHandler checks each request before the page is written, or null
	 * @throws JavaScriptServiceException If the registration failed for any reason such as an already registered alias
	 */
	public void registerApplication(String id, String alias, String jsClass, String iconPath, IResourceLoaderStatusHandler pageStatusHandler) throws JavaScriptServiceException;

	/**
	 * Withdraws the page of the application with the given id.
	 */
	public void unregisterApplication(String id);

	/**
	 * Adds a page to the extension registry data that the pages carry.
	 */
	public void registerPage(String namespace, String id, String widget, String name, String defaultAction, String[] actions, String[] resourcePatterns,
			String[] applicationScopes) throws JavaScriptServiceException;

	/**
	 * Drops a page added by registerPage.
	 */
	public void unregisterPage(String namespace, String id);
}
