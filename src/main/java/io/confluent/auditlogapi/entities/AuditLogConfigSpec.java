/*
 * Jackson binds destinations, excludedPrincipals and metadata to typed fields through the
 * constructor and hands every other top-level property to the any-setter, which stores it as a raw
 * JSON tree. On output the any-getter writes those stored trees beside the typed fields. The
 * NON_NULL rule leaves out a null destinations or metadata, while excludedPrincipals is at worst
 * an empty list. toJson and toString share one mapper from the provider, and equality covers the
 * extra properties as well as the typed fields.
 */
package io.confluent.auditlogapi.entities;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The audit log router configuration as served by the audit config endpoint: where events go,
 * the principals whose events are left out, and the version of the configuration. Its other
 * top-level JSON properties (the routes, for one) are kept as they were read, in order, and
 * written back unchanged.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuditLogConfigSpec {
  private static final ObjectMapper MAPPER = MdsObjectMapperProvider.getObjectMapper();

  private final AuditLogConfigDestinations destinations;
  private final List<String> excludedPrincipals;
  private final AuditLogConfigMetadata metadata;
  /**
   * Filled only through the any-setter. LinkedHashMap keeps the extra properties in input order,
   * so output order matches input order.
   */
  private final Map<String, JsonNode> properties = new LinkedHashMap<>();

  @JsonCreator
  public AuditLogConfigSpec(
      @JsonProperty("destinations") AuditLogConfigDestinations destinations,
      @JsonProperty("excludedPrincipals") List<String> excludedPrincipals,
      @JsonProperty("metadata") AuditLogConfigMetadata metadata) {
    this.destinations = destinations;
    this.excludedPrincipals =
        excludedPrincipals == null ? Collections.emptyList() : new ArrayList<>(excludedPrincipals);
    this.metadata = metadata;
  }

  @JsonProperty("destinations")
  public AuditLogConfigDestinations getDestinations() {
    return destinations;
  }

  @JsonProperty("excludedPrincipals")
  public List<String> getExcludedPrincipals() {
    return Collections.unmodifiableList(excludedPrincipals);
  }

  @JsonProperty("metadata")
  public AuditLogConfigMetadata getMetadata() {
    return metadata;
  }

  /**
   * Package-private, so only Jackson, through the annotation, and code in this package can add
   * properties. A repeated name replaces the earlier value.
   */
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
      // JsonProcessingException is an IOException, so it fits UncheckedIOException; wrapping it
      // lets toString, which cannot throw checked exceptions, call this method.
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AuditLogConfigSpec)) {
      return false;
    }
    AuditLogConfigSpec that = (AuditLogConfigSpec) o;
    // destinations and metadata may be null, so they go through Objects.equals; the list and the
    // map are never null here.
    return Objects.equals(destinations, that.destinations)
        && excludedPrincipals.equals(that.excludedPrincipals)
        && Objects.equals(metadata, that.metadata) && properties.equals(that.properties);
  }

  @Override
  public int hashCode() {
    return Objects.hash(destinations, excludedPrincipals, metadata, properties);
  }

  @Override
  public String toString() {
    return toJson();
  }
}
