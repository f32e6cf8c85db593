/*
 * Wraps the version string of an audit log configuration for Jackson; equality and hash depend
 * only on that string, and two null versions compare equal.
 */
package io.confluent.auditlogapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * What is known of an audit log configuration besides its content: the version it has.
 */
public class AuditLogConfigMetadata {
  /**
   * Kept exactly as given: not parsed or checked here, so any string or null is stored.
   */
  private final String resourceVersion;

  @JsonCreator
  public AuditLogConfigMetadata(@JsonProperty("resourceVersion") String resourceVersion) {
    this.resourceVersion = resourceVersion;
  }

  @JsonProperty("resourceVersion")
  public String getResourceVersion() {
    return resourceVersion;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AuditLogConfigMetadata
        && Objects.equals(resourceVersion, ((AuditLogConfigMetadata) o).resourceVersion);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(resourceVersion);
  }
}
