package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A scope and the resource patterns to bind a resource role to, or unbind it from, in that scope.
 */
public class ResourcesRequest {
  private final MdsScope scope;
  private final List<ResourcePattern> resourcePatterns;

  @JsonCreator
  public ResourcesRequest(@JsonProperty("scope") MdsScope scope,
                          @JsonProperty("resourcePatterns")
                              List<ResourcePattern> resourcePatterns) {
    this.scope = scope;
    this.resourcePatterns =
        resourcePatterns == null ? Collections.emptyList() : resourcePatterns;
  }

  @JsonProperty
  public MdsScope scope() {
    return scope;
  }

  @JsonProperty
  public List<ResourcePattern> resourcePatterns() {
    return resourcePatterns;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourcesRequest)) {
      return false;
    }
    ResourcesRequest that = (ResourcesRequest) o;
    return Objects.equals(scope, that.scope)
        && Objects.equals(resourcePatterns, that.resourcePatterns);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scope, resourcePatterns);
  }

  @Override
  public String toString() {
    return "ResourcesRequest(" + scope + ", " + resourcePatterns + ")";
  }
}
