package io.confluent.oidc.resources;

import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.oidc.OidcIdentityProvider;
import io.confluent.oidc.entities.CheckDeviceAuthRequest;
import io.confluent.oidc.entities.CheckDeviceAuthResponse;
import io.confluent.oidc.entities.ExtendAuthResponse;
import io.confluent.oidc.entities.InitDeviceAuthResponse;
import io.confluent.tokenapi.entities.RefreshTokenRequest;
import io.confluent.tokenapi.jwt.JwtProvider;
import io.confluent.tokenapi.resources.TokenResource;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.CookieParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

/**
 * Login through the OpenID Connect identity provider (IdP), ending in this server's own token.
 * The browser code flow: authenticate answers the IdP's authorization URL and binds a fresh state
 * to the caller's page in a cookie; the callback checks that state, exchanges the code, verifies
 * the ID token and sets the session cookies (this server's token for the ID token's subject, and
 * the IdP's refresh token) before sending the browser back to the caller's page; check-session
 * refreshes a session that verifies; logout clears it. The device flow answers the same token in
 * JSON. While no IdP is configured, every route answers that OIDC login is not enabled.
 */
@Path("/security/1.0/oidc")
public class OidcResource {
  public static final String STATE_COOKIE = "oidc_state";
  public static final String SESSION_COOKIE = "auth_token";
  public static final String REFRESH_COOKIE = "refresh_token";

  private static final String REFRESH_TOKEN_GRANT = "refresh_token";
  private static final Base64.Encoder BASE64 = Base64.getUrlEncoder().withoutPadding();

  private final OidcIdentityProvider idp;
  private final JwtProvider jwtProvider;
  private final SecureRandom random = new SecureRandom();

  /**
   * @param idp the identity provider, or null when OIDC login is not enabled
   */
  public OidcResource(OidcIdentityProvider idp, JwtProvider jwtProvider) {
    this.idp = idp;
    this.jwtProvider = jwtProvider;
  }

  @GET
  @Path("/authenticate")
  @Produces(MediaType.TEXT_PLAIN)
  public Response authenticate(
      @NotNull(message = "No caller defined") @QueryParam("caller") String caller,
      @Context UriInfo uriInfo) {
    byte[] state = new byte[16];
    random.nextBytes(state);
    String stateValue = BASE64.encodeToString(state);
    return Response.ok(idp().authorizationUrl(callbackUri(uriInfo), stateValue))
        .cookie(cookie(STATE_COOKIE, stateValue + "."
            + BASE64.encodeToString(caller.getBytes(StandardCharsets.UTF_8)), -1))
        .build();
  }

  @GET
  @Path("/authorization-code/callback")
  public Response callback(@CookieParam(STATE_COOKIE) String stateCookie,
                           @QueryParam("state") String state, @QueryParam("code") String code,
                           @QueryParam("error") String error,
                           @QueryParam("error_description") String errorDescription,
                           @Context UriInfo uriInfo) {
    idp();
    if (error != null) {
      throw unauthorized("The identity provider answered " + error
          + (errorDescription == null ? "" : ": " + errorDescription));
    }
    if (stateCookie == null) {
      throw unauthorized("No OIDC state cookie");
    }
    String[] stateAndCaller = stateCookie.split("\\.", 2);
    if (stateAndCaller.length != 2 || !stateAndCaller[0].equals(state)) {
      throw unauthorized("The state does not match its cookie");
    }
    JsonNode tokens = grant("authorization_code",
        Map.of("code", String.valueOf(code), "redirect_uri", callbackUri(uriInfo)));
    URI caller = URI.create(
        new String(Base64.getUrlDecoder().decode(stateAndCaller[1]), StandardCharsets.UTF_8));
    return session(Response.seeOther(caller), tokens, null)
        .cookie(cookie(STATE_COOKIE, "", 0))
        .build();
  }

  /**
   * Refreshes a session whose token verifies through the IdP's refresh token.
   */
  @GET
  @Path("/check-session")
  public Response checkSession(@CookieParam(SESSION_COOKIE) String session,
                               @CookieParam(REFRESH_COOKIE) String refreshToken) {
    idp();
    if (session == null || refreshToken == null) {
      throw unauthorized("No session");
    }
    try {
      jwtProvider.verifyToken(session);
    } catch (IllegalArgumentException e) {
      throw unauthorized("The session does not verify");
    }
    JsonNode tokens = grant(REFRESH_TOKEN_GRANT, Map.of("refresh_token", refreshToken));
    return session(Response.ok(), tokens, refreshToken).build();
  }

  /**
   * Clears the session cookies and answers the IdP's end-session URL, empty where it has none.
   */
  @POST
  @Path("/logout")
  @Produces(MediaType.TEXT_PLAIN)
  public Response logout() {
    String endSessionUrl = idp().endSessionUrl();
    return Response.ok(endSessionUrl == null ? "" : endSessionUrl)
        .cookie(cookie(SESSION_COOKIE, "", 0), cookie(REFRESH_COOKIE, "", 0))
        .build();
  }

  @POST
  @Path("/device/authenticate")
  @Produces(MediaType.APPLICATION_JSON)
  public InitDeviceAuthResponse deviceAuthenticate() {
    JsonNode auth = granted(idp().deviceAuthorization());
    return new InitDeviceAuthResponse(auth.path("device_code").asText(),
        auth.path("user_code").asText(), auth.path("verification_uri").asText(),
        auth.path("interval").asLong(5), auth.path("expires_in").asLong());
  }

  /**
   * Pending while the IdP waits for the user to approve, then this server's token.
   */
  @POST
  @Path("/device/check-auth")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public CheckDeviceAuthResponse checkAuth(@Valid @NotNull(message = "No request body")
                                           CheckDeviceAuthRequest request) {
    JsonNode tokens = idp().token(OidcIdentityProvider.DEVICE_CODE_GRANT,
        Map.of("device_code", request.deviceCode()));
    String error = tokens.path("error").asText();
    if ("authorization_pending".equals(error) || "slow_down".equals(error)) {
      return new CheckDeviceAuthResponse(false, null, null, null);
    }
    granted(tokens);
    return new CheckDeviceAuthResponse(true, issueToken(tokens),
        tokens.path("refresh_token").asText(null), expiresIn(tokens));
  }

  @POST
  @Path("/device/extend-auth")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public ExtendAuthResponse extendAuth(@Valid @NotNull(message = "No request body")
                                       RefreshTokenRequest request) {
    JsonNode tokens = grant(REFRESH_TOKEN_GRANT,
        Map.of("refresh_token", request.refreshToken()));
    return new ExtendAuthResponse(issueToken(tokens),
        tokens.path("refresh_token").asText(request.refreshToken()), expiresIn(tokens));
  }

  private OidcIdentityProvider idp() {
    if (idp == null) {
      throw TokenResource.error(Response.Status.BAD_REQUEST, "OIDC login is not enabled");
    }
    return idp;
  }

  private static String callbackUri(UriInfo uriInfo) {
    return uriInfo.getBaseUriBuilder().path(OidcResource.class)
        .path(OidcResource.class, "callback").build().toString();
  }

  private JsonNode grant(String grantType, Map<String, String> params) {
    return granted(idp().token(grantType, params));
  }

  private static JsonNode granted(JsonNode answer) {
    if (answer.has("error")) {
      throw unauthorized("The identity provider refused: " + answer.path("error").asText());
    }
    return answer;
  }

  /**
   * This server's token for the subject of the ID token among the IdP's tokens.
   */
  private String issueToken(JsonNode tokens) {
    String subject;
    try {
      subject = idp().subject(tokens.path("id_token").asText());
    } catch (IllegalArgumentException e) {
      throw unauthorized(e.getMessage());
    }
    return jwtProvider.issueToken(subject, Collections.emptyMap());
  }

  /**
   * Sets the session cookies; the IdP's new refresh token, else the given one, is kept.
   */
  private Response.ResponseBuilder session(Response.ResponseBuilder builder, JsonNode tokens,
                                           String refreshToken) {
    return builder.cookie(cookie(SESSION_COOKIE, issueToken(tokens), -1),
        cookie(REFRESH_COOKIE, tokens.path("refresh_token").asText(refreshToken), -1));
  }

  private static Long expiresIn(JsonNode tokens) {
    return tokens.has("expires_in") ? tokens.get("expires_in").asLong() : null;
  }

  /**
   * An HTTP-only cookie for the whole server; maxAge -1 lasts the browser session, 0 clears it.
   */
  private static NewCookie cookie(String name, String value, int maxAge) {
    return new NewCookie.Builder(name).value(value).path("/").httpOnly(true).maxAge(maxAge)
        .build();
  }

  private static WebApplicationException unauthorized(String message) {
    return TokenResource.error(Response.Status.UNAUTHORIZED, message);
  }
}
