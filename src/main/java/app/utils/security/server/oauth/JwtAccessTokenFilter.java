/*
 * Accepts a bearer token only when the Nimbus JWT processor can parse it and verify its signature
 * with a key from the remote JWK set, and its default claims check passes. The key-set URI is read
 * from configuration once, when the filter is built. The processor is set up in the constructor
 * and then shared by every isValid call.
 */
package app.utils.security.server.oauth;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import app.utils.config.AppConfig;
import app.utils.security.server.BearerTokenFilter;

/**
 * Lets a request through only when its bearer access token is a signed JWT, not expired, whose
 * signature verifies against the key set at security.oauth2.resource.jwk.key-set-uri.
 */
public class JwtAccessTokenFilter extends BearerTokenFilter {

	private static final Logger LOG = LoggerFactory.getLogger(JwtAccessTokenFilter.class);

	public static final String JWK_SET_URI = "security.oauth2.resource.jwk.key-set-uri";

	private final ConfigurableJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<>();

	public JwtAccessTokenFilter() {
		final String keySetUri = AppConfig.getString(JWK_SET_URI);
		try {
			// Any algorithm of the signature family is allowed; the verification key is picked
			// from the remote key set for each token.
			jwtProcessor.setJWSKeySelector(new JWSVerificationKeySelector<>(JWSAlgorithm.Family.SIGNATURE,
					JWKSourceBuilder.create(new URL(keySetUri)).build()));
		} catch (MalformedURLException e) {
			// A malformed URI fails when the filter is built, not on the first request.
			throw new IllegalArgumentException(String.format("%s is not a URL: %s", JWK_SET_URI, keySetUri), e);
		}
	}

	@Override
	protected boolean isValid(String token) {
		try {
			jwtProcessor.process(token, null);
			// Success is the absence of an exception; the returned claims are not used.
			return true;
		} catch (ParseException | BadJOSEException | JOSEException e) {
			LOG.debug("Access token refused: {}", e.getMessage());
			return false;
		}
	}
}
