/*
 * Declares a JAX-RS root-path resource with one GET method returning nothing.
 */
package app.utils.server;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("/")
public interface EmptyCxfResourceClass {
	@GET
	void getMethods();
}
