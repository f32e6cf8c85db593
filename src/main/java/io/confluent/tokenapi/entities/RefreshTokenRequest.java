/*
 * Carries a refresh token, read from the JSON key refresh_token, with other keys ignored.
 */
package io.confluent.tokenapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

/**
 * The body of a request to refresh a token: the identity provider's refresh token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RefreshTokenRequest {
  /**
   * When bean validation runs, it reports this message if the key is missing or null.
   */
  @NotNull(message = "No refresh_token defined")
  private final String refreshToken;

  @JsonCreator
  public RefreshTokenRequest(@JsonProperty("refresh_token") String refreshToken) {
    this.refreshToken = refreshToken;
  }

  @JsonProperty("refresh_token")
  public String refreshToken() {
    return refreshToken;
  }

  @Override
  public String toString() {
    // Masks the token so that printing or logging the request does not reveal it.
    return "RefreshTokenRequest(<refresh token>)";
  }
}
