package net.galbenia.ajax.internal.javascript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.Constants;
import net.galbenia.ajax.internal.registry.WebUIModule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Servlet to provide access to CSS
 * 
 */
public class StyleServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Log logger = LogFactory.getLog(StyleServlet.class);

	private static Pattern urlRefPattern; 

	private static final String CSS_EXTENSION = ".css"; //$NON-NLS-1$

	private static final String ALL_CSS = '*' + CSS_EXTENSION;

	private static final String TEXT_CSS_MIMETYPE = "text/css";  //$NON-NLS-1$

	private static final String DEBUG = "debug"; //$NON-NLS-1$

	private static final String PUBLIC_MAX_AGE_31536000 = "public, max-age=31536000"; //$NON-NLS-1$

	private static final String EMPTY_STRING = ""; //$NON-NLS-1$

	private static final String UTF_8 = "utf-8"; //$NON-NLS-1$

	private static final String DOT_DOT_SLASH = "../"; //$NON-NLS-1$

	private static final String LINE_SEPARATOR = "line.separator"; //$NON-NLS-1$

	// Index of CSS to return
	private static final String INDEX = "index"; //$NON-NLS-1$

	/**
	 * The CSS of all modules is concatenated in module order and split into numbered stylesheets,
	 * which a request selects with the index parameter.
	 */
	private static final String MAX_CSS_RULES_PARAM = "net.galbenia.ajax.MAX_CSS_RULES_PER_STYLESHEET"; //$NON-NLS-1$

	private static final int DEFAULT_MAX_CSS_RULES = 4000;

	/** An ordered list of Stringbuffers for the CSS */
	private List cssBufferList = new ArrayList();

	private WebUIModule[] modules = null;

	private BundleContext bundleContext = null;

	// Lock to synchronized access to the CSS resource buffers
	private Object lock = new Object();

	// Max number of CSS rules per Stylesheet
	private int maxCSSRules = DEFAULT_MAX_CSS_RULES;

	/*
	 * Initializes the pattern that is used to match CSS URL references. 
	 */
	static {
		urlRefPattern = Pattern.compile("url\\((.*?)\\)"); //$NON-NLS-1$
	}

	public StyleServlet(WebUIModule[] modules, BundleContext bundleContext) {
		this.modules = modules;
		this.bundleContext = bundleContext;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// Get the maxCSSRulesParam param
		String strMaxCSSRules = config.getServletContext().getInitParameter(MAX_CSS_RULES_PARAM); 
		if (strMaxCSSRules != null) {
			try {
				// A value that does not parse is logged and the default of 4000 is kept.
				maxCSSRules = Integer.valueOf(strMaxCSSRules).intValue(); 
				logger.debug(new StringBuilder("Max CSS Rules has been set to [").append(maxCSSRules).append(']').toString()); //$NON-NLS-1$
			} catch (NumberFormatException e) {
				logger.error(new StringBuilder("Invalid Max CSS Rules specified [").append(strMaxCSSRules).append(']').toString()); //$NON-NLS-1$
			}
		}

		// load the CSS files
		loadCss();
	}

	public int getNumberOfCssBuffers() {
		synchronized(lock) {
			return cssBufferList.size();
		}
	}

	/**
	 * Add a new webuimodule to the list of CSS resources
	 * 
	 * @param module WebUIModule to add
	 */
	public void addWebUIModule(WebUIModule module) {
		synchronized(lock) {
			WebUIModule[] newModules = new WebUIModule[modules.length + 1];
			for (int i = 0; i < modules.length; i++) {
				newModules[i] = modules[i];
			}
			newModules[newModules.length - 1] = module;
			modules = newModules;
			// The new module is placed last, so its CSS follows all existing modules. All buffers
			// are rebuilt under the lock.
			loadCss();
		}
	}

	public void removeWebUIModule(WebUIModule module) {
		synchronized(lock) {
			List modulesToKeep = new ArrayList();
			for (int i = 0; i < modules.length; i++) {
				// Every module sharing the namespace is dropped. If none match, the CSS is still
				// reloaded.
				if (modules[i].namespace.equals(module.namespace) == false) {
					modulesToKeep.add(modules[i]);
				}
			}
			modules = new WebUIModule[modulesToKeep.size()];
			modules = (WebUIModule[]) modulesToKeep.toArray(modules);
			loadCss();
		}
	}

	/**
	 * Handles requests to get the contents of a css file
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Create a prefix to reference the /web folder in order to support url refs
		String alias = request.getRequestURI().substring(request.getContextPath().length());
		String prefix = EMPTY_STRING;
		int index = -1;
		// Each slash after the first adds one "../". For example, an alias of "/a/b/style.css" has
		// 3 slashes and gives "../../web/", so rewritten url() references resolve from the context
		// root's web folder.
		int slashCount = 0;
		while ((index = alias.indexOf('/', index + 1)) != -1) {
			slashCount++;
		}
		for (int i = 0; i < (slashCount - 1); i++) {
			prefix += DOT_DOT_SLASH;
		}
		prefix += "web/"; //$NON-NLS-1$

		// Check if the client accepts gzip encoding
		String acceptEncoding = request.getHeader(Constants.ACCEPT_ENCODING);
		boolean compress = false;
		if (null != acceptEncoding) {
			if (acceptEncoding.indexOf(Constants.GZIP) != -1) compress = true;
		}

		int stylesheetIndex = 0;
		String strStylesheetIndex = request.getParameter(INDEX);
		if (strStylesheetIndex != null) {
			try {
				stylesheetIndex = Integer.valueOf(strStylesheetIndex).intValue();
			} catch (NumberFormatException e) {
				logger.error(new StringBuilder("Invalid stylesheet index specified in URL [").append(strStylesheetIndex).append(']').toString(), e); //$NON-NLS-1$
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new StringBuilder("Invalid stylesheet index specified in URL [").append(strStylesheetIndex).append(']').toString()); //$NON-NLS-1$ 
				return;
			}
		}

		StringBuffer value = new StringBuffer();
		synchronized(lock) {
			String debug = request.getParameter(DEBUG);
			// With debug=true, all CSS is reread from the bundles on every request while the lock
			// is held.
			if (debug != null && debug.equalsIgnoreCase(String.valueOf(true))) {
				loadCss();
			}
			try {
				// A missing or negative index throws here and is answered with a 404.
				StringBuffer cssBuffer = (StringBuffer) cssBufferList.get(stylesheetIndex);
				value.append(processURLRefs(cssBuffer, prefix));
			} catch (Exception e) { // Catch IndexOutOfBoundsException or NullPointerException if list contains null values
				logger.error(new StringBuilder("Unable to locate a stylesheet for the provided index [").append(stylesheetIndex).append(']').toString()); //$NON-NLS-1$
				response.sendError(HttpServletResponse.SC_NOT_FOUND, new StringBuilder("Unable to locate a stylesheet for the provided index [").append(stylesheetIndex).append(']').toString()); //$NON-NLS-1$ 
				return;
			}
		}

		// Headers must be set before the first byte of the body is written, and only once the
		// stylesheet is found, so that an error is sent neither compressed nor cached.
		response.setContentType(TEXT_CSS_MIMETYPE);
		if (compress) response.setHeader(Constants.CONTENT_ENCODING, Constants.GZIP);

		// Expiration headers
		Calendar rightNow = Calendar.getInstance(); 
		// One year ahead matches max-age 31536000 seconds, which is 365 × 86400.
		rightNow.add(Calendar.YEAR, 1);
		response.setDateHeader(Constants.EXPIRES, rightNow.getTimeInMillis());
		response.setHeader(Constants.CACHE_CONTROL, PUBLIC_MAX_AGE_31536000);

		OutputStream responseStream = response.getOutputStream();
		OutputStream os = null;
		GZIPOutputStream gzos = null;
		if (compress) {
			gzos = new GZIPOutputStream(responseStream);
			os = gzos;
		} else {
			os = responseStream;
		}

		// This write happens outside the lock because value is a private copy built while the lock
		// was held.
		os.write(value.toString().getBytes(UTF_8));

		if (gzos != null) {
			// finish writes the gzip trailer without closing the container's response stream.
			gzos.finish();
		}
	}

	private void loadCss() {
		// This rebuilds every buffer from scratch, so callers must hold the lock while readers may
		// be active.
		cssBufferList.clear();

		// TODO eliminate hard-coded reference to dojo bundle
		Bundle bundle = JavaScriptUtils.getBundle(Constants.DOJO_NAMESPACE, bundleContext);

		int currentIndex = 0;
		int currentRuleCount = 0;
		int totalRuleCount = 0;
		for (int i = 0; i < modules.length; i++) {
			bundle = JavaScriptUtils.getBundle(modules[i].namespace, bundleContext);
			// A bundle that has gone before the registry reports its removal adds nothing.
			if (bundle == null) {
				continue;
			}
			URL cssUrl = null;
			// A module with cssUrl contributes that single file. Otherwise every *.css file under
			// base is read, recursively, in the order the bundle returns them.
			if (modules[i].cssUrl != null) {
				cssUrl = bundle.getEntry(modules[i].cssUrl);
				if (cssUrl != null) {
					StringBuffer css = new StringBuffer();
					int ruleCount = readCssFile(cssUrl, css);
					logger.debug(new StringBuilder("Reading css file from [").append(cssUrl).append("] Rule count for css file = ").append(ruleCount).append(" Current Rule Count = ").append(currentRuleCount).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					// A file is never split: if adding it would bring the current buffer to the
					// limit or past it, it starts the next buffer. For example, with a limit of
					// 4000, a buffer at 3500 and a file of 500 rules gives 4000 >= 4000, so the
					// file opens a new buffer whose count is 500. A buffer without rules yet takes
					// the file whatever its size.
					if (currentRuleCount > 0 && (currentRuleCount + ruleCount) >= maxCSSRules) { // Max number of rules exceeded. Move to new buffer
						logger.debug(new StringBuilder("Max CSS rules exceeded. Moving to new CSS Buffer [").append(currentRuleCount + ruleCount).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
						currentIndex++;
						currentRuleCount = ruleCount;
					} else {
						currentRuleCount += ruleCount;
					}
					totalRuleCount += ruleCount;

					StringBuffer cssBuffer = null;
					try {
						cssBuffer = (StringBuffer) cssBufferList.get(currentIndex);
					} catch (Exception e) {
						// Bad index. cssBuffer will still be null, creating a new one below
					}
					if (cssBuffer == null) {
						logger.debug(new StringBuilder("CSS Buffer for index [").append(currentIndex).append("] not found. Creating new one").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						cssBuffer = new StringBuffer();
						// currentIndex only ever grows by one, so this insert lands at the end of
						// the list.
						cssBufferList.add(currentIndex, cssBuffer);
					}
					cssBuffer.append(css);
				} else {
					// A missing file is skipped and adds no rules.
					logger.error(new StringBuilder("Unable to locate css file for [").append(modules[i].namespace).append("] [").append(modules[i].cssUrl).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			} else {
				Enumeration entries = bundle.findEntries(modules[i].base, ALL_CSS, true);
				// findEntries returns null when no file matches, and the module then adds nothing.
				if (entries != null) {
					while (entries.hasMoreElements()) {
						cssUrl = (URL) entries.nextElement();
						StringBuffer css = new StringBuffer();
						int ruleCount = readCssFile(cssUrl, css);
						logger.debug(new StringBuilder("Reading css file from [").append(cssUrl).append("] Rule count for css file = ").append(ruleCount).append(" Current Rule Count = ").append(currentRuleCount).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						if (currentRuleCount > 0 && (currentRuleCount + ruleCount) >= maxCSSRules) { // Max number of rules exceeded. Move to new buffer
							logger.debug(new StringBuilder("Max CSS rules exceeded. Moving to new CSS Buffer [").append(currentRuleCount + ruleCount).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
							currentIndex++;
							currentRuleCount = ruleCount;
						} else {
							currentRuleCount += ruleCount;
						}
						totalRuleCount += ruleCount;

						StringBuffer cssBuffer = null;
						try {
							cssBuffer = (StringBuffer) cssBufferList.get(currentIndex);
						} catch (Exception e) {
							// Bad index. cssBuffer will still be null, creating a new one below
						}
						if (cssBuffer == null) {
							logger.debug(new StringBuilder("CSS Buffer for index [").append(currentIndex).append("] not found. Creating new one").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							cssBuffer = new StringBuffer();
							cssBufferList.add(currentIndex, cssBuffer);
						}
						cssBuffer.append(css);
					}
				}
			}
		}
		logger.debug(new StringBuilder("Total CSS rules found = ").append(totalRuleCount).append(" placed in ").append(cssBufferList.size()).append(" CSS buffer(s)").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private int readCssFile(URL cssUrl, StringBuffer css) {
		int ruleCount = 0; // Number of CSS rules
		InputStream inputStream = null;

		try {			
			inputStream = cssUrl.openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, UTF_8));
			String line = EMPTY_STRING;
			boolean inSingleQuotes = false;
			boolean inDoubleQuotes = false;
			boolean inComment = false;
			char prevChar;
			Stack stack = new Stack();
			stack.push(new StringBuffer());

			while ((line = reader.readLine()) != null) {
				for (int i = 0; i < line.length(); i++) {
					switch (line.charAt(i)) {
					case '"':
						if (!inComment) {
							prevChar = i == 0 ? ' ' : line.charAt(i - 1);
							if (prevChar != '\\') { // Check for escaped literal
								if (inDoubleQuotes) {
									inDoubleQuotes = false;
								} else {
									inDoubleQuotes = true;
								}
							}
						}
						break;
					case '\'':
						if (!inComment) {
							prevChar = i == 0 ? ' ' : line.charAt(i - 1);
							if (prevChar != '\\') { // Check for escaped literal
								if (inSingleQuotes) {
									inSingleQuotes = false;
								} else {
									inSingleQuotes = true;
								}
							}
						}
						break;
					case '/':
						prevChar = i == 0 ? ' ' : line.charAt(i - 1);
						if (prevChar == '*') {
							inComment = false;
						}
						break;
					case '*':
						prevChar = i == 0 ? ' ' : line.charAt(i - 1);
						if (prevChar == '/') {
							inComment = true;
						}
						break;
					case '{':
						if (!inDoubleQuotes && !inSingleQuotes && !inComment) {
							// Found a new Css rule
							++ruleCount;
							// The stack holds one selector buffer per open brace level. This
							// buffer holds the text read since the last '{' or '}' at this level,
							// so each comma in it counts one more selector. For example, "a, b {"
							// counts 2 rules.
							StringBuffer currentSelector = (StringBuffer) stack.peek();
							for (int j = 0; j < currentSelector.length(); j++ ) {
								if (currentSelector.charAt(j) == ',') {
									++ruleCount;  // Multiple selectors in same rule
								}
							}
							// This is cleared here so that after the matching '}' pops the child
							// level, the parent collects only the next selector.
							currentSelector.setLength(0); // reset the selector buffer to keep track of next selector
							stack.push(new StringBuffer());
						}
						break;
					case '}':
						if (!inDoubleQuotes && !inSingleQuotes && !inComment) {
							// End of a Css rule. Pop the stack
							stack.pop();
						}
						break;
					default: 
						if (!inDoubleQuotes && !inSingleQuotes && !inComment) {
							StringBuffer currentSelector = (StringBuffer) stack.peek();
							currentSelector.append(line.charAt(i));
						}
					}
				}
				css.append(line);
				// Line endings in the served CSS follow the server platform, not the source file.
				css.append(System.getProperty(LINE_SEPARATOR));
			}
		} catch (IOException e) {
			// The count read so far is returned, and the caller still appends whatever partial
			// text was read into css.
			logger.error(new StringBuilder("IOException while reading module CSS for [").append(cssUrl).append("]").toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) { }
			}
		}
		return ruleCount;
	}

	private String processURLRefs(StringBuffer css, String prefix) {
		StringBuffer processedURLRefs = new StringBuffer();
		Matcher matcher = urlRefPattern.matcher(css);
		while (matcher.find()) {
			String ref = matcher.group();
			// The non-greedy group stops at the first ')', so each match covers one url(...). One
			// leading and one trailing quote are stripped, then the reference is requoted with
			// single quotes. For example, url("img/a.png") becomes url('../../web/img/a.png').
			ref = ref.substring(ref.indexOf("url(") + 4); // the string 'url('  //$NON-NLS-1$
			ref = ref.substring(0, ref.length() -1);

			if (ref.startsWith("'") || ref.startsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
				ref = ref.substring(1);
			}
			if (ref.endsWith("'") || ref.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
				ref = ref.substring(0, ref.length() -1);
			}

			// Use a quoted literal for the replacement value in order
			// to maintain any special regex characters 
			matcher.appendReplacement(processedURLRefs, JavaScriptUtils.quoteReplacement("url('" + prefix + ref + "')")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// The buffer stays empty only when nothing matched. In that case appendTail is skipped and
		// the CSS is returned unchanged.
		if (processedURLRefs.length() > 0) {
			matcher.appendTail(processedURLRefs);
			return processedURLRefs.toString();
		}
		return css.toString();
	}

}
