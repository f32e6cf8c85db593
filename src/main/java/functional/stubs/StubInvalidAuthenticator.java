package functional.stubs;

import java.util.List;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Authentication;

/**
 * BASIC authenticator of the stub: a user on the invalid list who logs in makes the server fail
 * with an unchecked exception, so error handling of a broken security context can be tried.
 */
public class StubInvalidAuthenticator extends BasicAuthenticator {
  public static final String AUTH_EXCEPTION_MESSAGE = "stub invalid user";

  private final List<String> invalidUsers;
  private final List<String> validUsers;

  public StubInvalidAuthenticator(List<String> invalidUsers, List<String> validUsers) {
    this.invalidUsers = invalidUsers;
    this.validUsers = validUsers;
  }

  @Override
  public Authentication validateRequest(ServletRequest req, ServletResponse res, boolean mandatory)
      throws ServerAuthException {
    Authentication authentication = super.validateRequest(req, res, mandatory);
    if (authentication instanceof UserAuthentication) {
      String user = ((UserAuthentication) authentication).getUserIdentity().getUserPrincipal()
          .getName();
      if (invalidUsers.contains(user) && !validUsers.contains(user)) {
        throw new RuntimeException(AUTH_EXCEPTION_MESSAGE);
      }
    }
    return authentication;
  }
}
