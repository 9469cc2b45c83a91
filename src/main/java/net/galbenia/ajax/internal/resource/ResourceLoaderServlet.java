/*
 * Serves a template resource that is split once, at construction, into an ordered list of fragment
 * providers: literal text runs and placeholders written as ${id}, each placeholder resolved
 * against the supplied providers. On each request, service takes the latest last-modified time of
 * the fragments and startup, and answers 304 when If-Modified-Since is not older. Otherwise an
 * optional status handler may take over, and then every fragment is written in order as UTF-8. The
 * service method relies on the list built by the four-argument constructor.
 */
package net.galbenia.ajax.internal.resource;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.Constants;
import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @internal This is not API, and this code or location can change at any point without warning.
 * 
 * Loadable resource
 */
public class ResourceLoaderServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  private static Log logger = LogFactory.getLog(ResourceLoaderServlet.class);

  protected String contentType = null;
  protected IResourceFragmentProvider[] fragmentProviders = null;
  protected IResourceLoaderStatusHandler pageStatusHandler = null;
  protected long startupTime = 0;
  
  public ResourceLoaderServlet(URL resource, String contentType, IResourceLoaderStatusHandler pageStatusHandler, IResourceFragmentProvider[] fragmentProviders)
  {
    this.contentType = contentType;
    this.pageStatusHandler = pageStatusHandler;
    // Parsing runs before startupTime is taken, so startupTime falls after the template was read.
    this.fragmentProviders = loadFragmentProviders(resource, fragmentProviders);
    this.startupTime = System.currentTimeMillis();
  }
  
  public ResourceLoaderServlet()
  {
  }

  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // Calculate Last Modified
    long lastModified = 0;
    // Keeps the largest value; with every provider returning 0, lastModified stays 0 here.
    for(int i=0; i<fragmentProviders.length; i++)
    {
      if(fragmentProviders[i].getLastModified() > lastModified) lastModified = fragmentProviders[i].getLastModified();
    }
    
    // Bigger of calculate and startup
    if(lastModified < startupTime) lastModified = startupTime;

    // Honor If Modified Since
    long ifModifiedSince = request.getDateHeader(Constants.IF_MODIFIED_SINCE);
    // getDateHeader returns -1 when the header is absent, and lastModified is at least
    // startupTime, so a request without the header is never answered 304; a header equal to
    // startupTime is.
    if(ifModifiedSince >= lastModified)
    {
      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return;
    }
    
    // Check with page status handler
    if(pageStatusHandler != null)
    {
      // A true result means the handler has already produced the response, so nothing is written.
      if(pageStatusHandler.checkStatus(request, response)) return;
    }
    
    response.setContentType(contentType);
    response.setCharacterEncoding("utf-8");
    response.setDateHeader(Constants.LAST_MODIFIED, System.currentTimeMillis());

    Writer w = response.getWriter();
    
    int length = 0;
    for(int i=0; i<fragmentProviders.length; i++)
    {
      // Values are fetched per request, so a provider may return different text for each request.
      char[] fragmentValue = fragmentProviders[i].getResourceFragmentValue(request, response);
      CharArrayReader car = new CharArrayReader(fragmentValue);
      char[] buffer = new char[8192];
      int charsRead = car.read(buffer);
      while(charsRead != -1)
      {
        w.write(buffer, 0, charsRead);
        charsRead = car.read(buffer);
      }    
      // Content length is in bytes of the utf-8 encoded output
      length += new String(fragmentValue).getBytes("utf-8").length;
    }
    
    // Sums the UTF-8 byte counts of all fragments; for example "é" is one char but adds 2.
    response.setContentLength(length);
  }
  
  /**
   * Scans the resource char by char: text outside placeholders collects into the current literal
   * provider, and "${" closes that literal and starts collecting an id up to "}". For example,
   * "a${x}b" yields [literal "a", provider for x, literal "b"].
   */
  protected IResourceFragmentProvider[] loadFragmentProviders(URL resource, IResourceFragmentProvider[] fragmentProviders)
  {
    // Load user defined and standard template fragment providers up to the base resource.
    IResourceFragmentProvider[] fullSet = null;
    List fragmentProviderList = new ArrayList();
    
    InputStream is = null;
    try 
    {
      is = resource.openStream();
      BufferedReader r = new BufferedReader(new InputStreamReader(is, "utf-8"));
      int c = 0;
      TemplateResourceFragmentProvider fragProvider = new TemplateResourceFragmentProvider();
      boolean inPlaceHolder = false;
      StringBuffer placeHolderId = new StringBuffer();
      while((c = r.read()) != -1)
      {
        char ch = (char)c;
        switch(ch)
        {
        case '$':
          // The mark allows one char of lookahead; reset pushes back the char after a lone '$', so
          // "$a" stays literal and 'a' is then read normally.
          r.mark(1);
          int next = r.read();
          if(next == '{') 
          {
            // The literal collected so far is added even when empty, as happens when the text
            // begins with "${".
            fragmentProviderList.add(fragProvider);
            fragProvider = new TemplateResourceFragmentProvider();
            inPlaceHolder = true;
          }
          else
          {
            r.reset();
            fragProvider.addChar(ch);
          }
          break;
        // A '}' outside a placeholder is ordinary text.
        case '}':
          if(inPlaceHolder)
          {
            inPlaceHolder = false;
            // The first provider claiming the id wins; if none does, the placeholder adds nothing
            // and vanishes from the output.
            for(int i=0; i<fragmentProviders.length; i++)
            {
              if(fragmentProviders[i].handleResourceFragment(placeHolderId.toString()))
              {
                fragmentProviderList.add(fragmentProviders[i]);
                break;
              }
            }
            placeHolderId = new StringBuffer();
          }
          else
          {
            fragProvider.addChar(ch);            
          }
          break;
        default:
          if(inPlaceHolder) 
          {
            placeHolderId.append(ch);
          }
          else
          {
            fragProvider.addChar(ch);
          }
          break;
        }
      }
      // The trailing literal is always appended; after an IOException the list holds whatever was
      // parsed before the failure.
      fragmentProviderList.add(fragProvider);
    } 
    catch (IOException e)
    {
      logger.error("IOException while reading resource [" + resource + "]", e);
    }
    finally
    {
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
    fullSet = new IResourceFragmentProvider[fragmentProviderList.size()];
    fullSet = (IResourceFragmentProvider[]) fragmentProviderList.toArray(fullSet);
    
    return fullSet;
  }
  
  /**
   * Holds one run of literal template text; it claims every id, but it is never passed to the
   * placeholder search.
   */
  public class TemplateResourceFragmentProvider implements IResourceFragmentProvider
  {
    private CharArrayWriter caw = new CharArrayWriter();
    
    void addChar(char c)
    {
      caw.write(c);
    }

    public long getLastModified()
    {
      return 0;
    }

    public boolean handleResourceFragment(String id)
    {
      return true;
    }

    public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response)
    {
      // CharArrayWriter.toCharArray returns a new copy on each call.
      return caw.toCharArray();
    }
  }
}
