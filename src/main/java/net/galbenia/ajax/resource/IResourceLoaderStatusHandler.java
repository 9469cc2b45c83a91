package net.galbenia.ajax.resource;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets an application check a request for its page before the page is written.
 */
public interface IResourceLoaderStatusHandler
{
  /**
   * @return true when the handler has answered the request itself, so that no page is written
   */
  public boolean checkStatus(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
