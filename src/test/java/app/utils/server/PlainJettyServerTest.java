/*
 * Runs the plain Jetty server from AppJetty on loopback in two settings. The first serves the
 * Hello JAX-RS resource with cross-origin headers. The second serves every management endpoint
 * behind basic authentication with generated credentials, until a POST to shutdown stops the
 * server.
 */
package app.utils.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

import app.example.Example;
import app.utils.TestSupport;
import app.utils.config.AppConfig;

class PlainJettyServerTest extends TestSupport {

	@Test
	void servesJaxRsResourceWithCrossOriginHeaders() throws Exception {
		final int port = usePort();
		final Server server = loopbackServer();
		final ServletContextHandler context = new ServletContextHandler();
		AppJetty.addCxfJaxRSServlet(context, Example.Hello.class.getName());
		AppJetty.addCrossOriginFilter(context);
		server.setHandler(context);
		server.start();
		try {
			// The Origin header is what makes the cross-origin filter answer.
			final HttpResponse<String> hello = get("http://127.0.0.1:" + port + "/services/hello", "Origin", "http://client.test");
			assertEquals("hello", hello.body());
			assertEquals("http://client.test", hello.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
			// The origin is echoed back, but credentials are not allowed.
			assertTrue(hello.headers().firstValue("Access-Control-Allow-Credentials").isEmpty());
		} finally {
			server.stop();
		}
	}

	@Test
	void managementEndpointsBehindBasicAuthenticationAndShutdown() throws Exception {
		final int port = usePort();
		set("management.endpoints.web.exposure.include", "*");
		// The generated credentials are read back from configuration to build the header.
		AppJetty.generateUserNameAndPassword();
		final String credentials = "Basic " + Base64.getEncoder().encodeToString((AppConfig.getString("security.user.name")
				+ ":" + AppConfig.getString("security.user.password")).getBytes(StandardCharsets.UTF_8));

		final Server server = loopbackServer();
		final ServletContextHandler context = new ServletContextHandler();
		AppJetty.addMgmtEndpoints(server, context);
		AppJetty.addBasicAuthentication(context, "/mgmt/*");
		server.setHandler(context);
		server.start();
		try {
			final String mgmt = "http://127.0.0.1:" + port + "/mgmt/";
			assertEquals(401, get(mgmt + "health").statusCode());
			// A fixed Basic value that does not match the generated credentials must get 401, just
			// as a missing header does.
			assertEquals(401, get(mgmt + "health", "Authorization", "Basic dXNlcjp3cm9uZw==").statusCode());
			assertEquals("{\"status\":\"UP\"}", get(mgmt + "health", "Authorization", credentials).body());
			assertEquals("{\"status\":\"UP\"}", get(mgmt + "ready", "Authorization", credentials).body());
			// Info holds only the info.* settings with the prefix removed, because no Camel
			// context is given.
			assertEquals("{\"app.name\":\"app-utils-test\"}", get(mgmt + "info", "Authorization", credentials).body());
			final String metrics = get(mgmt + "prometheus", "Authorization", credentials).body();
			assertTrue(metrics.contains("jvm_memory_used_bytes") && metrics.contains("java_lang_Memory_HeapMemoryUsage_used"));
			// A current connection count of at least one shows that the Jetty connection metrics
			// see the open client connection.
			assertTrue(metrics.matches("(?s).*jetty_connections_current_connections [1-9].*"), metrics);
			assertTrue(get(mgmt + "jolokia/version", "Authorization", credentials).body().contains("\"agent\""));

			assertEquals(200, call(CLIENT, "POST", mgmt + "shutdown", "Authorization", credentials).statusCode());
			// The stop may finish after the 200 answer, so the test polls for up to five seconds
			// (100 × 50 ms).
			for (int i = 0; i < 100 && !server.isStopped(); i++) {
				Thread.sleep(50);
			}
			assertTrue(server.isStopped());
		} finally {
			// Stopping again also covers the case where an assertion failed before the shutdown.
			server.stop();
		}
	}
}
