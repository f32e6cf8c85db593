/*
 * A host and port pair; two instances are equal when both values match.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A host of a registered cluster and the port it serves on.
 */
public class HostInfo {
  private final String host;
  private final int port;

  @JsonCreator
  public HostInfo(@JsonProperty("host") String host, @JsonProperty("port") int port) {
    this.host = host;
    this.port = port;
  }

  /**
   * These accessors have no get prefix, so Jackson names the properties after the methods, host
   * and port. A port missing from the JSON becomes 0 under Jackson's default settings.
   */
  @JsonProperty
  public String host() {
    return host;
  }

  @JsonProperty
  public int port() {
    return port;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof HostInfo && Objects.equals(host, ((HostInfo) o).host)
        && port == ((HostInfo) o).port;
  }

  @Override
  public int hashCode() {
    return Objects.hash(host, port);
  }

  @Override
  public String toString() {
    return "HostInfo{host='" + host + "', port=" + port + "}";
  }
}
