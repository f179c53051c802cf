/*
 * Acts as a servlet context listener that closes each resource given at construction once the
 * context is destroyed, in the order they were passed.
 */
package app.utils.server;

import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes the given resources when the servlet context is destroyed.
 */
public class ServletResourceManager implements ServletContextListener {

	private static final Logger LOG = LoggerFactory.getLogger(ServletResourceManager.class);

	private final List<AutoCloseable> resources;

	public ServletResourceManager(AutoCloseable... resources) {
		// List.of rejects null elements, so a null resource fails here at construction.
		this.resources = List.of(resources);
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// nothing to set up
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		for (AutoCloseable resource : resources) {
			try {
				resource.close();
			} catch (Exception e) {
				// A failure is logged and the loop goes on, so the later resources are still
				// closed.
				LOG.error("Failed to close " + resource, e);
			}
		}
	}
}
