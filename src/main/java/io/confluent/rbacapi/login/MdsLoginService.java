/*
 * Serves as Jetty's LoginService for BASIC authentication. login passes the username and password
 * to the SASL/PLAIN callback handler and, if it reports success, builds a user identity through
 * the current identity service. validate and logout keep no per-user state.
 */
package io.confluent.rbacapi.login;

import io.confluent.security.auth.metadata.AuthCache;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import jakarta.servlet.ServletRequest;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;

/**
 * Checks BASIC credentials with the callback handler the broker uses for SASL/PLAIN; the auth
 * cache is taken for the callers' sake and not read.
 */
public class MdsLoginService implements LoginService {
  private final String realm;
  private final AuthenticateCallbackHandler callbackHandler;
  /**
   * setIdentityService replaces this default; login uses whichever service is current.
   */
  private IdentityService identityService = new DefaultIdentityService();

  public MdsLoginService(String realm, AuthCache authCache,
                         AuthenticateCallbackHandler callbackHandler) {
    this.realm = realm;
    this.callbackHandler = callbackHandler;
  }

  @Override
  public String getName() {
    return realm;
  }

  @Override
  public UserIdentity login(String username, Object credentials, ServletRequest request) {
    // Null tells Jetty the login failed, which is also the answer for missing input.
    if (username == null || credentials == null) {
      return null;
    }
    NameCallback nameCallback = new NameCallback("username: ", username);
    // Whatever credentials object Jetty passes is turned into the password through toString.
    PlainAuthenticateCallback passwordCallback =
        new PlainAuthenticateCallback(credentials.toString().toCharArray());
    try {
      callbackHandler.handle(new Callback[]{nameCallback, passwordCallback});
    } catch (IOException | UnsupportedCallbackException e) {
      return null;
    }
    if (!passwordCallback.authenticated()) {
      return null;
    }
    // The principal's name is just the username, with no type prefix.
    Principal principal = () -> username;
    Subject subject = new Subject();
    subject.getPrincipals().add(principal);
    return identityService.newUserIdentity(subject, principal, new String[]{"**"});
  }

  @Override
  public boolean validate(UserIdentity user) {
    // An identity is accepted again without asking the handler a second time.
    return true;
  }

  @Override
  public IdentityService getIdentityService() {
    return identityService;
  }

  @Override
  public void setIdentityService(IdentityService identityService) {
    this.identityService = identityService;
  }

  @Override
  public void logout(UserIdentity user) {
  }
}
