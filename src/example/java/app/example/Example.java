package app.example;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

import app.utils.config.ServerConfig;
import app.utils.server.AppJetty;

/**
 * An application built with the library: a JAX-RS resource under /services, the management
 * endpoints under /mgmt behind basic authentication, and cross-origin support.
 * Start: mvn -q test-compile exec:java
 */
public class Example {

    @Path("/hello")
    public static class Hello {
        @GET
        @Produces("text/plain")
        public String hello() {
            return "hello";
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs first, because the command-line options change the settings that every later step
        // reads.
        AppJetty.parseCmdLineAndPrintBanner(args);
        // Puts security.user.name and security.user.password into the settings, so it has to come
        // before the basic authentication below is added.
        AppJetty.generateUserNameAndPassword();

        final Server server = AppJetty.createServer();
        // createServer() listens on every interface; keep the example on the configured host
        ((ServerConnector) server.getConnectors()[0]).setHost(ServerConfig.getHost());
        AppJetty.addSSLSupport(server);

        final ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        AppJetty.addCxfJaxRSServlet(context, Hello.class.getName());
        AppJetty.addMgmtEndpoints(server, context);
        AppJetty.addCrossOriginFilter(context);
        // Only the management path needs credentials; /services stays open to anyone.
        AppJetty.addBasicAuthentication(context, ServerConfig.getMgmtContextPath() + "/*");

        server.setHandler(context);
        server.start();
        // Blocks the main thread until the server stops.
        server.join();
    }
}
