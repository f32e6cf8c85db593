package io.confluent.tokenapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The token issued by an authenticate, impersonate or sanitize call, under the JSON key
 * "auth_token". Other keys the server adds are ignored when read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationResponse {
  private final String authenticationToken;

  @JsonCreator
  public AuthenticationResponse(@JsonProperty("auth_token") String authenticationToken) {
    this.authenticationToken = authenticationToken;
  }

  @JsonProperty("auth_token")
  public String authenticationToken() {
    return authenticationToken;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AuthenticationResponse)) {
      return false;
    }
    return Objects.equals(authenticationToken,
        ((AuthenticationResponse) o).authenticationToken);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(authenticationToken);
  }

  @Override
  public String toString() {
    return "AuthenticationResponse(<token>)";
  }
}
