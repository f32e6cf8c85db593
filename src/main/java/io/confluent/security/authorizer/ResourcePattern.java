/*
 * Describes one resource, or a set of resources sharing a name prefix, of one type. It converts to
 * and from Kafka's ResourcePattern and decides whether it covers a given resource. Values compare
 * on type, name and pattern type together.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

/**
 * A resource, or a set of resources by name prefix, of one resource type. Built from a type name
 * with no pattern type, as from JSON without one, it is LITERAL.
 */
public class ResourcePattern {
  private final ResourceType resourceType;
  private final String name;
  private final PatternType patternType;

  public ResourcePattern(ResourceType resourceType, String name, PatternType patternType) {
    this.resourceType = resourceType;
    this.name = name;
    this.patternType = patternType;
  }

  @JsonCreator
  public ResourcePattern(@JsonProperty("resourceType") String resourceType,
                         @JsonProperty("name") String name,
                         @JsonProperty("patternType") PatternType patternType) {
    // A null type string gives a null resourceType, not a ResourceType with a null name.
    this(resourceType == null ? null : new ResourceType(resourceType), name,
        patternType == null ? PatternType.LITERAL : patternType);
  }

  public static ResourcePattern from(org.apache.kafka.common.resource.ResourcePattern pattern) {
    return new ResourcePattern(ResourceType.of(pattern.resourceType()), pattern.name(),
        pattern.patternType());
  }

  public static org.apache.kafka.common.resource.ResourcePattern to(ResourcePattern pattern) {
    // Needs a non-null resourceType, whose name is turned back to upper snake case, so Topic maps
    // to Kafka's TOPIC.
    return new org.apache.kafka.common.resource.ResourcePattern(pattern.resourceType.toKafka(),
        pattern.name, pattern.patternType);
  }

  @JsonProperty
  public ResourceType resourceType() {
    return resourceType;
  }

  @JsonProperty
  public String name() {
    return name;
  }

  @JsonProperty
  public PatternType patternType() {
    return patternType;
  }

  /**
   * True when this pattern covers the named resource of the given type.
   */
  public boolean matches(ResourceType type, String resourceName) {
    // The types must be equal first, so a Topic pattern never covers a Group resource, even when
    // the names agree.
    if (!resourceType.equals(type)) {
      return false;
    }
    if (patternType == PatternType.PREFIXED) {
      // Prefix match: a PREFIXED pattern named orders- covers orders-eu and orders- itself, but
      // not eu-orders.
      return resourceName.startsWith(name);
    }
    // Any other pattern type needs an exact name match, except that a name of * covers every name
    // of the type.
    return "*".equals(name) || name.equals(resourceName);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourcePattern)) {
      return false;
    }
    ResourcePattern that = (ResourcePattern) o;
    return Objects.equals(resourceType, that.resourceType) && Objects.equals(name, that.name)
        && patternType == that.patternType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceType, name, patternType);
  }

  @Override
  public String toString() {
    return resourceType + ":" + patternType + ":" + name;
  }
}
