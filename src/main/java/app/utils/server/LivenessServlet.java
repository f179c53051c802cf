/*
 * Answers GET with {"status":"UP"} and 200, or with {"status":"DOWN"} and 503, as isUp decides.
 * Subclasses override isUp to apply other checks.
 */
package app.utils.server;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;

/**
 * Liveness: UP unless the given Camel context has been stopped.
 */
public class LivenessServlet extends AppServlet {

	public LivenessServlet(CamelContext context) {
		super(context);
	}

	protected boolean isUp() {
		// Without a Camel context the service counts as alive.
		return null == getCamelContext() || !getCamelContext().isStopped();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		final boolean up = isUp();
		writeJson(response, up ? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE,
				Map.of("status", up ? "UP" : "DOWN"));
	}
}
