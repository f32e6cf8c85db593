package io.confluent.oidc.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The reply to a device-flow check-auth call: pending (complete false, nothing else) until the
 * user has approved, then this server's token, the identity provider's refresh token and the
 * seconds until the identity provider's token expires.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CheckDeviceAuthResponse {
  private final boolean complete;
  private final String authToken;
  private final String refreshToken;
  private final Long expiresIn;

  @JsonCreator
  public CheckDeviceAuthResponse(@JsonProperty("complete") boolean complete,
                                 @JsonProperty("auth_token") String authToken,
                                 @JsonProperty("refresh_token") String refreshToken,
                                 @JsonProperty("expires_in") Long expiresIn) {
    this.complete = complete;
    this.authToken = authToken;
    this.refreshToken = refreshToken;
    this.expiresIn = expiresIn;
  }

  @JsonProperty("complete")
  public boolean complete() {
    return complete;
  }

  @JsonProperty("auth_token")
  public String authToken() {
    return authToken;
  }

  @JsonProperty("refresh_token")
  public String refreshToken() {
    return refreshToken;
  }

  @JsonProperty("expires_in")
  public Long expiresIn() {
    return expiresIn;
  }

  @Override
  public String toString() {
    return "CheckDeviceAuthResponse(complete=" + complete + ")";
  }
}
