/*
 * Describes what one role grants: a scope type, a flag for whether bindings name resources, and
 * operation lists per resource type. Policies are built directly or from JSON through fromJson,
 * which derives the flag from the scope type when the JSON omits it. operations then merges the
 * lists that apply to one resource type, with All matching every type.
 */
package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * What a role allows: the operations it grants on each resource type, and whether a binding of
 * the role names resources ("Resource" scope type) or covers the whole cluster ("Cluster").
 */
public class AccessPolicy {
  public static final String RESOURCE_SCOPE_TYPE = "Resource";

  private final String scopeType;
  private final boolean bindWithResource;
  private final List<ResourceOperations> allowedOperations;

  public AccessPolicy(String scopeType, Collection<ResourceOperations> allowedOperations) {
    // The flag follows the scope type without regard to case: Resource or resource give true,
    // while Cluster or null give false.
    this(scopeType, RESOURCE_SCOPE_TYPE.equalsIgnoreCase(scopeType), allowedOperations);
  }

  public AccessPolicy(String scopeType, boolean bindWithResource,
                      Collection<ResourceOperations> allowedOperations) {
    this.scopeType = scopeType;
    this.bindWithResource = bindWithResource;
    // A null list becomes empty, so operations then returns nothing instead of failing.
    this.allowedOperations = allowedOperations == null
        ? Collections.emptyList() : new ArrayList<>(allowedOperations);
  }

  /**
   * A policy read without bindWithResource binds with resources when its scope type is "Resource".
   */
  @JsonCreator
  static AccessPolicy fromJson(@JsonProperty("scopeType") String scopeType,
                               @JsonProperty("bindWithResource") Boolean bindWithResource,
                               @JsonProperty("allowedOperations") Collection<ResourceOperations> allowedOperations) {
    // An explicit flag wins even when it disagrees with the scope type, so scopeType Cluster with
    // bindWithResource true binds with resources.
    return bindWithResource == null ? new AccessPolicy(scopeType, allowedOperations)
        : new AccessPolicy(scopeType, bindWithResource, allowedOperations);
  }

  @JsonProperty
  public String scopeType() {
    return scopeType;
  }

  @JsonProperty
  public boolean bindWithResource() {
    return bindWithResource;
  }

  @JsonProperty
  public List<ResourceOperations> allowedOperations() {
    return Collections.unmodifiableList(allowedOperations);
  }

  /**
   * The operations granted on a resource type, including those granted on "All" resource types.
   */
  public Collection<String> operations(String resourceType) {
    // Builds a fresh mutable list on each call. Entries are added in list order, and duplicates
    // are kept.
    List<String> operations = new ArrayList<>();
    for (ResourceOperations resourceOperations : allowedOperations) {
      // The resourceType of each entry must be non-null. Example: entries Topic:[Read] and
      // All:[Describe] give [Read, Describe] for Topic and [Describe] for Group.
      if (resourceOperations.resourceType().equals(resourceType)
          || resourceOperations.resourceType().equals("All")) {
        operations.addAll(resourceOperations.operations());
      }
    }
    return operations;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AccessPolicy)) {
      return false;
    }
    AccessPolicy that = (AccessPolicy) o;
    // The operation lists compare in order, so the same entries in a different order make a
    // different policy.
    return Objects.equals(scopeType, that.scopeType) && bindWithResource == that.bindWithResource
        && allowedOperations.equals(that.allowedOperations);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scopeType, bindWithResource, allowedOperations);
  }

  /**
   * Names one resource type, or All, with the operation names granted on it. A null operation list
   * becomes empty.
   */
  public static class ResourceOperations {
    private final String resourceType;
    private final List<String> operations;

    @JsonCreator
    public ResourceOperations(@JsonProperty("resourceType") String resourceType,
                              @JsonProperty("operations") Collection<String> operations) {
      this.resourceType = resourceType;
      this.operations = operations == null ? Collections.emptyList() : new ArrayList<>(operations);
    }

    @JsonProperty
    public String resourceType() {
      return resourceType;
    }

    @JsonProperty
    public List<String> operations() {
      return Collections.unmodifiableList(operations);
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ResourceOperations)) {
        return false;
      }
      ResourceOperations that = (ResourceOperations) o;
      // Operation order matters here too.
      return Objects.equals(resourceType, that.resourceType) && operations.equals(that.operations);
    }

    @Override
    public int hashCode() {
      return Objects.hash(resourceType, operations);
    }
  }
}
