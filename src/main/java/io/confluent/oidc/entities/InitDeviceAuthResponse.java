package io.confluent.oidc.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The reply that starts a device-flow authentication: the identity provider's device code, the
 * user code to enter at its verification URI, the seconds to wait between check-auth calls and
 * the seconds until the codes expire.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InitDeviceAuthResponse {
  private final String deviceCode;
  private final String userCode;
  private final String verificationUri;
  private final long interval;
  private final long expiresIn;

  @JsonCreator
  public InitDeviceAuthResponse(@JsonProperty("device_code") String deviceCode,
                                @JsonProperty("user_code") String userCode,
                                @JsonProperty("verification_uri") String verificationUri,
                                @JsonProperty("interval") long interval,
                                @JsonProperty("expires_in") long expiresIn) {
    this.deviceCode = deviceCode;
    this.userCode = userCode;
    this.verificationUri = verificationUri;
    this.interval = interval;
    this.expiresIn = expiresIn;
  }

  @JsonProperty("device_code")
  public String deviceCode() {
    return deviceCode;
  }

  @JsonProperty("user_code")
  public String userCode() {
    return userCode;
  }

  @JsonProperty("verification_uri")
  public String verificationUri() {
    return verificationUri;
  }

  @JsonProperty("interval")
  public long interval() {
    return interval;
  }

  @JsonProperty("expires_in")
  public long expiresIn() {
    return expiresIn;
  }

  @Override
  public String toString() {
    return "InitDeviceAuthResponse(" + userCode + ", " + verificationUri + ")";
  }
}
