/*
 * Describes one request to be checked: a scope, a resource type, a resource name and an operation.
 * It is read from and written to JSON through Jackson.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An operation on a named resource in a scope, as asked of an Authorizer.
 */
public class Action {
  private final Scope scope;
  private final ResourceType resourceType;
  private final String resourceName;
  private final Operation operation;

  @JsonCreator
  public Action(@JsonProperty("scope") Scope scope,
                @JsonProperty("resourceType") ResourceType resourceType,
                @JsonProperty("resourceName") String resourceName,
                @JsonProperty("operation") Operation operation) {
    this.scope = scope;
    this.resourceType = resourceType;
    this.resourceName = resourceName;
    this.operation = operation;
  }

  /**
   * The accessor names lack a get prefix, so Jackson finds them only through this annotation. It
   * exposes each one under its method name, which matches the creator's property names, so JSON
   * round-trips.
   */
  @JsonProperty
  public Scope scope() {
    return scope;
  }

  @JsonProperty
  public ResourceType resourceType() {
    return resourceType;
  }

  @JsonProperty
  public String resourceName() {
    return resourceName;
  }

  @JsonProperty
  public Operation operation() {
    return operation;
  }
}
