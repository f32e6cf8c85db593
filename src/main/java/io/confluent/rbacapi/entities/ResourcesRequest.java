/*
 * Carries the scope and resource patterns of a resource-role binding request from its JSON body to
 * the handlers. Jackson builds it through the annotated constructor, then bean validation checks
 * the class-level ValidScopeResourceType rule and the field constraints before any handler reads
 * the fields.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.rbacapi.validation.v1.ValidMdsScope;
import io.confluent.rbacapi.validation.v1.ValidResourcePattern;
import io.confluent.rbacapi.validation.v1.ValidScopeResourceType;
import io.confluent.security.authorizer.ResourcePattern;

import java.util.List;
import java.util.Objects;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

/**
 * A scope and the resource patterns to bind a resource role to, or unbind it from, in that scope.
 * Its constraints validate it as a request body; missing patterns stay null for them.
 */
@ValidScopeResourceType
public class ResourcesRequest {
  @ValidMdsScope
  private final MdsScope scope;
  /**
   * A body without resourcePatterns fails NotNull with the first message, while an empty list
   * passes NotNull and fails Size with the second; every element is then checked by
   * ValidResourcePattern.
   */
  @NotNull(message = "Adding a rolebinding for a resource role requires a Resource Request body")
  @Size(min = 1, message = "Role binding update of resource-scope role without any resources")
  private final List<@ValidResourcePattern ResourcePattern> resourcePatterns;

  @JsonCreator
  public ResourcesRequest(@JsonProperty("scope") MdsScope scope,
                          @JsonProperty("resourcePatterns")
                              List<ResourcePattern> resourcePatterns) {
    this.scope = scope;
    // The list is stored as given, not copied, so it stays shared with whoever passed it in.
    this.resourcePatterns = resourcePatterns;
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
    // Both fields may be null, hence Objects.equals; scopes compare through MdsScope.equals, which
    // looks at cluster name, path and clusters.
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
