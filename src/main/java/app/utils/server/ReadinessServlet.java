package app.utils.server;

import org.apache.camel.CamelContext;

/**
 * Camel readiness: UP when there is no Camel context or it is started.
 */
public class ReadinessServlet extends LivenessServlet {

	public ReadinessServlet(CamelContext context) {
		super(context);
	}

	@Override
	protected boolean isUp() {
		// Stricter than liveness: a context that is not yet started is not ready.
		return null == getCamelContext() || getCamelContext().isStarted();
	}
}
