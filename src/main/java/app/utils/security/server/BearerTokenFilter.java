package app.utils.security.server;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;

/**
 * Lets a request through only when it carries a bearer access token that isValid accepts;
 * otherwise answers 401 with "WWW-Authenticate: Bearer".
 */
public abstract class BearerTokenFilter implements Filter {

	/**
	 * The trailing space is part of the prefix, so a header of just "Bearer" is refused.
	 */
	protected static final String BEARER = "Bearer ";

	/**
	 * Gets a non-null token that may be empty; return false to refuse it.
	 */
	protected abstract boolean isValid(String token);

	@Override
	public void init(FilterConfig filterConfig) {
		// everything is given when the filter is built
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		final String authorization = ((HttpServletRequest) request).getHeader(HttpHeaders.AUTHORIZATION);
		// A missing header fails the null-safe prefix check, so isValid never sees null. The
		// scheme matches in any case, and spaces around the token are trimmed.
		if (StringUtils.startsWithIgnoreCase(authorization, BEARER) && isValid(authorization.substring(BEARER.length()).trim())) {
			chain.doFilter(request, response);
		} else {
			((HttpServletResponse) response).setHeader(HttpHeaders.WWW_AUTHENTICATE, "Bearer");
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

	@Override
	public void destroy() {
		// nothing to release
	}
}
