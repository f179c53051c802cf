/*
 * Gives each JUnit test a clean configuration. System properties are cloned before each test and
 * restored after it, and AppConfig is pointed back at its default file and reloaded. Tests change
 * settings with set, which reloads at once, and take a free loopback port with usePort. They send
 * requests through call or get over one shared HTTP client.
 */
package app.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import app.utils.config.AppConfig;
import app.utils.server.AppJetty;

/** Keeps each test's settings (system properties) apart, and calls servers on 127.0.0.1. */
public abstract class TestSupport {

	protected static final HttpClient CLIENT = HttpClient.newHttpClient();

	private Properties saved;

	@BeforeEach
	void saveSettings() {
		// A clone is needed because setProperty changes the live object; keeping a reference to
		// that object would keep the test's changes.
		saved = (Properties) System.getProperties().clone();
	}

	@AfterEach
	void restoreSettings() {
		System.setProperties(saved);
		// Tests may point AppConfig at temporary files, so the default location is put back before
		// reloading.
		AppConfig.setConfigFileLocation("config/application.properties");
		AppConfig.reload();
	}

	protected static void set(String key, Object value) {
		System.setProperty(key, String.valueOf(value));
		AppConfig.reload();
	}

	protected static String write(Path dir, String name, String content) throws IOException {
		return Files.writeString(dir.resolve(name), content).toString();
	}

	/** Sets server.port to a free port on 127.0.0.1 and returns it. */
	protected static int usePort() throws IOException {
		// Port 0 lets the OS choose a free port; the socket closes on return so the server can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			set("server.port", socket.getLocalPort());
			return socket.getLocalPort();
		}
	}

	/** createServer() listens on every interface: tests keep it on 127.0.0.1. */
	protected static Server loopbackServer() {
		final Server server = AppJetty.createServer();
		((ServerConnector) server.getConnectors()[0]).setHost("127.0.0.1");
		return server;
	}

	protected static HttpResponse<String> call(HttpClient client, String method, String url, String... headers)
			throws IOException, InterruptedException {
		final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody());
		if (headers.length > 0) {
			// Builder.headers refuses an empty array, hence this check; arguments come as name,
			// value pairs.
			request.headers(headers);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	protected static HttpResponse<String> get(String url, String... headers) throws IOException, InterruptedException {
		return call(CLIENT, "GET", url, headers);
	}
}
