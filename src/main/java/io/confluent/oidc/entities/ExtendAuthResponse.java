package io.confluent.oidc.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The reply to a device-flow extend-auth call: a new token of this server, the identity
 * provider's new refresh token and the seconds until the identity provider's token expires.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtendAuthResponse {
  private final String authToken;
  private final String refreshToken;
  private final Long expiresIn;

  @JsonCreator
  public ExtendAuthResponse(@JsonProperty("auth_token") String authToken,
                            @JsonProperty("refresh_token") String refreshToken,
                            @JsonProperty("expires_in") Long expiresIn) {
    this.authToken = authToken;
    this.refreshToken = refreshToken;
    this.expiresIn = expiresIn;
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
    return "ExtendAuthResponse(<tokens>)";
  }
}
