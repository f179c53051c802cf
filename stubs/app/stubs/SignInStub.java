/*
 * Stand-in for the identity provider (a sign-in service), for tests and local tries only; it is
 * not the real service. It listens on 127.0.0.1 and signs with an RSA key pair made at start:
 *   POST /token     form fields username, password: {"access_token": RS256 JWT with sub and exp}, or 401
 *   GET  /validate  Authorization: Bearer <token>: 200 when signed by this key and not expired, else 401
 *   GET  /jwks      the public JWK set
 * Start: java app.stubs.SignInStub PORT NAME:PASSWORD [NAME:PASSWORD ...]
 */
package app.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the sign-in service: start turns each NAME:PASSWORD argument into an in-memory
 * password map, generates one key, and registers three handlers that share that key and its
 * verifier, so a token passes /validate only on the server run that issued it. The /token handler
 * reads its URL-encoded body through readForm, and each handler sends its JSON reply through
 * answer, which sets the exact body length before writing and closing the body.
 */
public final class SignInStub {

	private static final long TOKEN_LIFETIME_MILLIS = 3_600_000L;

	private SignInStub() {
	}

	/** Starts the stand-in; port 0 takes a free port. Stop it with stop(0). */
	public static HttpServer start(int port, String... users) throws IOException, JOSEException {
		final Map<String, String> passwords = new HashMap<>();
		for (String user : users) {
			final String[] nameAndPassword = user.split(":", 2);
			passwords.put(nameAndPassword[0], nameAndPassword[1]);
		}
		final RSAKey key = new RSAKeyGenerator(2048).keyID("stub").generate();
		final RSASSAVerifier verifier = new RSASSAVerifier(key.toRSAPublicKey());

		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/token", exchange -> {
			final Map<String, String> form = readForm(exchange);
			final String name = form.get("username");
			if (!"POST".equals(exchange.getRequestMethod()) || name == null
					|| !passwords.containsKey(name) || !passwords.get(name).equals(form.get("password"))) {
				answer(exchange, 401, "{\"error\":\"invalid_grant\"}");
				return;
			}
			final JWTClaimsSet claims = new JWTClaimsSet.Builder().subject(name)
					.expirationTime(new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS)).build();
			final SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
			try {
				jwt.sign(new RSASSASigner(key));
			} catch (JOSEException e) {
				throw new IOException(e);
			}
			answer(exchange, 200, JSONObjectUtils.toJSONString(Map.of("access_token", jwt.serialize(), "token_type", "Bearer")));
		});
		server.createContext("/validate", exchange -> {
			final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			boolean valid = false;
			if (authorization != null && authorization.startsWith("Bearer ")) {
				try {
					final SignedJWT jwt = SignedJWT.parse(authorization.substring(7).trim());
					final Date expiry = jwt.getJWTClaimsSet().getExpirationTime();
					valid = jwt.verify(verifier) && expiry != null && expiry.after(new Date());
				} catch (java.text.ParseException | JOSEException e) {
					valid = false;
				}
			}
			answer(exchange, valid ? 200 : 401, valid ? "{\"active\":true}" : "{\"active\":false}");
		});
		server.createContext("/jwks", exchange -> answer(exchange, 200, new JWKSet(key.toPublicJWK()).toString()));
		server.start();
		return server;
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		final Map<String, String> form = new HashMap<>();
		final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : body.split("&")) {
			final String[] nameAndValue = field.split("=", 2);
			if (nameAndValue.length == 2) {
				form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		final byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		final HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.printf("Sign-in stand-in on http://127.0.0.1:%d (/token, /validate, /jwks)%n", server.getAddress().getPort());
	}
}
