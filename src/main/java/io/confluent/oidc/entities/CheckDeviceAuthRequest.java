/*
 * Binds the device_code field of a check-auth body and ignores any other fields; the NotNull
 * constraint rejects a body without it when the request is validated.
 */
package io.confluent.oidc.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

/**
 * The body of a device-flow check-auth call: the device code that device/authenticate answered.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckDeviceAuthRequest {
  @NotNull(message = "No device_code defined")
  private final String deviceCode;

  @JsonCreator
  public CheckDeviceAuthRequest(@JsonProperty("device_code") String deviceCode) {
    this.deviceCode = deviceCode;
  }

  @JsonProperty("device_code")
  public String deviceCode() {
    return deviceCode;
  }

  @Override
  public String toString() {
    // The device code is left out of the string form, so logging the request does not print it.
    return "CheckDeviceAuthRequest(<device code>)";
  }
}
