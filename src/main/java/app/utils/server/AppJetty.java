package app.utils.server;

import app.utils.config.AppConfig;
import app.utils.config.ServerConfig;
import app.utils.security.server.legacy.oidc.OidcAccessTokenFilter;
import app.utils.security.server.oauth.JwtAccessTokenFilter;
import app.utils.server.management.info.InfoServlet;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;
import io.micrometer.core.instrument.binder.jetty.JettySslHandshakeMetrics;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.logging.Log4j2Metrics;
import io.micrometer.core.instrument.binder.system.DiskSpaceMetrics;
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.MetricsServlet;
import io.prometheus.jmx.BuildInfoCollector;
import io.prometheus.jmx.JmxCollector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.UUID;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;

import org.apache.camel.CamelContext;
import org.apache.camel.support.jsse.KeyManagersParameters;
import org.apache.camel.support.jsse.KeyStoreParameters;
import org.apache.camel.support.jsse.SSLContextParameters;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.Bus;
import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.configuration.jsse.TLSServerParametersConfig;
import org.apache.cxf.configuration.security.ClientAuthentication;
import org.apache.cxf.configuration.security.KeyManagersType;
import org.apache.cxf.configuration.security.KeyStoreType;
import org.apache.cxf.configuration.security.TLSServerParametersType;
import org.apache.cxf.jaxrs.provider.dom4j.DOM4JProvider;
import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;
import org.apache.cxf.management.counters.CounterRepository;
import org.apache.cxf.management.jmx.InstrumentationManagerImpl;
import org.apache.cxf.transport.http_jetty.JettyHTTPHandler;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jolokia.http.AgentServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Few common support helper methods for Jetty.
 * Applications or Frameworks directly implementing Jetty server can use this to get some useful defaults.
 *
 */
public class AppJetty {
    private static final Logger LOG = LoggerFactory.getLogger(AppJetty.class);

    public static CompositeConfiguration cfg() {
        return AppConfig.getInstance().getConfigs();
    }

    /**
     * Creates a new server object.
     *
     * @return the created server
     */
    public static Server createServer() {

        // This server binds on all interfaces at the configured port. The host setting is applied
        // only by addSSLSupport(Server).
        return new Server(ServerConfig.getPort());
    }

    /**
     * Adds a CXF JAX-RS servlet to the servlet context.
     *
     * The servlet is mapped under the configured servlet context path.
     *
     * @param servletContext the servlet context
     * @param applicationClassName the class name of the JAX-RS application
     */
    public static void addCxfJaxRSServlet(final ServletContextHandler servletContext, String applicationClassName) {

        // Only the DOM4J provider is registered. The service class named by applicationClassName
        // must be loadable by the CXF servlet.
        final ServletHolder cxfServletHolder = new ServletHolder(new CXFNonSpringJaxrsServlet());
        cxfServletHolder.setInitParameter("jaxrs.serviceClasses", applicationClassName);
        cxfServletHolder.setInitParameter("jaxrs.providers", DOM4JProvider.class.getName());
        servletContext.addServlet(cxfServletHolder, ServerConfig.getServletContextPath() + "/*");
    }


    /**
     * Creates the JettyHTTPServerEngine server instance for a CXF Bus. Include support for Legacy SSL
     * @param cxfBus the Bus instance
     * @return the configured JettyHTTPServerEngine instance
     */
    public static JettyHTTPServerEngine createServer(final Bus cxfBus) {
        final JettyHTTPServerEngineFactory serverEngineFactory = cxfBus.getExtension(JettyHTTPServerEngineFactory.class);

        // TLS parameters must be registered for this host and port before the engine is created,
        // because the factory applies them when it builds the engine. If the keystore fails to
        // load, startup stops rather than serving plain HTTP.
        if (AppConfig.getBoolean("security.require-ssl", false)) {
            try {
                TLSServerParameters params = getTLSConfig();
                serverEngineFactory.setTLSServerParametersForPort(ServerConfig.getHost(), ServerConfig.getPort(), params);
            } catch (GeneralSecurityException | IOException e) {
                throw new RuntimeException(String.format("Setting Jetty server SSL resulted in exception - port %d will not have SSL enabled", ServerConfig.getPort()), e);
            }
        }

        try {
            // This throws a RuntimeException with protocol, host and port in the message, so
            // startup stops rather than continuing without a listener.
            return serverEngineFactory.createJettyHTTPServerEngine(ServerConfig.getHost(), ServerConfig.getPort(), ServerConfig.getProtocol());
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(String.format("Creatng Jetty server at %s://%s:%s resulted in exception", ServerConfig.getProtocol(), ServerConfig.getHost(), ServerConfig.getPort()), e);
        }
    }

    /**
     * Starts the JettyHTTPServerEngine server instance for a CXF Bus.
     * @param cxfBus the Bus instance
     * @param serverEngine the JettyHTTPServerEngine instance
     * @param servletContext the existing ServletContextHandler instance
     */
    public static void startServer(final Bus cxfBus, final JettyHTTPServerEngine serverEngine, final ServletContextHandler servletContext) {

        // Configure Jetty server engine
        serverEngine.setHandlers(Arrays.asList(servletContext));

        final javax.servlet.ServletContext context = servletContext.getServletContext();

        final JettyHTTPHandler jettyHttpHandler = new JettyHTTPHandler(cxfBus);
        jettyHttpHandler.setServletContext(context);

        try {
            URL mgmtUrl = new URL(ServerConfig.getMgmtEndpointsPrefix());

            serverEngine.addServant(mgmtUrl, jettyHttpHandler);
        } catch (MalformedURLException e) {
            LOG.error(String.format("Converting %s to URL resulted in exception - management endpoints will not be available", ServerConfig.getMgmtEndpointsPrefix()), e);
        }
    }


    /**
     * Add a set a management endpoints to the servlet context.
     *
     * The following endpoints being managed:
     * <ul>
     * <li><code>/jolokia</code></li>
     * <li><code>/prometheus</code></li>
     * <li><code>/health</code></li>
     * <li><code>/info</code></li>
     * </ul>
     *
     * @param camelContext the Camel context
     * @param serverEngine the JettyHTTPServerEngine instance
     * @param servletContext the servlet context
     */
    public static void addMgmtEndpoints(final CamelContext camelContext, final JettyHTTPServerEngine serverEngine, final ServletContextHandler servletContext) {
        addMgmtEndpoints(camelContext, serverEngine, null, servletContext);
    }

    /**
     * Add a set a management endpoints to the servlet context.
     *
     * The following endpoints being managed:
     * <ul>
     * <li><code>/jolokia</code></li>
     * <li><code>/prometheus</code></li>
     * <li><code>/health</code></li>
     * <li><code>/info</code></li>
     * <li><code>/shutdown</code></li>
     * </ul>
     *
     * @param serverEngine the JettyHTTPServerEngine instance
     * @param servletContext the servlet context
     */
    public static void addMgmtEndpoints(final JettyHTTPServerEngine serverEngine, final ServletContextHandler servletContext) {
        addMgmtEndpoints(null, serverEngine, null, servletContext);
    }

    /**
     * Add a set a management endpoints to the servlet context.
     *
     * The following endpoints being managed:
     * <ul>
     * <li><code>/jolokia</code></li>
     * <li><code>/prometheus</code></li>
     * <li><code>/health</code></li>
     * <li><code>/info</code></li>
     * <li><code>/shutdown</code></li>
     * </ul>
     *
     * @param server the Jetty server instance
     * @param servletContext the servlet context
     */
    public static void addMgmtEndpoints(final Server server, final ServletContextHandler servletContext) {
        addMgmtEndpoints(null, null, server, servletContext);
    }

    /**
     * Add a set a management endpoints to the servlet context.
     *
     * The following endpoints being managed:
     * <ul>
     * <li><code>/jolokia</code></li>
     * <li><code>/prometheus</code></li>
     * <li><code>/health</code></li>
     * <li><code>/info</code></li>
     * <li><code>/shutdown</code></li>
     * </ul>
     *
     * @param camelContext the Camel context
     * @param serverEngine the JettyHTTPServerEngine instance
     * @param server the Jetty server instance
     * @param servletContext the servlet context
     */
    private static void addMgmtEndpoints(final CamelContext camelContext, final JettyHTTPServerEngine serverEngine, final Server server, final ServletContextHandler servletContext) {
        // The endpoint names are collected in a set, so each comes once and in no fixed order.
        // Unknown names are skipped silently.
        for (String endpointToAdd : ServerConfig.getMgmtEndpointsToAdd()) {
            if (ServerConfig.MGMT_JOLOKIA_ENDPOINT.equals(endpointToAdd)) {
                addJolokiaServlet(servletContext);
            } else if (ServerConfig.MGMT_PROMETHEUS_ENDPOINT.equals(endpointToAdd)) {
                addPrometheusServlet(servletContext);
            } else if (ServerConfig.MGMT_HEALTH_ENDPOINT.equals(endpointToAdd)) {
                // The "health" entry registers two servlets: liveness at "health" and readiness at
                // "ready". camelContext may be null here when called through the overloads that
                // take no Camel context.
                addHealthCheckServlet(servletContext, new LivenessServlet(camelContext));
                addCamelHealthCheckServlet(servletContext, new ReadinessServlet(camelContext));
            } else if (ServerConfig.MGMT_INFO_ENDPOINT.equals(endpointToAdd)) {
                addInfoServlet(servletContext, new InfoServlet(camelContext));
            } else if (ServerConfig.MGMT_SHUTDOWN_ENDPOINT.equals(endpointToAdd)) {
                // Shutdown needs something to stop. The CXF engine takes precedence over a plain
                // Jetty server. If both are null, no shutdown endpoint is added.
                if (null != serverEngine) {
                    addShutdownServlet(servletContext, new ShutdownServlet(camelContext, serverEngine));
                } else if (null != server) {
                    addShutdownServlet(servletContext, new ShutdownServlet(server));
                }
            }
        }
    }

    /**
     * Add the Jolokia servlet to the servlet context.
     *
     * @param servletContext the servlet context
     */
    public static void addJolokiaServlet(final ServletContextHandler servletContext) {

        final ServletHolder jolokiaServlet = new ServletHolder("jolokia", AgentServlet.class);
        servletContext.addServlet(jolokiaServlet, getMgmtEndpointSuffix(servletContext, "jolokia/*"));
    }

    /**
     * Add the Prometheus metrics servlet to the servlet context.
     *
     * @param servletContext the servlet context
     */
    public static void addPrometheusServlet(final ServletContextHandler servletContext) {

        // Using the default collector registry lets the Micrometer meters, the build info
        // collector and the JMX collector all appear on the one metrics servlet below. Calling
        // this method twice registers the same collectors on that global registry again.
        final CollectorRegistry collectorRegistry = CollectorRegistry.defaultRegistry;

        final PrometheusMeterRegistry meterRegistry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT, collectorRegistry, Clock.SYSTEM);

        // Add some pre-built binders for detailed metrics
        // Includes uptime, thread, memory jetty and more

        // Uptime
        new UptimeMetrics().bindTo(meterRegistry);

        // System
        new ProcessorMetrics().bindTo(meterRegistry);
        new FileDescriptorMetrics().bindTo(meterRegistry);
        // Disk space is measured for the file system that holds the working directory.
        new DiskSpaceMetrics(new File(".")).bindTo(meterRegistry);

        // Jvm
        new JvmMemoryMetrics().bindTo(meterRegistry);

        new JvmThreadMetrics().bindTo(meterRegistry);

        // ClassLoader
        new ClassLoaderMetrics().bindTo(meterRegistry);

        // Garbage Collector
        final JvmGcMetrics jvmGcMetrics = new JvmGcMetrics();
        jvmGcMetrics.bindTo(meterRegistry);

        // Heap pressure
        final JvmHeapPressureMetrics jvmHeapPressureMetrics = new JvmHeapPressureMetrics();
        jvmHeapPressureMetrics.bindTo(meterRegistry);

        //Logging metrics
        final Log4j2Metrics log4j2Metrics = new Log4j2Metrics();
        log4j2Metrics.bindTo(meterRegistry);

        // Application: attached to the connectors of the server that the context runs in, once it starts
        final JettyConnectionMetrics jettyConnectionMetrics = new JettyConnectionMetrics(meterRegistry);
        final JettySslHandshakeMetrics jettySslHandshakeMetrics = new JettySslHandshakeMetrics(meterRegistry);
        servletContext.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
            @Override
            public void lifeCycleStarting(final LifeCycle event) {
                for (final Connector connector : servletContext.getServer().getConnectors()) {
                    connector.addBean(jettyConnectionMetrics);
                    connector.addBean(jettySslHandshakeMetrics);
                }
            }
        });

        // Add some collectors manually

        // BuildInfoCollector registers/collects default/empty build_info metric
        new BuildInfoCollector().register(collectorRegistry);

        final String sourceFileLocation = "config/jmx-prometheus.yaml";

        // load the JMX exporter configuration from the classpath
        try (final InputStream resourceAsStream = AppJetty.class.getClassLoader().getResourceAsStream(sourceFileLocation)) {

            // register the JMX collector only if the configuration exists
            if (resourceAsStream != null) {
                new JmxCollector(resourceAsStream).register(collectorRegistry);
            } else {
                LOG.error("Failed to load file " + sourceFileLocation + ", Prometheus JMX metrics collector will not be registered");
            }

        } catch (final Exception e) {
            LOG.error("Failed to initialize Prometheus JMX metrics collector", e);
        }

        // These binders hold resources such as GC notification listeners. The listener is given to
        // the servlet context so they can be released with it.
        final ServletResourceManager resourceManager = new ServletResourceManager(jvmGcMetrics, jvmHeapPressureMetrics, log4j2Metrics);
        servletContext.addEventListener(resourceManager);

        // Add a prometheus servlet
        final ServletHolder prometheusServlet = new ServletHolder("prometheus", new MetricsServlet(meterRegistry.getPrometheusRegistry()));
        // The metrics are exposed as "prometheus" under the management path rules of
        // getMgmtEndpointSuffix.
        servletContext.addServlet(prometheusServlet,getMgmtEndpointSuffix(servletContext, "prometheus"));
    }

    /**
     * Add the liveness servlet to the servlet context.
     *
     * @param servletContext the servlet context
     * @param servlet the HTTP servlet instance
     */
    public static void addHealthCheckServlet(final ServletContextHandler servletContext, final HttpServlet servlet) {
        final ServletHolder liveServlet = new ServletHolder(servlet);
        servletContext.addServlet(liveServlet, getMgmtEndpointSuffix(servletContext, "health"));
    }

    /**
     * Add the readiness servlet for Apache Camel to the servlet context.
     *
     * @param servletContext the servlet context
     * @param servlet the HTTP servlet instance
     */
    public static void addCamelHealthCheckServlet(final ServletContextHandler servletContext, final HttpServlet servlet) {
        final ServletHolder readyServletHolder = new ServletHolder(servlet);
        servletContext.addServlet(readyServletHolder, getMgmtEndpointSuffix(servletContext, "ready"));

    }

    /**
     * Add the info servlet to the servlet context.
     *
     * @param servletContext the servlet context
     * @param servlet the HTTP servlet instance
     */
    public static void addInfoServlet(final ServletContextHandler servletContext, final HttpServlet servlet) {
        final ServletHolder infoServlet = new ServletHolder(servlet);
        servletContext.addServlet(infoServlet, getMgmtEndpointSuffix(servletContext, "info"));
    }

    /**
     * Add the shutdown servlet to the servlet context.
     *
     * @param servletContext the servlet context
     * @param servlet the HTTP servlet instance
     */
    public static void addShutdownServlet(final ServletContextHandler servletContext, final HttpServlet servlet) {
        final ServletHolder shutdownServlet = new ServletHolder(servlet);
        servletContext.addServlet(shutdownServlet, getMgmtEndpointSuffix(servletContext, "shutdown"));
    }

    /**
     * Returns the path under which a management endpoint is mapped.
     *
     * @param servletContext the servlet context
     * @param endpointPath the path of the endpoint
     * @return the mapping path of the management endpoint
     */
    private static String getMgmtEndpointSuffix(final ServletContextHandler servletContext, final String endpointPath) {
        if (servletContext.getContextPath().length() > 1) {
            if (servletContext.getContextPath().endsWith("/")) {
                return endpointPath;
            } else {
                return String.format("/%s", endpointPath);
            }
        }

        return String.format("%s/%s", ServerConfig.getMgmtContextPath(), endpointPath);

    }

    /**
     * Add CXF Bus for Jmx management
     * @param cxfBus the Bus instance
     */
    public static void addJmxManagement(final Bus cxfBus) {
        // The CXF instrumentation is bound to the platform MBean server, so its beans are visible
        // to the Jolokia and JMX exporters in the same JVM. init must follow setBus and
        // setEnabled.
        final InstrumentationManagerImpl im = new InstrumentationManagerImpl(cxfBus);
        im.setUsePlatformMBeanServer(true);
        im.getMBeanServer();
        im.setBus(cxfBus);
        im.setEnabled(true);
        im.init();
        final CounterRepository cxfCounter = new CounterRepository();
        cxfCounter.setBus(cxfBus);
    }

    /**
     * Add Jetty Cross origin filter to servlet context
     * @param servletContext the servlet context
     */
    public static void addCrossOriginFilter(final ServletContextHandler servletContext) {
        final FilterHolder holder = new FilterHolder(CrossOriginFilter.class);
        holder.setName("cross-origin");

        // This applies to REQUEST dispatches only, so forwards and includes are not filtered.
        // CrossOriginFilter runs with its default settings, except that credentials are not allowed.
        holder.setInitParameter(CrossOriginFilter.ALLOW_CREDENTIALS_PARAM, "false");
        servletContext.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
    }

    /**
     * Add Basic Authentication to servlet context. Uses configuration under security.user
     * @param servletContext the servlet context
     * @param constraintPath the context path where to add the security
     */
    public static void addBasicAuthentication(final ServletContextHandler servletContext, final String constraintPath) {
        final ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        final Constraint constraint = new Constraint();
        constraint.setName("BASIC");
        // Only users with the "user" role pass. The user added below is given exactly that role.
        constraint.setRoles(new String[] { "user" });
        constraint.setAuthenticate(true);

        final ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec(constraintPath);
        mapping.setConstraint(constraint);

        security.setConstraintMappings(Collections.singletonList(mapping));
        final BasicAuthenticator authenticator = new BasicAuthenticator();

        // The security handler replaces any handler already set on this context, so this method
        // and another call for a different path cannot be combined; the last call wins.
        servletContext.setSecurityHandler(security);

        final String realmName = "AppRealm";
        security.setRealmName(realmName);
        security.setAuthenticator(authenticator);

        // Use basic authentication
        final UserStore userStore = new UserStore();

        // Add basic auth credentials
        userStore.addUser(cfg().getString("security.user.name"), new Password(cfg().getString("security.user.password")), new String[] { "user" });

        final HashLoginService loginService = new HashLoginService();
        // The login service name must equal the realm name, or Jetty will not match the service to
        // the security handler.
        loginService.setName(realmName);
        loginService.setUserStore(userStore);

        security.setLoginService(loginService);
    }

    /**
     * Add Legacy OIDC support to the servlet context. Uses the validation.endpoint configuration
     * @param servletContext the servlet context
     * @param constraintPath the context path where to add the security
     */
    public static void addLegacyOIDCViaFilter(final ServletContextHandler servletContext, final String constraintPath) {
        final OidcAccessTokenFilter filter = new OidcAccessTokenFilter(cfg().getString("validation.endpoint"));
        final FilterHolder filterHolder = new FilterHolder(filter);

        // The filter applies only to request dispatches on constraintPath. The validation endpoint
        // is read once when the filter is built.
        servletContext.addFilter(filterHolder, constraintPath, EnumSet.of(DispatcherType.REQUEST));
    }

    /**
     * Add JWT support to the servlet context.
     * @param servletContext the servlet context
     * @param constraintPath the context path where to add the security
     */
    public static void addJWTAuthorizationViaFilter(final ServletContextHandler servletContext, final String constraintPath) {
        final JwtAccessTokenFilter filter = new JwtAccessTokenFilter();
        final FilterHolder filterHolder = new FilterHolder(filter);

        servletContext.addFilter(filterHolder, constraintPath, EnumSet.of(DispatcherType.REQUEST));
    }

    /**
     * Adds SSL support to the server.
     *
     * @param cxfBus the Bus instance
     * @param ports the ports to enable SSL for
     *
     * @throws IOException if the certificate or keystore cannot be opened
     * @throws GeneralSecurityException if the keystore cannot be found or configured properly
     */
    public static void addSSLSupport(final Bus cxfBus,final int... ports) throws IOException, GeneralSecurityException {
        if (AppConfig.getBoolean("security.require-ssl", false)) {
            final JettyHTTPServerEngineFactory serverEngineFactory = cxfBus.getExtension(JettyHTTPServerEngineFactory.class);
            TLSServerParameters params = getTLSConfig();

            for(int port: ports){
                // The same TLS parameters are registered for each given port on every host. This
                // must happen before an engine for that port is created, because existing engines
                // are not changed.
                serverEngineFactory.setTLSServerParametersForPort(port,params);
            }
        }
    }

    /**
     *
     * Load the configuration for SSL support
     *
     * @return the configuration
     * @throws IOException if the keystore file cannot be opened
     * @throws GeneralSecurityException if SSL certificates cannot be found
     */
    private static TLSServerParametersConfig getTLSConfig() throws IOException, GeneralSecurityException {
        // Add TLS
        final TLSServerParametersType tlsServerParameters = new TLSServerParametersType();
        tlsServerParameters.setCertAlias(cfg().getString("server.ssl.key-store-alias"));

        final ClientAuthentication cau = new ClientAuthentication();
        // Client certificates are neither requested nor required. This is one-way TLS.
        cau.setRequired(false);
        cau.setWant(false);

        tlsServerParameters.setClientAuthentication(cau);

        // Key manager
        final KeyManagersType kmt = new KeyManagersType();

        final KeyStoreType kst = new KeyStoreType();
        // A relative keystore path is resolved against the working directory at call time.
        kst.setFile(Paths.get(cfg().getString("server.ssl.key-store")).toAbsolutePath().toString());
        kst.setPassword(cfg().getString("server.ssl.key-store-password"));
        kst.setType(cfg().getString("server.ssl.key-store-type"));

        kmt.setKeyStore(kst);
        // The key password reuses the keystore password, so the private key must be protected by
        // the same password as the keystore.
        kmt.setKeyPassword(cfg().getString("server.ssl.key-store-password"));

        tlsServerParameters.setKeyManagers(kmt);

        return new TLSServerParametersConfig(tlsServerParameters);
    }

    /**
     * Setup SSL enabled connection to server
     * @param server A Jetty server
     */
    public static void addSSLSupport(Server server) {
        if (AppConfig.getBoolean("security.require-ssl", false)) {

            HttpConfiguration https_config = new HttpConfiguration();
            https_config.setSecureScheme("https");
            // The secure port is the same as the listening port, since there is no separate HTTP
            // port in this setup.
            https_config.setSecurePort(ServerConfig.getPort());

            SecureRequestCustomizer src = new SecureRequestCustomizer();
            https_config.addCustomizer(src);

            File keystoreFile = Paths.get(cfg().getString("server.ssl.key-store")).toFile();
            // The keystore file's existence is checked first so a missing file fails with its
            // absolute path in the message, rather than failing later inside the context factory.
            if (!keystoreFile.exists()){
                throw new RuntimeException("Could not setup keystore {} file not found"+keystoreFile.getAbsolutePath());
            }

            SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setKeyStorePath(keystoreFile.getAbsolutePath());
            sslContextFactory.setKeyStorePassword(cfg().getString("server.ssl.key-store-password"));
            sslContextFactory.setKeyStoreType(cfg().getString("server.ssl.key-store-type"));
            sslContextFactory.setCertAlias(cfg().getString("server.ssl.key-store-alias"));


            try {
                // Starting the factory here loads the keystore immediately, so a bad password,
                // type or alias stops startup.
                sslContextFactory.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // setup connections
            ServerConnector https =
                    new ServerConnector(
                            server,
                            new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
                            new HttpConnectionFactory(https_config));

            https.setPort(ServerConfig.getPort());
            https.setHost(ServerConfig.getHost());

            // This replaces all connectors, so the plain HTTP connector created by createServer is
            // removed. The server then listens only on HTTPS at the configured host and port.
            server.setConnectors(new Connector[] {https});

        }
    }

    /**
     * Build an SSL context for Apache Camel http components (i/o, c/h...)
     * @return SSL context, or null when security.require-ssl is disabled
     */
    public static SSLContextParameters buildSSLContext() {

        CompositeConfiguration cfg = AppConfig.getInstance().getConfigs();

        if (cfg.getBoolean("security.require-ssl", false)) {
            final KeyStoreParameters keyStoreParameters = new KeyStoreParameters();
            // Camel resolves this value as a resource, so it may use a "classpath:" or "file:"
            // prefix, unlike the Jetty paths above.
            keyStoreParameters.setResource(cfg.getString("server.ssl.key-store"));
            keyStoreParameters.setPassword(cfg.getString("server.ssl.key-store-password"));

            final KeyManagersParameters keyManagersParameters = new KeyManagersParameters();
            keyManagersParameters.setKeyStore(keyStoreParameters);
            // As for Jetty, the key password reuses the keystore password.
            keyManagersParameters.setKeyPassword(cfg.getString("server.ssl.key-store-password"));

            final SSLContextParameters sslContextParameters = new SSLContextParameters();
            sslContextParameters.setKeyManagers(keyManagersParameters);
            sslContextParameters.setCertAlias(cfg.getString("server.ssl.key-store-alias"));
            return sslContextParameters;
        } else {
            // Callers must handle null, which means SSL is not configured for Camel components.
            return null;
        }
    }

    /**
     * This must run before addBasicAuthentication, which reads security.user.name and
     * security.user.password from the configuration. Values found here are written as system
     * properties and picked up through the reload at the end.
     */
    public static void generateUserNameAndPassword() {
        String currentUser = AppConfig.getString("security.user.name");
        boolean doReload = false;

        // check if user is present for basic authentication
        if (StringUtils.isEmpty(currentUser)) {
            // An empty or missing user name falls back to "user", matching the role name used by
            // addBasicAuthentication.
            currentUser = "user";
            System.setProperty("security.user.name", currentUser);
            doReload = true;

            LOG.warn("username is not available, generating");
        }

        String currentPassword = AppConfig.getString("security.user.password");
        boolean isGenerated = false;

        if (StringUtils.isEmpty(currentPassword)) {

            // A random UUID becomes the password when none is configured. It is logged in clear
            // text below so it can be used.
            currentPassword = UUID.randomUUID().toString();
            System.setProperty("security.user.password", currentPassword);
            doReload = true;

            LOG.warn("password is not available, generating");

            isGenerated = true;
        }

        if (isGenerated) {
            LOG.warn(String.format("%n%nUsing generated security credentials %nusername: %s %npassword: %s%n%n" +
                            "This generated password is for development use only. %n" +
                            "Your security configuration must be updated before running your application in production.%n",
                    currentUser, currentPassword));
        }

        // reload so the generated credentials are picked up by the configuration
        if (doReload) {
            // The reload runs only if a value was generated, so configured credentials are left
            // unchanged.
            AppConfig.reload();
        }
    }

    public static void parseCmdLineAndPrintBanner(final String[] args) {

        final Options options = new Options();

        final Option help = Option.builder("h").longOpt("help").desc("print this message").build();

        // numberOfArgs(2) with '=' as the separator splits "key=value" into two values. The values
        // of all pairs given come as key, value, key, value...
        final Option contextParam = Option.builder().longOpt("context_param").desc("To override a context parameter or a property " + "--context_param  key=value").numberOfArgs(2).valueSeparator('=').build();

        final Option context = Option.builder().longOpt("context").desc("To set the context name ").hasArg().build();

        final Option stat = Option.builder().longOpt("stat_port").desc("To set statistic port number ").hasArg().build();

        final Option pid = Option.builder().longOpt("pid").desc("To force pid of the job ").hasArg().build();

        final Option configLoc = Option.builder().longOpt("config_location").desc("To set the configuration files to read, separated by ,").hasArgs().valueSeparator(',').build();

        // The legacy and new additional-location options both append to the config locations. If
        // both are given, the legacy list is added first.
        final Option configAdditionalLocLegacy = Option.builder().longOpt("spring.config.additional-location").desc("Alias for config_additional_location. To set the additional configuration files to read, separated by ,").hasArgs().valueSeparator(',').build();

        final Option configAdditionalLoc = Option.builder().longOpt("config_additional_location").desc("To set the additional configuration files to read, separated by ,").hasArgs().valueSeparator(',').build();

        final Option banner = Option.builder().longOpt("banner").desc("To set the location of the banner file").hasArg().build();

        options.addOption(help)
                .addOption(contextParam)
                .addOption(context)
                .addOption(stat)
                .addOption(pid)
                .addOption(configLoc)
                .addOption(configAdditionalLocLegacy)
                .addOption(configAdditionalLoc)
                .addOption(banner);

        final CommandLineParser parser = new DefaultParser();
        final HelpFormatter helper = new HelpFormatter();

        try {
            final CommandLine cmd = parser.parse(options, args);
            if (cmd.hasOption(help)) {
                helper.printHelp("Usage:", options);
                // Throwing after printing help stops startup instead of running the application
                // with default settings.
                throw new RuntimeException("Exit");
            }

            // Set Config File Location
            if (cmd.hasOption(configLoc)) {
                final String[] configFiles = cmd.getOptionValues(configLoc);
                AppConfig.setConfigFileLocation(configFiles);
            }

            // Append config file locations
            if (cmd.hasOption(configAdditionalLocLegacy)) {
                final String[] configFiles = cmd.getOptionValues(configAdditionalLocLegacy);
                AppConfig.addConfigFileLocation(configFiles);
            }

            if (cmd.hasOption(configAdditionalLoc)) {
                final String[] configFiles = cmd.getOptionValues(configAdditionalLoc);
                AppConfig.addConfigFileLocation(configFiles);
            }

            if (cmd.hasOption(context)) {
                System.setProperty("context", cmd.getOptionValue(context));
            }

            // Override system properties
            if (cmd.hasOption(contextParam)) {
                final String[] pairs = cmd.getOptionValues(contextParam);
                for (int i = 0; i + 1 < pairs.length; i += 2) {
                    AppConfig.addContextParamProperty(pairs[i], pairs[i + 1]);
                }
            }

            if (cmd.hasOption(banner)) {
                System.setProperty("banner.location", cmd.getOptionValue(banner));
            }

            if (cmd.hasOption(pid)) {
                System.setProperty("pid", cmd.getOptionValue(pid));
            }

            if (cmd.hasOption(stat)) {
                System.setProperty("stat_port", cmd.getOptionValue(stat));
            }

            // Issue reload so any changes to system properties is re-applied
            AppConfig.reload();

            // Print banner
            printBanner();
        } catch (final ParseException e) {
            helper.printHelp("Usage:", options);
            throw new RuntimeException(e);
        }
    }

    private static void printBanner() {

        // The default is a source-tree path relative to the working directory. When it does not
        // exist, nothing is printed.
        final String bannerFile = AppConfig.getInstance().getConfigs()
                .getString("banner.location",
                        "src/main/resources/config/banner.txt");

        Path bannerPath = null;

        if (bannerFile.startsWith("classpath:")) {
            // The first 10 characters are the "classpath:" prefix, so the rest is looked up as a
            // classpath resource and read as a stream, from a directory or a jar alike. A missing
            // resource is skipped without a log message, like a missing file.
            try (InputStream banner = AppJetty.class.getResourceAsStream(bannerFile.substring(10))) {
                if (banner != null) {
                    System.out.println(new String(banner.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                LOG.error("Error while reading banner file {}", e.getMessage());
            }
            return;
        } else {
            bannerPath = Paths.get(bannerFile);
        }



        // A missing banner file is skipped without a log message.
        if  (Files.exists(bannerPath)) {
            try {
                System.out.println(Files.readString(bannerPath));
            } catch (IOException e) {
                LOG.error("Error while reading banner file {}", e.getMessage());
            }
        }
    }
}
