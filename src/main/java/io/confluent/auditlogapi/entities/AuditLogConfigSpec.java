package io.confluent.auditlogapi.entities;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The audit log router configuration as served by the audit config endpoint. The typed parts it
 * is made of (destinations, routes, metadata) are not modelled yet, so its top-level JSON
 * properties are kept as they were read, in order, and written back unchanged.
 */
public class AuditLogConfigSpec {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final Map<String, JsonNode> properties = new LinkedHashMap<>();

  @JsonAnySetter
  void set(String name, JsonNode value) {
    properties.put(name, value);
  }

  @JsonAnyGetter
  public Map<String, JsonNode> properties() {
    return Collections.unmodifiableMap(properties);
  }

  /**
   * This spec as a JSON string.
   */
  public String toJson() {
    try {
      return MAPPER.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AuditLogConfigSpec)) {
      return false;
    }
    return properties.equals(((AuditLogConfigSpec) o).properties);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(properties);
  }

  @Override
  public String toString() {
    return toJson();
  }
}
