/*
 * Reads the entire content of a URL once, decoded as UTF-8, into a char array at construction. It
 * then hands out that same array on every request whenever the asked-for id equals its own id; its
 * last-modified time is fixed at 0.
 */
package net.galbenia.ajax.internal.resource;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @internal This is not API, and this code or location can change at any point without warning.
 */
public class ResourceFragmentProviderImpl implements IResourceFragmentProvider
{
  private static Log logger = LogFactory.getLog(ResourceFragmentProviderImpl.class);

  
  private String id = null;
  /**
   * Stays null if opening or reading the resource throws, since the IOException is only logged.
   */
  private char[] value = null;

  public ResourceFragmentProviderImpl(String id, URL resource)
  {
    this.id = id;

    InputStream is = null;
    try 
    {
      is = resource.openStream();
      BufferedReader r = new BufferedReader(new InputStreamReader(is, "utf-8"));
      CharArrayWriter w = new CharArrayWriter();
      // Copies in 8192-char chunks until read returns -1, so a resource of any length ends up
      // whole in the writer.
      char[] buffer = new char[8192];
      int charsRead = r.read(buffer);
      while(charsRead != -1)
      {
        w.write(buffer, 0, charsRead);
        charsRead = r.read(buffer);
      }
    
      value = w.toCharArray();
    } 
    catch (IOException e)
    {
      logger.error("IOException while reading resource [" + resource + "]", e);
    }
    finally
    {
      // The stream is closed in finally so it is released on both success and failure.
      if(is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException e)
        {
          //nothing we can do
        }
      }
    }    
  }
  
  public long getLastModified()
  {
    // A constant 0 never exceeds a positive timestamp, so this provider never raises the loader
    // servlet's computed last-modified time above its startup time.
    return 0;
  }

  public boolean handleResourceFragment(String id)
  {
    // Matching is exact and case-sensitive; a null argument gives false.
    if(this.id.equals(id)) 
      return true;
    return false;
  }

  public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response)
  {
    return value;
  }

}
