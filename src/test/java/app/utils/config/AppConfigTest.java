/*
 * Checks how AppConfig layers settings and how ServerConfig derives addresses, paths and the list
 * of exposed management endpoints from them. Each test starts from the default test configuration
 * that TestSupport restores.
 */
package app.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.TestSupport;

class AppConfigTest extends TestSupport {

	@Test
	void layersSystemAndEnvironmentOverFilesAndLaterFilesOverEarlier(@TempDir Path dir) throws IOException {
		// the default location is found on the class path
		assertEquals("app-utils-test", AppConfig.getString("info.app.name"));

		// PATH in the file is shadowed by the environment variable, and "empty=" gives an empty
		// value for the getNonEmptyString check.
		AppConfig.setConfigFileLocation(write(dir, "first.properties", "info.app.name=first\nserver.port=9001\nempty=\nPATH=file\n"));
		AppConfig.addConfigFileLocation(write(dir, "second.properties", "info.app.name=second\n"));
		AppConfig.reload();

		// The second file was added after the first, so its value wins.
		assertEquals("second", AppConfig.getString("info.app.name"));
		assertEquals(9001, AppConfig.getInt("server.port", 1));
		assertEquals(System.getenv("PATH"), AppConfig.getString("PATH"));
		assertEquals("default", AppConfig.getNonEmptyString("empty", "default"));
		// A value that is not a number or boolean falls back to the given default instead of
		// failing: "second" gives 7 and false.
		assertEquals(7, AppConfig.getInt("info.app.name", 7));
		assertFalse(AppConfig.getBoolean("info.app.name", false));

		set("info.app.name", "system");
		assertEquals("system", AppConfig.getString("info.app.name"));
	}

	@Test
	void serverSettingsComeFromConfiguration() throws Exception {
		assertEquals("http://127.0.0.1:8065", ServerConfig.getAddress());

		set("security.require-ssl", true);
		set("server.protocol", "http");
		set("server.host", "localhost");
		set("server.port", 9443);
		set("server.servlet.context-path", "/api/");
		set("server.management.base-path", "/admin/");

		// require-ssl overrides the http protocol; the scheme, host and port of the given URL are
		// replaced, while the path and query are kept.
		assertEquals("https://localhost:9443/api/x?y=1", ServerConfig.getAddress("http://other:1/api/x?y=1"));
		// The trailing slash of "/api/" is dropped.
		assertEquals("/api", ServerConfig.getServletContextPath());
		assertEquals("https://localhost:9443/admin/", ServerConfig.getMgmtEndpointsPrefix());
	}

	@Test
	void exposesTheManagementEndpointsConfigured() {
		assertEquals(List.of("health"), ServerConfig.getMgmtEndpointsToAdd());
		set("management.endpoints.web.exposure.include", " ");
		// A blank list exposes nothing. Names are trimmed and lower-cased, their order is not
		// asserted, and "*" anywhere means all.
		assertEquals(List.of(), ServerConfig.getMgmtEndpointsToAdd());
		set("management.endpoints.web.exposure.include", "Info, jolokia");
		assertEquals(Set.of("info", "jolokia"), Set.copyOf(ServerConfig.getMgmtEndpointsToAdd()));
		set("management.endpoints.web.exposure.include", "info,*");
		assertEquals(ServerConfig.MGMT_ALL_ENDPOINTS, ServerConfig.getMgmtEndpointsToAdd());
	}
}
