/*
 * Runs the RBAC API application as a test stub: the parent is started with a fixed metadata
 * cluster id, a Swagger files resource is added to its resources, and BASIC authentication gets a
 * custom security handler. That handler pairs a StubInvalidAuthenticator, given the invalid and
 * valid user lists, with an MdsLoginService built over the auth store's cache and the callback
 * handler. Stopping records the bound port, stops the server and then returns the port through
 * StubApplicationUtil.
 */
package functional.stubs;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.login.MdsLoginService;
import io.confluent.rbacapi.swagger.SwaggerFilesResource;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.List;
import java.util.logging.LogManager;

import jakarta.ws.rs.core.Configurable;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class StubRbacApiApplication extends RbacApiApplication {
  /**
   * Passed to the parent constructor as the cluster id, so every stub instance reports this same
   * id.
   */
  public static final String STUB_CLUSTER = "StubMetadataClusterId";

  static {
    // removes default JUL handlers, so all other logs will be SLF4J
    LogManager.getLogManager().reset();
    // routes messages from JUL System logger to SLF4J
    SLF4JBridgeHandler.install();
  }

  /**
   * Kept here because configureSecurityHandler reads the authentication method and realm from it.
   */
  private final RbacApiAppConfig config;
  private final AuthStore authStore;
  private final AuthenticateCallbackHandler authenticateCallbackHandler;
  private final List<String> validUsers;
  private final List<String> invalidUsers;

  public StubRbacApiApplication(
      RbacApiAppConfig config,
      Authorizer authorizer,
      AuthStore authStore,
      JwtProvider jwtProvider,
      AuthenticateCallbackHandler authenticateCallbackHandler,
      ConfluentAdmin confluentAdmin,
      List<String> validUsers,
      List<String> invalidUsers) {
    super(config, authorizer, authStore, jwtProvider, authenticateCallbackHandler, STUB_CLUSTER,
        confluentAdmin);
    this.config = config;
    this.authStore = authStore;
    this.authenticateCallbackHandler = authenticateCallbackHandler;
    this.validUsers = validUsers;
    this.invalidUsers = invalidUsers;
  }

  @Override
  public void setupResources(Configurable<?> config, RbacApiAppConfig appConfig) {
    // keep the default resources and add the swagger files resource
    super.setupResources(config, appConfig);
    config.register(new SwaggerFilesResource());
  }

  @Override
  public void stop() throws Exception {
    // release the port only after the server has stopped
    int portUsed = actualPort();
    System.out.println("Stub port used was " + portUsed);
    super.stop();
    StubApplicationUtil.releasePort(portUsed);
  }

  protected void configureSecurityHandler(ServletContextHandler context) {
    String authMethod = config.getString("authentication.method");

    // Any other method, or a missing one that yields null, returns without setting a security
    // handler here.
    if (!"BASIC".equals(authMethod)) {
      return;
    }

    String realm = config.getString("authentication.realm");
    LoginService backingLoginService = new MdsLoginService(realm, authStore.authCache(),
        authenticateCallbackHandler);
    ConstraintSecurityHandler securityHandler = createSecurityHandler();
    // The authenticator and login service are both set before the handler is attached to the
    // context.
    securityHandler.setAuthenticator(new StubInvalidAuthenticator(invalidUsers, validUsers));
    securityHandler.setLoginService(backingLoginService);
    context.setSecurityHandler(securityHandler);
  }
}
