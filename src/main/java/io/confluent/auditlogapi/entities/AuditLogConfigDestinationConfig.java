/*
 * Holds one audit log topic's retention in milliseconds as a Jackson value object with the single
 * property retentionMs; two instances are equal when their retention values are equal, and two
 * nulls count as equal.
 */
package io.confluent.auditlogapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The settings of one audit log topic: how long its events are kept, in milliseconds.
 */
public class AuditLogConfigDestinationConfig {
  /**
   * Null when the JSON leaves retentionMs out; nothing here checks the value's range.
   */
  private final Long retentionMs;

  @JsonCreator
  public AuditLogConfigDestinationConfig(@JsonProperty("retentionMs") Long retentionMs) {
    this.retentionMs = retentionMs;
  }

  @JsonProperty("retentionMs")
  public Long getRetentionMs() {
    return retentionMs;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AuditLogConfigDestinationConfig
        && Objects.equals(retentionMs, ((AuditLogConfigDestinationConfig) o).retentionMs);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(retentionMs);
  }
}
