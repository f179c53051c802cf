/*
 * Decides whether a bearer token is accepted by forwarding it to a configured validation endpoint.
 * The token goes in the Authorization header of a GET, and any 2xx answer counts as valid.
 * BearerTokenFilter extracts the token and calls isValid once per request. One HTTP client,
 * created with the filter, is shared by all those calls and released in destroy.
 */
package app.utils.security.server.legacy.oidc;

import java.io.IOException;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.utils.security.server.BearerTokenFilter;

/**
 * Lets a request through only when the validation endpoint answers 2xx to a GET carrying the
 * request's bearer access token.
 */
public class OidcAccessTokenFilter extends BearerTokenFilter {

	private static final Logger LOG = LoggerFactory.getLogger(OidcAccessTokenFilter.class);

	private final String validationEndpoint;

	private final CloseableHttpClient httpClient = HttpClients.createDefault();

	public OidcAccessTokenFilter(String validationEndpoint) {
		this.validationEndpoint = validationEndpoint;
	}

	@Override
	protected boolean isValid(String token) {
		final HttpGet validation = new HttpGet(validationEndpoint);
		validation.setHeader(HttpHeaders.AUTHORIZATION, BEARER + token);
		try (CloseableHttpResponse answer = httpClient.execute(validation)) {
			final int status = answer.getStatusLine().getStatusCode();
			// Any status outside 200 to 299, such as 401 or 500 from the endpoint, refuses the
			// request.
			return status >= 200 && status < 300;
		} catch (IOException e) {
			LOG.error("Access token validation at {} failed: {}", validationEndpoint, e.getMessage());
			// A failed call refuses the request rather than letting it through; only the exception
			// message is logged, not the stack trace.
			return false;
		}
	}

	@Override
	public void destroy() {
		try {
			httpClient.close();
		} catch (IOException e) {
			LOG.error("Closing the validation client failed", e);
		}
	}
}
