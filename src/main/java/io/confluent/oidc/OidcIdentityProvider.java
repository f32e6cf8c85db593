package io.confluent.oidc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;

/**
 * The OpenID Connect identity provider (IdP) that users log in through, as this server's client
 * of it: its endpoints come from the issuer's /.well-known/openid-configuration, read at first
 * use; the client authenticates to the token endpoint with HTTP BASIC; ID tokens verify through
 * the IdP's JWKS, issuer, this client as audience and expiry.
 */
public class OidcIdentityProvider {
  public static final String DEVICE_CODE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final String issuer;
  private final String clientId;
  private final String clientSecret;
  private final HttpClient httpClient = HttpClient.newHttpClient();
  private JsonNode discovery;
  private JwtConsumer idTokenConsumer;

  public OidcIdentityProvider(String issuer, String clientId, String clientSecret) {
    this.issuer = issuer.replaceAll("/+$", "");
    this.clientId = clientId;
    this.clientSecret = clientSecret;
  }

  private synchronized JsonNode discovery() {
    if (discovery == null) {
      JsonNode document = send(HttpRequest.newBuilder(
          URI.create(issuer + "/.well-known/openid-configuration")).GET().build());
      idTokenConsumer = new JwtConsumerBuilder()
          .setVerificationKeyResolver(new HttpsJwksVerificationKeyResolver(
              new HttpsJwks(document.path("jwks_uri").asText())))
          .setExpectedIssuer(document.path("issuer").asText())
          .setExpectedAudience(clientId)
          .setRequireExpirationTime()
          .setRequireSubject()
          .build();
      discovery = document;
    }
    return discovery;
  }

  /**
   * The URL that starts the code flow at the IdP, which sends the user back to redirectUri.
   */
  public String authorizationUrl(String redirectUri, String state) {
    Map<String, String> query = new LinkedHashMap<>();
    query.put("response_type", "code");
    query.put("client_id", clientId);
    query.put("redirect_uri", redirectUri);
    query.put("scope", "openid");
    query.put("state", state);
    return discovery().path("authorization_endpoint").asText() + "?" + form(query);
  }

  /**
   * The IdP's end-session URL, or null when it has none.
   */
  public String endSessionUrl() {
    JsonNode endSession = discovery().get("end_session_endpoint");
    return endSession == null ? null : endSession.asText();
  }

  /**
   * The device code, user code, verification URI, interval and expiry of a new device flow.
   */
  public JsonNode deviceAuthorization() {
    Map<String, String> params = new LinkedHashMap<>();
    params.put("client_id", clientId);
    params.put("scope", "openid");
    return post(discovery().path("device_authorization_endpoint").asText(), params);
  }

  /**
   * The token endpoint's answer to a grant with the given parameters, its error answer too.
   */
  public JsonNode token(String grantType, Map<String, String> grantParams) {
    Map<String, String> params = new LinkedHashMap<>();
    params.put("grant_type", grantType);
    params.put("client_id", clientId);
    params.putAll(grantParams);
    return post(discovery().path("token_endpoint").asText(), params);
  }

  /**
   * The subject of an ID token that verifies.
   *
   * @throws IllegalArgumentException when the ID token does not verify
   */
  public String subject(String idToken) {
    discovery();
    try {
      return idTokenConsumer.processToClaims(idToken).getClaimValueAsString("sub");
    } catch (InvalidJwtException e) {
      throw new IllegalArgumentException("The ID token does not verify: " + e.getMessage(), e);
    }
  }

  private JsonNode post(String uri, Map<String, String> params) {
    String credentials = URLEncoder.encode(clientId, StandardCharsets.UTF_8) + ":"
        + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8);
    return send(HttpRequest.newBuilder(URI.create(uri))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .header("Authorization", "Basic " + Base64.getEncoder()
            .encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
        .POST(HttpRequest.BodyPublishers.ofString(form(params)))
        .build());
  }

  private JsonNode send(HttpRequest request) {
    try {
      return MAPPER.readTree(
          httpClient.send(request, HttpResponse.BodyHandlers.ofString()).body());
    } catch (IOException e) {
      throw new UncheckedIOException("The identity provider cannot be reached", e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while calling the identity provider", e);
    }
  }

  private static String form(Map<String, String> params) {
    return params.entrySet().stream()
        .map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
            + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
        .collect(Collectors.joining("&"));
  }
}
