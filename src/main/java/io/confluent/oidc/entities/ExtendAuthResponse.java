package io.confluent.oidc.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The reply to a device-flow extend-auth call. No caller uses any field yet, so it carries none;
 * it is written as {} and unknown fields are ignored when read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtendAuthResponse {
  @Override
  public String toString() {
    return "ExtendAuthResponse()";
  }
}
