/*
 * Holds a role's name, its display metadata and its access policy, read from and written to JSON.
 * Only the name and the policy decide equality, and null fields are left out of written JSON.
 */
package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A named role and the access policy it grants.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Role {
  private final String name;
  private final String displayName;
  private final String description;
  private final boolean hidden;
  private final String category;
  private final AccessPolicy accessPolicy;
  private final String supersededBy;

  public Role(String name, AccessPolicy accessPolicy) {
    // Leaves every display field null and hidden false, so such a role writes only name, hidden
    // and accessPolicy.
    this(name, null, null, false, null, accessPolicy, null);
  }

  @JsonCreator
  public Role(@JsonProperty("name") String name,
              @JsonProperty("displayName") String displayName,
              @JsonProperty("description") String description,
              @JsonProperty("hidden") boolean hidden,
              @JsonProperty("category") String category,
              @JsonProperty("accessPolicy") AccessPolicy accessPolicy,
              @JsonProperty("supersededBy") String supersededBy) {
    this.name = name;
    this.displayName = displayName;
    this.description = description;
    // hidden is a primitive, so JSON that omits it reads as false. RbacRoles.loadDefaultPolicy
    // drops roles where it is true unless asked to keep them.
    this.hidden = hidden;
    this.category = category;
    this.accessPolicy = accessPolicy;
    this.supersededBy = supersededBy;
  }

  @JsonProperty
  public String name() {
    return name;
  }

  @JsonProperty
  public String displayName() {
    return displayName;
  }

  @JsonProperty
  public String description() {
    return description;
  }

  @JsonProperty
  public boolean hidden() {
    return hidden;
  }

  @JsonProperty
  public String category() {
    return category;
  }

  @JsonProperty
  public AccessPolicy accessPolicy() {
    return accessPolicy;
  }

  @JsonProperty
  public String supersededBy() {
    return supersededBy;
  }

  /**
   * True when a binding of this role names resources instead of covering its whole scope.
   */
  public boolean bindWithResource() {
    // False when there is no access policy, so a role without one is never bound to resources.
    return accessPolicy != null && accessPolicy.bindWithResource();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Role)) {
      return false;
    }
    Role that = (Role) o;
    // Display name, description, hidden, category and supersededBy are ignored, so two roles that
    // differ only in description are equal.
    return Objects.equals(name, that.name) && Objects.equals(accessPolicy, that.accessPolicy);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, accessPolicy);
  }

  @Override
  public String toString() {
    // Prints only the name.
    return name;
  }
}
