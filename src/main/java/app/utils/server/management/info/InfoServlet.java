/*
 * Builds the info endpoint's JSON. Each setting whose key starts with "info." appears under its
 * key minus that prefix, in the order the configuration lists the keys. A "camel" object with
 * name, version, status and uptime follows when a Camel context was given.
 */
package app.utils.server.management.info;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;

import app.utils.config.AppConfig;
import app.utils.server.AppServlet;

/**
 * Info: the settings under "info." (prefix removed) and, when given, the Camel context's state.
 */
public class InfoServlet extends AppServlet {

	private static final String PREFIX = "info.";

	public InfoServlet(CamelContext context) {
		super(context);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		final Map<String, Object> info = new LinkedHashMap<>();
		for (Iterator<String> keys = AppConfig.getCfg().getKeys("info"); keys.hasNext();) {
			final String key = keys.next();
			// Keeps only keys with the dotted prefix; for example "info.app.name" is put as
			// "app.name".
			if (key.startsWith(PREFIX)) {
				info.put(key.substring(PREFIX.length()), AppConfig.getString(key));
			}
		}

		final CamelContext camelContext = getCamelContext();
		if (null != camelContext) {
			final Map<String, Object> camel = new LinkedHashMap<>();
			camel.put("name", camelContext.getName());
			camel.put("version", camelContext.getVersion());
			// The enum name, such as "Started", is what the engine test looks for.
			camel.put("status", camelContext.getStatus().name());
			camel.put("uptime", camelContext.getUptime());
			info.put("camel", camel);
		}
		writeJson(response, HttpServletResponse.SC_OK, info);
	}
}
