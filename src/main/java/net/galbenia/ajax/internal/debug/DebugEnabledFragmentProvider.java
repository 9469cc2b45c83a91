/*
 * Answers the fragment id "isDebugEnabled" with the text "true" or "false", taken from the
 * request's debug parameter through DebugUtility.
 */
package net.galbenia.ajax.internal.debug;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.resource.IResourceFragmentProvider;

public class DebugEnabledFragmentProvider implements IResourceFragmentProvider {

	public long getLastModified() {
		return 0;
	}

	public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response) {
		return String.valueOf(DebugUtility.isDebugEnabled(request)).toCharArray();
	}

	public boolean handleResourceFragment(String id) {
		// The id match is exact and case-sensitive; any other id, including null, returns false.
		if ( "isDebugEnabled".equals(id) ) { //$NON-NLS-1$
			return true;
		}
		return false;
	}
}
