/*
 * Groups the bootstrap servers of the audit log cluster with the settings of each topic, keyed by
 * topic name, for Jackson to read and write. The constructor copies both inputs, so later changes
 * by the caller do not reach this object, and the getters hand out read-only views of the copies.
 */
package io.confluent.auditlogapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Where audit log events go: the bootstrap servers of the cluster that holds the audit log
 * topics, and the settings of each topic by name.
 */
public class AuditLogConfigDestinations {
  private final List<String> bootstrapServers;
  private final Map<String, AuditLogConfigDestinationConfig> topics;

  @JsonCreator
  public AuditLogConfigDestinations(
      @JsonProperty("bootstrapServers") List<String> bootstrapServers,
      @JsonProperty("topics") Map<String, AuditLogConfigDestinationConfig> topics) {
    // A missing bootstrapServers property becomes an empty list rather than null, so equals and
    // hashCode never meet a null list.
    this.bootstrapServers =
        bootstrapServers == null ? Collections.emptyList() : new ArrayList<>(bootstrapServers);
    // LinkedHashMap keeps the topics in the order they were given, so serialisation writes them
    // back in that order; a missing map becomes empty.
    this.topics = topics == null ? Collections.emptyMap() : new LinkedHashMap<>(topics);
  }

  @JsonProperty("bootstrapServers")
  public List<String> getBootstrapServers() {
    return Collections.unmodifiableList(bootstrapServers);
  }

  @JsonProperty("topics")
  public Map<String, AuditLogConfigDestinationConfig> getTopics() {
    return Collections.unmodifiableMap(topics);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AuditLogConfigDestinations)) {
      return false;
    }
    AuditLogConfigDestinations that = (AuditLogConfigDestinations) o;
    // Map equality ignores key order, so the same topics in a different order still compare equal.
    // List equality needs the same servers in the same order.
    return bootstrapServers.equals(that.bootstrapServers) && topics.equals(that.topics);
  }

  @Override
  public int hashCode() {
    return Objects.hash(bootstrapServers, topics);
  }
}
