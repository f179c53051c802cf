/*
 * Stops the running server when it receives a POST, either a Camel and CXF Jetty setup or a plain
 * Jetty server, depending on which constructor built it. The stop runs on a background thread
 * after a short delay, while the request thread answers 200 at once.
 */
package app.utils.server;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownServlet extends AppServlet {

	private final Server server;
	private final JettyHTTPServerEngine serverEngine;

	private static Logger LOG = LoggerFactory.getLogger(ShutdownServlet.class);

	/**
	 * Only one of server and serverEngine is ever set, which decides the branch doPost takes.
	 */
	public ShutdownServlet(CamelContext context, JettyHTTPServerEngine serverEngine) {
		super(context);
		this.serverEngine = serverEngine;
		this.server = null;
	}

	public ShutdownServlet(Server server) {
		this.server = server;
		this.serverEngine = null;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ExecutorService service = Executors.newSingleThreadExecutor();

		if (null != this.serverEngine) {
			// Order matters: Camel routes stop first, then the engine's Jetty server is stopped
			// and detached before the engine shuts down. The default CXF bus is shut down last,
			// and only if one already exists, since getDefaultBus(false) does not create one.
			service.submit(() -> {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					LOG.error("Interrupted");
					Thread.interrupted();
				}
				if (null != this.getCamelContext()) {
					LOG.info("Shutting down Camel routes, bye...");
					this.getCamelContext().shutdown();
				}
				LOG.info("Shutting down management endpoints, bye...");
				try {
					if (this.serverEngine.getServer() != null) {
						this.serverEngine.getServer().stop();
						this.serverEngine.setServer(null);
					}
				} catch (Exception e) {
					LOG.error("Exception during shutdown", e);
				}
				this.serverEngine.shutdown();
				Bus cxfBus = BusFactory.getDefaultBus(false);
				if (null != cxfBus) {
					LOG.info("Shutting down remaining cxf endpoints, bye...");
					cxfBus.shutdown(true);
				}
			});
		}
		
		if (this.server != null) {
			service.submit(() -> {
				try {
					// as for the CXF engine, let the answer reach the caller before stopping
					Thread.sleep(500);
					LOG.info("Shutting down Jetty server, bye...");
					this.server.stop();
				} catch (Exception e) {
					LOG.error("Exception during shutdown", e);
				}
			});
		}
		// Lets the queued task finish and then ends the worker thread, without waiting for it.
		service.shutdown();
		response.setStatus(HttpServletResponse.SC_OK);
	}

}
