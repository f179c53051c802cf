/*
 * Exercises the CXF-managed Jetty engine. Readiness, info and health follow a running Camel
 * context, and a POST to shutdown stops both the engine and Camel. JMX management registers the
 * bus with the platform MBean server. Each test builds its own bus and shuts it down in finally.
 */
package app.utils.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.http.HttpResponse;

import javax.management.ObjectName;

import org.apache.camel.impl.DefaultCamelContext;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.management.counters.CounterRepository;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

import app.utils.TestSupport;

class CxfEngineTest extends TestSupport {

	@Test
	void managementEndpointsFollowCamelStateAndShutdownStopsAll() throws Exception {
		final int port = usePort();
		set("management.endpoints.web.exposure.include", "health,info,shutdown");
		final DefaultCamelContext camel = new DefaultCamelContext();
		camel.setName("demo");
		camel.start();
		final Bus bus = BusFactory.newInstance().createBus();
		final JettyHTTPServerEngine engine = AppJetty.createServer(bus);
		final ServletContextHandler context = new ServletContextHandler();
		AppJetty.addMgmtEndpoints(camel, engine, context);
		AppJetty.startServer(bus, engine, context);
		try {
			final String mgmt = "http://127.0.0.1:" + port + "/mgmt/";
			// Camel was started before the server, so readiness is UP at once.
			assertEquals("{\"status\":\"UP\"}", get(mgmt + "ready").body());
			final String info = get(mgmt + "info").body();
			assertTrue(info.contains("\"name\":\"demo\"") && info.contains("\"status\":\"Started\""), info);

			camel.stop();
			final HttpResponse<String> ready = get(mgmt + "ready");
			assertEquals(503, ready.statusCode());
			assertEquals("{\"status\":\"DOWN\"}", ready.body());
			assertEquals(503, get(mgmt + "health").statusCode());

			assertEquals(200, call(CLIENT, "POST", mgmt + "shutdown").statusCode());
			// The stop may finish after the 200 answer, so the test polls up to 100 times at 50
			// ms, five seconds in all, for getServer() to turn null.
			for (int i = 0; i < 100 && engine.getServer() != null; i++) {
				Thread.sleep(50);
			}
			assertEquals(null, engine.getServer());
			assertTrue(camel.isStopped());
		} finally {
			// Shutting the bus down in finally releases it even when an assertion fails.
			bus.shutdown(true);
		}
	}

	@Test
	void jmxManagementRegistersTheBus() throws Exception {
		final Bus bus = BusFactory.newInstance().createBus();
		try {
			AppJetty.addJmxManagement(bus);
			assertNotNull(bus.getExtension(CounterRepository.class));
			// Any MBean of type Bus in the org.apache.cxf domain is enough; its full name is not
			// checked.
			assertFalse(ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("org.apache.cxf:type=Bus,*"), null).isEmpty());
		} finally {
			bus.shutdown(true);
		}
	}
}
