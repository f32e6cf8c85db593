/*
 * Shapes a role for the 1.0 API: from copies a Role's name and access policy into it, and Jackson
 * writes or reads those two properties.
 */
package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;

/**
 * A role as the 1.0 API shows it: its name and its access policy.
 */
public class V1Role {
  private final String name;
  private final AccessPolicy accessPolicy;

  @JsonCreator
  public V1Role(@JsonProperty("name") String name,
                @JsonProperty("accessPolicy") AccessPolicy accessPolicy) {
    this.name = name;
    this.accessPolicy = accessPolicy;
  }

  /**
   * Takes only the name and access policy; nothing else from the Role is carried over.
   */
  public static V1Role from(Role role) {
    return new V1Role(role.name(), role.accessPolicy());
  }

  @JsonProperty
  public String name() {
    return name;
  }

  @JsonProperty
  public AccessPolicy accessPolicy() {
    return accessPolicy;
  }
}
