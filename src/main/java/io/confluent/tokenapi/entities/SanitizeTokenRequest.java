package io.confluent.tokenapi.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The body of a request to sanitize a token. No caller sets any field yet, so it carries none;
 * it is written as {} and unknown fields are ignored when read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SanitizeTokenRequest {
  @Override
  public String toString() {
    return "SanitizeTokenRequest()";
  }
}
