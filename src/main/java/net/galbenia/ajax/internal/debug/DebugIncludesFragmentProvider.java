/*
 * When the request has debug=true, builds the "debugIncludes" fragment: one script tag per module
 * reachable from jsClass and from each page widget, with dependencies written before the modules
 * that need them and each module written once. The widget list can change at runtime through
 * addPageWidget and removePageWidget, which replace the array while holding the instance lock that
 * the widget loop also holds.
 */
package net.galbenia.ajax.internal.debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.Constants;
import net.galbenia.ajax.internal.javascript.JavaScriptDependencyGraph;
import net.galbenia.ajax.internal.javascript.JavaScriptModule;
import net.galbenia.ajax.internal.resource.IResourceFragmentProvider;

public class DebugIncludesFragmentProvider implements IResourceFragmentProvider {

	private String jsClass = null;

	private String[] pageWidgetNames = null;

	private JavaScriptDependencyGraph javaScriptDependencyGraph = null;

	public DebugIncludesFragmentProvider(String jsClass, String[] pageWidgetNames, JavaScriptDependencyGraph javaScriptDependencyGraph) {
		this.jsClass = jsClass;
		this.pageWidgetNames = pageWidgetNames;
		this.javaScriptDependencyGraph = javaScriptDependencyGraph;
	}

	public long getLastModified() {
		return 0;
	}

	public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response) {

		if ( !DebugUtility.isDebugEnabled(request) ) {
			// Without debug the fragment is empty, so no script tags reach the page.
			return new char[0];
		}

		StringBuffer sb = new StringBuffer();
		// One seen list spans jsClass and every widget, so a module shared by two of them is
		// written only at its first position.
		List seen = new ArrayList();

		JavaScriptModule module = javaScriptDependencyGraph.findByModuleName(jsClass);
		if ( module != null ) {
			// A name that the graph does not know is skipped without output.
			writeScriptTags(sb, module, seen, request.getContextPath());
		}

		// Holding the lock keeps pageWidgetNames pointing at one array for the whole loop; the
		// jsClass pass above runs outside the lock.
		synchronized (this) {
			for (int i = 0; i < pageWidgetNames.length; i++) {
				module = javaScriptDependencyGraph.findByModuleName(pageWidgetNames[i]);
				if ( module != null ) {
					writeScriptTags(sb, module, seen, request.getContextPath());
				}
			}
		}

		return sb.toString().toCharArray();
	}

	public boolean handleResourceFragment(String id) {
		if ( "debugIncludes".equals(id) ) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	public void addPageWidget(String pageWidgetName) {
		synchronized (this) {
			// Copy-on-write: a new array one slot longer. Duplicates are not checked, but a
			// repeated name adds no extra tags because writeScriptTags skips seen modules.
			String[] newPageWidgetNames = new String[pageWidgetNames.length+1];
			for (int i = 0; i < pageWidgetNames.length; i++) {
				newPageWidgetNames[i] = pageWidgetNames[i];
			}
			newPageWidgetNames[newPageWidgetNames.length-1] = pageWidgetName;
			pageWidgetNames = newPageWidgetNames;
		}
	}

	/**
	 * Drops every entry equal to the name; an unknown name leaves the contents unchanged.
	 */
	public void removePageWidget(String pageWidgetName) {
		synchronized (this) {
			List newPageWidgetNames = new ArrayList();
			for (int i = 0; i < pageWidgetNames.length; i++) {
				if ( !pageWidgetNames[i].equals(pageWidgetName) ) {
					newPageWidgetNames.add(pageWidgetNames[i]);
				}
			}
			pageWidgetNames = new String[newPageWidgetNames.size()];
			pageWidgetNames = (String[]) newPageWidgetNames.toArray(pageWidgetNames);
		}
	}

	/**
	 * Depth-first post-order. The module is marked seen before its dependencies are visited, which
	 * also ends recursion on a cycle. Example: A needs B and B needs C gives tags for C, B, A;
	 * with context path "/app" and URI "/dojo/a.js" the src is "/app/web/dojo/a.js?debug=true".
	 */
	private void writeScriptTags(StringBuffer sb, JavaScriptModule module, List seen, String contextPath) {
		if ( !seen.contains(module.getModuleName()) ) {
			seen.add(module.getModuleName());
			Iterator itr = module.getDependencies();
			while (itr.hasNext()) {
				JavaScriptModule dependency = (JavaScriptModule) itr.next();
				writeScriptTags(sb, dependency, seen, contextPath);
			}
			sb.append("<script type=\"text/javascript\" src=\""); //$NON-NLS-1$
			sb.append(contextPath);
			sb.append(Constants.WEBUI_ROOT_PREFIX);
			sb.append(module.getURI());
			sb.append("?debug=true\"></script>\n"); //$NON-NLS-1$
		}
	}
}
