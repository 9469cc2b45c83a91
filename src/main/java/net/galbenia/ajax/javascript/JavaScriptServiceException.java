package net.galbenia.ajax.javascript;

/**
 * Thrown when a page or an application cannot be registered with the JavaScript services.
 */
public class JavaScriptServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public JavaScriptServiceException(String message) {
		super(message);
	}

	public JavaScriptServiceException(Throwable cause) {
		super(cause);
	}
}
