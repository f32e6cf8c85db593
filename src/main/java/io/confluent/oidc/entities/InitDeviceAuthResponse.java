package io.confluent.oidc.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The reply that starts a device-flow authentication. No caller uses any field yet, so it
 * carries none; it is written as {} and unknown fields are ignored when read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InitDeviceAuthResponse {
  @Override
  public String toString() {
    return "InitDeviceAuthResponse()";
  }
}
