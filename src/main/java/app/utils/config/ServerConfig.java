/*
 * Derives the server's scheme, host, port, context paths and exposed management endpoints from
 * AppConfig keys, falling back to fixed defaults, and assembles them into base addresses and URIs.
 */
package app.utils.config;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.client.utils.URIBuilder;

public class ServerConfig {

	public static final String DEFAULT_PROTOCOL = "http";
	public static final String DEFAULT_HOST = "127.0.0.1";
	public static final int DEFAULT_PORT = 8065;
	public static final String DEFAULT_SERVLET_CONTEXT_PATH = "/services";

	public static final String MGMT_JOLOKIA_ENDPOINT = "jolokia";
	public static final String MGMT_PROMETHEUS_ENDPOINT = "prometheus";
	public static final String MGMT_HEALTH_ENDPOINT = "health";
	public static final String MGMT_CAMEL_HEALTH_ENDPOINT = "ready";
	public static final String MGMT_INFO_ENDPOINT = "info";
	public static final String MGMT_SHUTDOWN_ENDPOINT = "shutdown";

	/**
	 * Returned when the include list contains a wildcard; the Camel readiness name is not among
	 * these five.
	 */
	public static final List<String> MGMT_ALL_ENDPOINTS = List.of(
			ServerConfig.MGMT_JOLOKIA_ENDPOINT,
			ServerConfig.MGMT_PROMETHEUS_ENDPOINT,
			ServerConfig.MGMT_HEALTH_ENDPOINT,
			ServerConfig.MGMT_INFO_ENDPOINT,
			ServerConfig.MGMT_SHUTDOWN_ENDPOINT
	);

	public static final String DEFAULT_MGMT_BASE_PATH = "/mgmt";

	public static String getProtocol() {
		// When SSL is required the scheme is https regardless of server.protocol.
		final boolean isSSLRequired = AppConfig.getBoolean("security.require-ssl", false);
		return isSSLRequired ? "https" : AppConfig.getNonEmptyString("server.protocol", DEFAULT_PROTOCOL);
	}

	public static String getHost() {
		return AppConfig.getNonEmptyString("server.host", DEFAULT_HOST);
	}

	public static int getPort() {
		int result = AppConfig.getInt("server.port", -1);
		// A missing, unparsable or negative port falls back to 8065, while a port of 0 is kept.
		return result <= -1 ? ServerConfig.DEFAULT_PORT : result;
	}

	public static String getAddress() {
		return String.format("%s://%s:%s", getProtocol(), getHost(), getPort());
	}

	public static String getAddress(String endpointFromContextFile) throws URISyntaxException {
		return getURI(endpointFromContextFile).toString();
	}

	public static URI getURI(String endpointFromContextFile) throws URISyntaxException {
		URIBuilder uriBuilder = new URIBuilder(endpointFromContextFile); //scheme, host and port always come from the server config
		uriBuilder.setScheme(getProtocol());
		uriBuilder.setHost(ServerConfig.getHost());
		uriBuilder.setPort(ServerConfig.getPort());
		return uriBuilder.build();
	}

	public static String getServletContextPath() {
		String result = AppConfig.getNonEmptyString("server.servlet.context-path", DEFAULT_SERVLET_CONTEXT_PATH);
		// Only one trailing slash is removed: /services/ becomes /services and a bare / becomes
		// the empty string.
		return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
	}

	public static String getMgmtContextPath() {
		String result = AppConfig.getNonEmptyString("server.management.base-path", DEFAULT_MGMT_BASE_PATH);
		return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
	}

	public static String getMgmtEndpointsPrefix() {
		return String.format("%s%s/", getAddress(), getMgmtContextPath());
	}

	/**
	 * An absent key exposes only health, a value that is blank after removing whitespace exposes
	 * none, and a * anywhere exposes all. Otherwise names are lowercased and deduplicated, so "
	 * Health, INFO,health" gives health and info in no fixed order.
	 */
	public static List<String> getMgmtEndpointsToAdd() {
		String stringValue = AppConfig.getString("management.endpoints.web.exposure.include", null);

		if (null == stringValue) {
			return List.of(MGMT_HEALTH_ENDPOINT); //default
		}

		stringValue = stringValue.replaceAll("\\s+","");
		if ("".equals(stringValue)) {
			return List.of(); //none
		}

		Set<String> endpointsToAdd = new HashSet<>();
		for (String endpoint : stringValue.split(AppConfig.LIST_DELIMITER)) {
			if ("*".equals(endpoint)) {
				return MGMT_ALL_ENDPOINTS;
			}
			endpointsToAdd.add(endpoint.toLowerCase());
		}
		return List.copyOf(endpointsToAdd);
	}
}
