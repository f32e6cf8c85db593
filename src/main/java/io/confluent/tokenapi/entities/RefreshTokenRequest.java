package io.confluent.tokenapi.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The body of a request to refresh a token. No caller sets any field yet, so it carries none;
 * it is written as {} and unknown fields are ignored when read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RefreshTokenRequest {
  @Override
  public String toString() {
    return "RefreshTokenRequest()";
  }
}
