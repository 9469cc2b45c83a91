/*
 * Runs the assembled OSGi runtime inside the test JVM and gives tests ways to drive it. They can
 * start and stop the framework, install bundles built in memory from name and text pairs, and call
 * the IJavaScriptService by reflection. They can also send HTTP requests, with await helpers that
 * poll until the server's answer changes. The configuration area and port are picked on the first
 * start and kept, and every bundle and service lookup goes through the BundleContext returned by
 * startup.
 */
package net.galbenia.ajax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.rules.ExternalResource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The runtime that the build assembles under target/runtime, started in-process on a free port with
 * a configuration area of its own, and asked over HTTP. As a class rule it runs for the test class.
 */
public class OsgiRuntime extends ExternalResource {
	/**
	 * The system property runtime.dir overrides the location; the path is made absolute because it
	 * becomes the install area and syspath.
	 */
	static final File RUNTIME = new File(System.getProperty("runtime.dir", "target/runtime")).getAbsoluteFile();

	public File configuration;
	public int port;
	public BundleContext context;
	/** The errors that the bundles logged (commons-logging writes to java.util.logging) while starting. */
	public List<String> startErrors = new ArrayList<>();

	protected void before() throws Exception {
		start();
	}

	protected void after() {
		try {
			stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the framework; a second start reuses the configuration area and the port. */
	public OsgiRuntime start() throws Exception {
		// Only the first start creates the configuration area, seeded with the runtime's
		// config.ini, and picks a port by binding a socket to port 0 and closing it again.
		if (configuration == null) {
			configuration = Files.createTempDirectory("configuration").toFile();
			Files.copy(new File(RUNTIME, "configuration/config.ini").toPath(), new File(configuration, "config.ini").toPath());
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
		}
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.syspath", RUNTIME.getPath());
		properties.put("osgi.install.area", RUNTIME.toURI().toString());
		properties.put("org.osgi.service.http.port", String.valueOf(port));
		EclipseStarter.setInitialProperties(properties);
		// Records WARNING and above from the root logger while the framework starts; removing the
		// handler in the finally block keeps later log output out of startErrors.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
					startErrors.add(record.getLoggerName() + ": " + record.getMessage() + " " + record.getThrown());
				}
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger("").addHandler(handler);
		try {
			context = EclipseStarter.startup(new String[] {"-configuration", configuration.getPath()}, null);
		} finally {
			Logger.getLogger("").removeHandler(handler);
		}
		return this;
	}

	public void stop() throws Exception {
		EclipseStarter.shutdown();
	}

	/**
	 * Linear search over the installed bundles; returns null when none has the symbolic name.
	 */
	public Bundle bundle(String symbolicName) {
		for (Bundle bundle : context.getBundles()) {
			if (bundle.getSymbolicName().equals(symbolicName)) {
				return bundle;
			}
		}
		return null;
	}

	public File dataFile(String name) {
		return bundle("net.galbenia.ajax").getBundleContext().getDataFile(name);
	}

	/** Calls a method of the IJavaScriptService service, which lives in the bundle's class space. */
	public Object callService(String name, Object... args) throws Exception {
		// Takes the first registered reference and calls the first public method whose name and
		// argument count match, so overloads with the same count are not told apart.
		Object service = context.getService(context.getAllServiceReferences("net.galbenia.ajax.javascript.IJavaScriptService", null)[0]);
		for (Method method : service.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				return method.invoke(service, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Installs and starts a bundle made of the given entries and manifest headers. */
	public Bundle install(String symbolicName, String[] entries, String... headers) throws Exception {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", symbolicName + ";singleton:=true");
		attributes.putValue("Bundle-Version", "1.0.0");
		// Headers alternate name and value, and entries alternate path and content, for example
		// {"js/A.js", "dojo.provide(...)"}.
		for (int i = 0; i < headers.length; i += 2) {
			attributes.putValue(headers[i], headers[i + 1]);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
			for (int i = 0; i < entries.length; i += 2) {
				String[] folders = entries[i].split("/");
				String folder = "";
				for (int j = 0; j < folders.length - 1; j++) {
					folder += folders[j] + "/";
					try {
						jar.putNextEntry(new ZipEntry(folder));
					} catch (java.util.zip.ZipException duplicate) {
						// the folder is there already
					}
				}
				jar.putNextEntry(new ZipEntry(entries[i]));
				jar.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// The location "test:" plus the name only labels the bundle, whose content comes from the
		// stream; the bundle is started before it is returned.
		Bundle bundle = context.installBundle("test:" + symbolicName, new ByteArrayInputStream(bytes.toByteArray()));
		bundle.start();
		return bundle;
	}

	public Response get(String path, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		Response response = new Response();
		response.status = connection.getResponseCode();
		response.connection = connection;
		// Bodies of responses with status 400 and above come from the error stream. A gzip
		// Content-Encoding is unpacked before the bytes are decoded as UTF-8, and with no stream
		// the empty defaults of Response stay.
		InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (in != null) {
			if ("gzip".equals(connection.getHeaderField("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			response.bytes = body.toByteArray();
			response.body = new String(response.bytes, StandardCharsets.UTF_8);
		}
		return response;
	}

	/** Asks until the answer contains the text, or gives up after ten seconds. */
	public Response await(String path, String text, boolean present) throws Exception {
		Response response = null;
		// Polls up to 100 times, 100 ms apart; with present false it waits for the text to go. The
		// last response is returned even if it never matched, so the caller's assertion reports
		// it.
		for (int i = 0; i < 100; i++) {
			response = get(path);
			if (response.status == 200 && response.body.contains(text) == present) {
				break;
			}
			Thread.sleep(100);
		}
		return response;
	}

	/** Asks until the answer has the status, or gives up after ten seconds. */
	public int awaitStatus(String path, int status) throws Exception {
		int answer = 0;
		// Returns the last status seen, which differs from the expected status only when all 100
		// tries failed.
		for (int i = 0; i < 100 && (answer = get(path).status) != status; i++) {
			Thread.sleep(100);
		}
		return answer;
	}

	public static class Response {
		public int status;
		public String body = "";
		public byte[] bytes = new byte[0];
		public HttpURLConnection connection;

		public String header(String name) {
			return connection.getHeaderField(name);
		}
	}
}
