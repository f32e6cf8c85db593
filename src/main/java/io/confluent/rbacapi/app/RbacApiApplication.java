package io.confluent.rbacapi.app;

import io.confluent.auditlogapi.resources.AuditLogResource;
import io.confluent.metadataapi.resources.MetadataResource;
import io.confluent.oidc.OidcIdentityProvider;
import io.confluent.oidc.resources.OidcResource;
import io.confluent.rbacapi.errormappers.ClusterRegistryExceptionMapper;
import io.confluent.rbacapi.errormappers.ConstraintViolationExceptionMapper;
import io.confluent.rbacapi.errormappers.HtmlErrorResponseFilter;
import io.confluent.rbacapi.errormappers.KafkaApiExceptionMapper;
import io.confluent.rbacapi.errormappers.KafkaExecutionExceptionMapper;
import io.confluent.rbacapi.errormappers.Mds400ExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonParseErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonProcessingErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJerseyExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsUncaughtExceptionMapper;
import io.confluent.rbacapi.errormappers.TimeoutExceptionMapper;
import io.confluent.rbacapi.errors.MdsErrorHandler;
import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;
import io.confluent.rbacapi.login.MdsLoginService;
import io.confluent.rbacapi.resources.AclResource;
import io.confluent.rbacapi.resources.AuthorizeResource;
import io.confluent.rbacapi.resources.ClusterRegistryResource;
import io.confluent.rbacapi.resources.LookupResource;
import io.confluent.rbacapi.resources.MetadataClusterResource;
import io.confluent.rbacapi.resources.RoleBindingResource;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.swagger.OpenApiDescriptionResource;
import io.confluent.rest.RestConfig;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.tokenapi.jwt.JwtProvider;
import io.confluent.tokenapi.resources.TokenResource;

import java.net.URI;
import java.util.Map;

import jakarta.ws.rs.core.Configurable;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;


/**
 * The RBAC API: the Jersey application that the metadata service's HTTP server hosts. It can
 * also serve on its own Jetty server, on the first of its listeners, with start and stop.
 */
public class RbacApiApplication {
  private final RbacApiAppConfig config;
  private final Authorizer authorizer;
  private final AuthStore authStore;
  private final JwtProvider jwtProvider;
  private final AuthenticateCallbackHandler authenticateCallbackHandler;
  private final String metadataClusterId;
  private final ClusterRegistryService clusterRegistryService;
  /**
   * Null until start succeeds and again after stop; it is read and written only inside
   * synchronized methods.
   */
  private Server server;

  public RbacApiApplication(RbacApiAppConfig config, Authorizer authorizer, AuthStore authStore,
                            JwtProvider jwtProvider,
                            AuthenticateCallbackHandler authenticateCallbackHandler,
                            String metadataClusterId) {
    // Builds the application without an admin client, handing null to ClusterRegistryService.
    this(config, authorizer, authStore, jwtProvider, authenticateCallbackHandler,
        metadataClusterId, null);
  }

  public RbacApiApplication(RbacApiAppConfig config, Authorizer authorizer, AuthStore authStore,
                            JwtProvider jwtProvider,
                            AuthenticateCallbackHandler authenticateCallbackHandler,
                            String metadataClusterId, ConfluentAdmin confluentAdmin) {
    this.config = config;
    this.authorizer = authorizer;
    this.authStore = authStore;
    this.jwtProvider = jwtProvider;
    // The provider is configured with the raw properties here, before setupResources hands it to
    // the metadata cluster, token and OIDC resources.
    jwtProvider.configure(config.originals());
    this.authenticateCallbackHandler = authenticateCallbackHandler;
    this.metadataClusterId = metadataClusterId;
    // One instance for the life of the application, so a reconfigure reaches every resource
    // holding it, in every context createContextHandler builds.
    this.clusterRegistryService = new ClusterRegistryService(config, confluentAdmin);
  }

  public ClusterRegistryService getClusterRegistryService() {
    return clusterRegistryService;
  }

  /**
   * Registers the resources, providers and exception mappers of the API.
   */
  public void setupResources(Configurable<?> config, RbacApiAppConfig appConfig) {
    // The parameter named config shadows the field; the resources below take their settings from
    // appConfig. The API description resource is registered only when openapi.enable is true.
    if (appConfig.getBoolean(RbacApiAppConfig.OPENAPI_ENABLE_CONFIG)) {
      config.register(new OpenApiDescriptionResource());
    }
    config.register(new MdsObjectMapperProvider());
    config.register(new ConstraintViolationExceptionMapper());
    // Jackson without its own exception mappers, so that the two below answer JSON errors.
    config.register(JacksonFeature.withoutExceptionMappers());
    config.register(new MdsJacksonParseErrorMapper());
    config.register(new MdsJacksonProcessingErrorMapper());
    config.register(new MdsUncaughtExceptionMapper());
    config.register(new TimeoutExceptionMapper());
    config.register(new Mds400ExceptionMapper());
    config.register(new MdsJerseyExceptionMapper());
    config.register(new KafkaApiExceptionMapper(appConfig));
    // This mapper gets its own MdsUncaughtExceptionMapper instance, separate from the one
    // registered above.
    config.register(new KafkaExecutionExceptionMapper(appConfig,
        new MdsUncaughtExceptionMapper()));
    config.register(new HtmlErrorResponseFilter());
    config.register(new MetadataClusterResource(metadataClusterId, authStore, appConfig,
        jwtProvider));
    config.register(new MetadataClusterResource.V2(metadataClusterId, authStore));
    config.register(new MetadataResource(metadataClusterId,
        appConfig.getString(RbacApiAppConfig.SCHEMA_REGISTRY_URLS_CONFIG)));
    config.register(new AclResource(authStore));
    config.register(new TokenResource(jwtProvider, appConfig));
    config.register(new TokenResource.V2(jwtProvider));
    config.register(new AuditLogResource(appConfig));
    config.register(new ClusterRegistryResource(clusterRegistryService, authStore));
    config.register(new ClusterRegistryExceptionMapper());
    config.register(new RoleBindingResource(authStore, clusterRegistryService));
    config.register(new RoleBindingResource.V2(authStore, clusterRegistryService));
    config.register(new LookupResource(authStore, clusterRegistryService));
    config.register(new LookupResource.V2(authStore, clusterRegistryService));
    config.register(new AuthorizeResource(authorizer));
    config.register(new AuthorizeResource.V2(authorizer));
    // Without an issuer URL the OIDC resource receives a null identity provider; otherwise the
    // provider is built from the issuer, the client id and the unwrapped client secret.
    config.register(new OidcResource(appConfig.oidcLoginEnabled()
        ? new OidcIdentityProvider(appConfig.getString(RbacApiAppConfig.OIDC_IDP_ISSUER_URL_CONFIG),
            appConfig.getString(RbacApiAppConfig.OIDC_IDP_CLIENT_ID_CONFIG),
            appConfig.getPassword(RbacApiAppConfig.OIDC_IDP_CLIENT_SECRET_CONFIG).value())
        : null, jwtProvider));
  }

  /**
   * Puts BASIC authentication in front of the API when the authentication method is BASIC.
   */
  protected void configureSecurityHandler(ServletContextHandler context) {
    // With any method other than BASIC, the context gets no security handler, and requests reach
    // the resources without servlet-level authentication.
    if (!RestConfig.AUTHENTICATION_METHOD_BASIC.equals(
        config.getString(RestConfig.AUTHENTICATION_METHOD_CONFIG))) {
      return;
    }
    ConstraintSecurityHandler securityHandler = createSecurityHandler();
    securityHandler.setAuthenticator(new BasicAuthenticator());
    // Credentials are checked by MdsLoginService against the realm, the auth store's cache and the
    // Kafka callback handler.
    securityHandler.setLoginService(new MdsLoginService(
        config.getString(RestConfig.AUTHENTICATION_REALM_CONFIG), authStore.authCache(),
        authenticateCallbackHandler));
    context.setSecurityHandler(securityHandler);
  }

  /**
   * A security handler that asks every request to authenticate, but for the feature flags and
   * the OIDC login routes other than the start of the device flow.
   */
  protected ConstraintSecurityHandler createSecurityHandler() {
    // ANY_AUTH lets any authenticated user through, whatever its roles.
    Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_AUTH);
    constraint.setAuthenticate(true);
    Constraint open = new Constraint();
    open.setAuthenticate(false);
    ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
    securityHandler.addConstraintMapping(constraintMapping("/*", constraint));
    securityHandler.addConstraintMapping(constraintMapping("/security/1.0/features", open));
    securityHandler.addConstraintMapping(constraintMapping("/security/1.0/oidc/*", open));
    securityHandler.addConstraintMapping(
        constraintMapping("/security/1.0/oidc/device/authenticate", constraint));
    // Both this and MdsLoginService read the same realm setting, so the BASIC challenge names the
    // realm the login service checks.
    securityHandler.setRealmName(config.getString(RestConfig.AUTHENTICATION_REALM_CONFIG));
    return securityHandler;
  }

  private static ConstraintMapping constraintMapping(String pathSpec, Constraint constraint) {
    // Binds one path spec to one constraint for the handler above.
    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setConstraint(constraint);
    mapping.setPathSpec(pathSpec);
    return mapping;
  }

  /**
   * The servlet context that serves this application, for the HTTP server that hosts it.
   */
  public ServletContextHandler createContextHandler() {
    // Each call builds a fresh ResourceConfig and fresh resource instances, while the JWT
    // provider, auth store and cluster registry service stay shared.
    ResourceConfig resourceConfig = new ResourceConfig();
    setupResources(resourceConfig, config);
    // SESSIONS gives the context an HTTP session handler.
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/");
    context.addServlet(new ServletHolder(new ServletContainer(resourceConfig)), "/*");
    context.setErrorHandler(new MdsErrorHandler());
    // Set after the servlet is added, the security handler wraps every path of the context.
    configureSecurityHandler(context);
    return context;
  }

  public synchronized void start() throws Exception {
    // A second start while running does nothing, so the field always names the one server this
    // object started.
    if (server != null) {
      return;
    }
    URI listener = URI.create(config.getList(RestConfig.LISTENERS_CONFIG).get(0));
    Server newServer = new Server();
    ServerConnector connector = new ServerConnector(newServer);
    connector.setHost(listener.getHost());
    connector.setPort(Math.max(listener.getPort(), 0));
    newServer.addConnector(connector);
    newServer.setHandler(createContextHandler());
    newServer.start();
    // The field is set only after Jetty has started, so a start that throws leaves it null and
    // start may run again.
    server = newServer;
  }

  public synchronized void stop() throws Exception {
    if (server != null) {
      server.stop();
      // Clearing the field lets a later start build a new server.
      server = null;
    }
  }

  /**
   * The port the application serves on while started, or -1.
   */
  public synchronized int actualPort() {
    // The cast and index 0 hold because start adds exactly one ServerConnector. getLocalPort gives
    // the bound port, including one picked for port 0.
    return server == null ? -1 : ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /**
   * Applies changed settings, such as the cluster registry written as a dynamic config.
   */
  public void reconfigure(Map<String, ?> configs) {
    // Only the cluster registry service receives the new settings; every other setting keeps the
    // value read at construction.
    clusterRegistryService.reconfigure(configs);
  }
}
