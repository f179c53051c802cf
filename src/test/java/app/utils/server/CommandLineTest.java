/*
 * Checks that parseCmdLineAndPrintBanner applies every command-line option to AppConfig and prints
 * a class-path banner each time it is asked.
 */
package app.utils.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.TestSupport;
import app.utils.config.AppConfig;

class CommandLineTest extends TestSupport {

	@Test
	void appliesEveryOptionGiven(@TempDir Path dir) throws IOException {
		final String main = write(dir, "main.properties", "info.app.name=main\nserver.port=9100\n");
		final String legacy = write(dir, "legacy.properties", "info.app.name=legacy\n");
		final String extra = write(dir, "extra.properties", "info.app.name=extra\n");

		// Three files are layered in this order: the main location, then the legacy spring option,
		// then the newer additional one. --context_param may repeat, one key=value each.
		AppJetty.parseCmdLineAndPrintBanner(new String[] { "--config_location", main,
				"--spring.config.additional-location", legacy, "--config_additional_location", extra,
				"--context_param", "a=1", "--context_param", "b=2", "--context", "ctx" });

		// extra.properties, given last, wins for info.app.name, while server.port comes only from
		// main.properties.
		assertEquals("extra", AppConfig.getString("info.app.name"));
		assertEquals(9100, AppConfig.getInt("server.port", 1));
		assertEquals("1", AppConfig.getContextParamsOverride().get("a"));
		assertEquals("2", AppConfig.getContextParamsOverride().get("b"));
		assertEquals("ctx", AppConfig.getString("context"));
		// --help is expected to end in a RuntimeException.
		assertThrows(RuntimeException.class, () -> AppJetty.parseCmdLineAndPrintBanner(new String[] { "--help" }));
	}

	@Test
	void printsClasspathBannerAtEachCallAndSkipsMissingOne() {
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			AppJetty.parseCmdLineAndPrintBanner(new String[] { "--banner", "classpath:/config/banner.txt" });
			AppJetty.parseCmdLineAndPrintBanner(new String[] { "--banner", "classpath:/config/banner.txt" });
			AppJetty.parseCmdLineAndPrintBanner(new String[] { "--banner", "classpath:/config/missing.txt" });
		} finally {
			System.setOut(out);
		}
		// Splitting with limit -1 keeps trailing empty parts, so the piece count minus one is the
		// number of banner occurrences. That is two for the existing file and none for the missing
		// one.
		assertEquals(2, printed.toString().split("app-utils test banner", -1).length - 1);
	}
}
