package app.utils.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.camel.impl.DefaultCamelContext;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.TestSupport;

class SslTest extends TestSupport {

	@TempDir
	static Path dir;

	static Path keyStore;

	static HttpClient httpsClient;

	@BeforeAll
	static void makeKeyStore() throws Exception {
		keyStore = dir.resolve("server.p12");
		final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit")
				.inheritIO().start();
		// Exit code 0 is required before the store is read.
		assertEquals(0, keytool.waitFor());

		// The same store serves as trust store, so the client trusts the self-signed certificate
		// made above.
		final KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			trusted.load(in, "changeit".toCharArray());
		}
		final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		final SSLContext ssl = SSLContext.getInstance("TLS");
		// No key managers are given, so the client presents no certificate.
		ssl.init(null, trust.getTrustManagers(), null);
		httpsClient = HttpClient.newBuilder().sslContext(ssl).build();
	}

	/**
	 * These are the settings the server needs to load the key store; the alias picks the entry
	 * that keytool created.
	 */
	static void requireSsl() {
		set("security.require-ssl", true);
		set("server.ssl.key-store", keyStore);
		set("server.ssl.key-store-password", "changeit");
		set("server.ssl.key-store-type", "PKCS12");
		set("server.ssl.key-store-alias", "server");
	}

	@Test
	void plainJettyServesHttps() throws Exception {
		final int port = usePort();
		requireSsl();
		final Server server = AppJetty.createServer();
		AppJetty.addSSLSupport(server);
		final ServletContextHandler context = new ServletContextHandler();
		AppJetty.addMgmtEndpoints(server, context);
		server.setHandler(context);
		server.start();
		try {
			assertEquals(200, call(httpsClient, "GET", "https://127.0.0.1:" + port + "/mgmt/health").statusCode());
		} finally {
			server.stop();
		}
	}

	@Test
	void cxfEngineServesHttps() throws Exception {
		final int port = usePort();
		requireSsl();
		final Bus bus = BusFactory.newInstance().createBus();
		try {
			final JettyHTTPServerEngine engine = AppJetty.createServer(bus);
			final ServletContextHandler context = new ServletContextHandler();
			AppJetty.addMgmtEndpoints(engine, context);
			AppJetty.startServer(bus, engine, context);
			assertEquals(200, call(httpsClient, "GET", "https://127.0.0.1:" + port + "/mgmt/health").statusCode());

			// A second free port checks that addSSLSupport(bus, port) gives TLS server parameters
			// to the engine the factory keeps for that port.
			final int other = usePort();
			AppJetty.addSSLSupport(bus, other);
			assertNotNull(bus.getExtension(JettyHTTPServerEngineFactory.class).retrieveJettyHTTPServerEngine(other).getTlsServerParameters());
		} finally {
			bus.shutdown(true);
		}
	}

	@Test
	void cxfEngineRefusesUnreadableKeyStore() throws Exception {
		usePort();
		requireSsl();
		set("server.ssl.key-store", dir.resolve("missing.p12"));
		final Bus bus = BusFactory.newInstance().createBus();
		try {
			// The missing file shows up already at engine creation, as a RuntimeException wrapping
			// NoSuchFileException.
			assertInstanceOf(NoSuchFileException.class, assertThrows(RuntimeException.class, () -> AppJetty.createServer(bus)).getCause());
		} finally {
			bus.shutdown(true);
		}
	}

	@Test
	void sslContextForCamelComponents() throws Exception {
		// Without security.require-ssl there is no SSL context.
		assertNull(AppJetty.buildSSLContext());
		requireSsl();
		// Camel reads the keystore as a resource: a plain path would be looked up on the class path
		set("server.ssl.key-store", "file:" + keyStore);
		try (DefaultCamelContext camel = new DefaultCamelContext()) {
			assertNotNull(AppJetty.buildSSLContext().createSSLContext(camel));
		}
	}
}
