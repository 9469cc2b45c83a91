package net.galbenia.ajax.internal.resource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @internal This is not API, and this code or location can change at any point without warning.
 * 
 * Answers one ${id} placeholder of a template served by the ResourceLoaderServlet.
 */
public interface IResourceFragmentProvider
{
  /**
   * The time the value last changed, or 0 when it never changes.
   */
  public long getLastModified();

  /**
   * True when this provider answers the placeholder with the given id.
   */
  public boolean handleResourceFragment(String id);

  /**
   * The text written in place of the placeholder for this request.
   */
  public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response);
}
