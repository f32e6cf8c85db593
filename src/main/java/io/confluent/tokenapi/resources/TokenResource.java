package io.confluent.tokenapi.resources;

import io.confluent.common.security.auth.entity.ImpersonateTokenRequest;
import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.tokenapi.entities.AuthenticationResponse;
import io.confluent.tokenapi.entities.RevokeTokenRequest;
import io.confluent.tokenapi.entities.SanitizeTokenRequest;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.security.Principal;
import java.util.Collections;
import java.util.function.Supplier;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

/**
 * The token routes: a token for the authenticated caller, a token with only the standard claims
 * of another, a token for a user whom an impersonation super user names, and revoking a token.
 * Without a token key they answer 500, with an invalid token in the body 400.
 */
@Path("/security/1.0")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class TokenResource {
  /**
   * The claim of an impersonation token that names the caller who asked for it.
   */
  private static final String PROXY_CLAIM = "cp_proxy";

  private final JwtProvider jwtProvider;
  private final RbacApiAppConfig config;

  public TokenResource(JwtProvider jwtProvider, RbacApiAppConfig config) {
    this.jwtProvider = jwtProvider;
    this.config = config;
  }

  @GET
  @Path("/authenticate")
  public AuthenticationResponse authenticate(@Context SecurityContext securityContext) {
    return authenticate(jwtProvider, securityContext);
  }

  @POST
  @Path("/token/sanitize")
  public AuthenticationResponse sanitize(SanitizeTokenRequest request) {
    return token(() -> jwtProvider.sanitizeToken(request.authenticationToken()));
  }

  /**
   * Only an impersonation super user may ask, only for a user, and not for a protected one.
   */
  @POST
  @Path("/impersonate")
  public AuthenticationResponse impersonate(@Context SecurityContext securityContext,
                                            ImpersonateTokenRequest request) {
    String caller = caller(securityContext);
    if (!config.parseUsers(config.getString(RbacApiAppConfig.IMPERSONATION_SUPER_USERS_CONFIG))
        .contains(caller)) {
      throw error(Response.Status.FORBIDDEN, "The caller may not impersonate others");
    }
    if (!ImpersonateTokenRequest.PrincipalType.USER.type.equals(request.principalType())) {
      throw error(Response.Status.BAD_REQUEST, "Only users can be impersonated");
    }
    if (config.parseUsers(
        config.getString(RbacApiAppConfig.IMPERSONATION_PROTECTED_USERS_CONFIG))
        .contains(request.principal())) {
      throw error(Response.Status.FORBIDDEN, "The principal may not be impersonated");
    }
    return token(() -> jwtProvider.issueToken(request.principal(),
        Collections.singletonMap(PROXY_CLAIM, caller)));
  }

  /**
   * Answers no token: the given one no longer verifies.
   */
  @POST
  @Path("/token/revoke")
  public AuthenticationResponse revoke(RevokeTokenRequest request) {
    return token(() -> {
      jwtProvider.revokeToken(request.authenticationToken());
      return null;
    });
  }

  static AuthenticationResponse authenticate(JwtProvider jwtProvider,
                                             SecurityContext securityContext) {
    String caller = caller(securityContext);
    return token(() -> jwtProvider.issueToken(caller, Collections.emptyMap()));
  }

  private static String caller(SecurityContext securityContext) {
    Principal principal = securityContext.getUserPrincipal();
    if (principal == null) {
      throw error(Response.Status.UNAUTHORIZED, "No authenticated caller");
    }
    return principal.getName();
  }

  private static AuthenticationResponse token(Supplier<String> tokenSupplier) {
    try {
      return new AuthenticationResponse(tokenSupplier.get());
    } catch (IllegalArgumentException e) {
      throw error(Response.Status.BAD_REQUEST, e.getMessage());
    } catch (IllegalStateException e) {
      throw error(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }

  public static WebApplicationException error(Response.Status status, String message) {
    return new WebApplicationException(message, Response.status(status)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new ErrorResponse(status.getStatusCode(), status.getFamily().toString(), message))
        .build());
  }

  /**
   * The token for the authenticated caller under the v2alpha1 prefix.
   */
  @Path("/security/v2alpha1")
  @Produces(MediaType.APPLICATION_JSON)
  public static class V2 {
    private final JwtProvider jwtProvider;

    public V2(JwtProvider jwtProvider) {
      this.jwtProvider = jwtProvider;
    }

    @GET
    @Path("/authenticate")
    public AuthenticationResponse authenticate(@Context SecurityContext securityContext) {
      return TokenResource.authenticate(jwtProvider, securityContext);
    }
  }
}
