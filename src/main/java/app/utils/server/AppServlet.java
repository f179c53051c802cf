/*
 * Gives the management servlets a Camel context, which is null when none is given. It also gives
 * them a helper that writes a map as a UTF-8 JSON body with a chosen status.
 */
package app.utils.server;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;
import org.json.simple.JSONObject;

/**
 * Base of the management servlets: holds the Camel context, which may be null.
 */
public abstract class AppServlet extends HttpServlet {

	private final transient CamelContext camelContext;

	public AppServlet(CamelContext camelContext) {
		this.camelContext = camelContext;
	}

	public AppServlet() {
		this(null);
	}

	public CamelContext getCamelContext() {
		return camelContext;
	}

	protected void writeJson(HttpServletResponse response, int status, Map<String, Object> body) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		// Content type and encoding are set before getWriter is called, so the writer uses UTF-8.
		response.getWriter().write(JSONObject.toJSONString(body));
	}
}
