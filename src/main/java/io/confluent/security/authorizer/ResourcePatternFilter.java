/*
 * Selects stored resource patterns by exact type and exact name. ANY, for the pattern type only,
 * is the one wildcard.
 */
package io.confluent.security.authorizer;

import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

/**
 * Selects resource patterns by type, name and pattern type; ANY matches every pattern type.
 */
public class ResourcePatternFilter {
  private final ResourceType resourceType;
  private final String name;
  private final PatternType patternType;

  public ResourcePatternFilter(ResourceType resourceType, String name, PatternType patternType) {
    this.resourceType = resourceType;
    this.name = name;
    this.patternType = patternType;
  }

  public boolean matches(ResourcePattern pattern) {
    // The name takes no wildcard: a filter on orders with ANY matches LITERAL or PREFIXED orders,
    // but not a pattern named *.
    return resourceType.equals(pattern.resourceType()) && Objects.equals(name, pattern.name())
        && (patternType == PatternType.ANY || patternType == pattern.patternType());
  }
}
