/*
 * Runs one scenario against both bearer-token filters. A Jetty server on loopback serves the Hello
 * resource under /services with the filter in front of it. A sign-in stub issues and validates
 * tokens and publishes its key set. A token from the stub must pass, while a missing header, a JWT
 * signed with a freshly generated key and a non-JWT string must each get 401. The stub starts once
 * for the class on a port the OS picks.
 */
package app.utils.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.function.BiConsumer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import app.example.Example;
import app.stubs.SignInStub;
import app.utils.TestSupport;
import app.utils.server.AppJetty;

class AccessTokenFiltersTest extends TestSupport {

	static HttpServer signIn;

	static String signInUrl;

	@BeforeAll
	static void startSignIn() throws Exception {
		// These credentials match the form sent to /token below to obtain the good token.
		signIn = SignInStub.start(0, "alice:secret");
		signInUrl = "http://127.0.0.1:" + signIn.getAddress().getPort();
	}

	@AfterAll
	static void stopSignIn() {
		signIn.stop(0);
	}

	void assertOnlyGoodTokensPass(BiConsumer<ServletContextHandler, String> addFilter) throws Exception {
		final int port = usePort();
		final Server server = loopbackServer();
		final ServletContextHandler context = new ServletContextHandler();
		AppJetty.addCxfJaxRSServlet(context, Example.Hello.class.getName());
		// The filter is mapped over the resource path; each test sets the setting the filter reads
		// before this call.
		addFilter.accept(context, "/services/*");
		server.setHandler(context);
		server.start();
		try {
			final String hello = "http://127.0.0.1:" + port + "/services/hello";
			final HttpResponse<String> token = CLIENT.send(HttpRequest.newBuilder(URI.create(signInUrl + "/token"))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("username=alice&password=secret")).build(),
					HttpResponse.BodyHandlers.ofString());
			final String good = (String) JSONObjectUtils.parse(token.body()).get("access_token");
			// The forged token carries key id "stub" and is unexpired, so its refusal rests on the
			// signature alone. That signature comes from a new 2048-bit RSA key the stub never
			// saw.
			final SignedJWT forged = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("stub").build(),
					new JWTClaimsSet.Builder().subject("alice").expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
			forged.sign(new RSASSASigner(new RSAKeyGenerator(2048).generate()));

			assertEquals("hello", get(hello, "Authorization", "Bearer " + good).body());
			final HttpResponse<String> missing = get(hello);
			assertEquals(401, missing.statusCode());
			// With no Authorization header at all, the filter still sends the Bearer challenge.
			assertEquals("Bearer", missing.headers().firstValue("WWW-Authenticate").orElse(null));
			assertEquals(401, get(hello, "Authorization", "Bearer " + forged.serialize()).statusCode());
			assertEquals(401, get(hello, "Authorization", "Bearer not-a-token").statusCode());
		} finally {
			server.stop();
		}
	}

	@Test
	void legacyOidcFilterAsksTheValidationEndpoint() throws Exception {
		set("validation.endpoint", signInUrl + "/validate");
		assertOnlyGoodTokensPass(AppJetty::addLegacyOIDCViaFilter);
	}

	@Test
	void jwtFilterVerifiesAgainstTheKeySet() throws Exception {
		set("security.oauth2.resource.jwk.key-set-uri", signInUrl + "/jwks");
		assertOnlyGoodTokensPass(AppJetty::addJWTAuthorizationViaFilter);
	}
}
