package io.confluent.tokenapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of a request to revoke a token: the token, under the JSON key "auth_token" as in
 * AuthenticationResponse. Unknown fields are ignored when read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RevokeTokenRequest {
  private final String authenticationToken;

  @JsonCreator
  public RevokeTokenRequest(@JsonProperty("auth_token") String authenticationToken) {
    this.authenticationToken = authenticationToken;
  }

  @JsonProperty("auth_token")
  public String authenticationToken() {
    return authenticationToken;
  }

  @Override
  public String toString() {
    return "RevokeTokenRequest(<token>)";
  }
}
