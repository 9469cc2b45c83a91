/*
 * Debug is on only when the debug parameter is "true", ignoring case.
 */
package net.galbenia.ajax.internal.debug;

import javax.servlet.http.HttpServletRequest;

public class DebugUtility {

	public static boolean isDebugEnabled(HttpServletRequest request) {
		return Boolean.valueOf(request.getParameter("debug")).booleanValue(); //$NON-NLS-1$
	}
}
