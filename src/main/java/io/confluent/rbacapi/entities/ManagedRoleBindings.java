/*
 * Holds the role bindings a caller may manage in one scope as two maps from principal to bindings,
 * one for cluster-level roles and one for resource-level roles, each binding with a canAlterAccess
 * flag. Jackson reads the maps through the JsonCreator constructor, applying
 * PrincipalKeyDeserializer to each key, and writes them through the getters. Equality of the outer
 * object and of each nested binding class uses every field.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * The role bindings in a scope that the caller may manage, split into cluster-level and
 * resource-level bindings, each keyed by principal. In JSON a principal key is its "type:name"
 * text (KafkaPrincipal.toString), read back by PrincipalKeyDeserializer.
 */
public class ManagedRoleBindings {
  /**
   * Never null after construction; a map absent from the JSON becomes an empty map.
   */
  private final Map<KafkaPrincipal, List<ManagedClusterBinding>> clusterRoleBindings;
  private final Map<KafkaPrincipal, List<ManagedResourceBinding>> resourceRoleBindings;

  @JsonCreator
  public ManagedRoleBindings(
      @JsonProperty("clusterRoleBindings")
      @JsonDeserialize(keyUsing = PrincipalKeyDeserializer.class)
          Map<KafkaPrincipal, List<ManagedClusterBinding>> clusterRoleBindings,
      @JsonProperty("resourceRoleBindings")
      @JsonDeserialize(keyUsing = PrincipalKeyDeserializer.class)
          Map<KafkaPrincipal, List<ManagedResourceBinding>> resourceRoleBindings) {
    // Collections.emptyMap is immutable, so adding to it throws UnsupportedOperationException; a
    // supplied map is kept as given.
    this.clusterRoleBindings =
        clusterRoleBindings == null ? Collections.emptyMap() : clusterRoleBindings;
    this.resourceRoleBindings =
        resourceRoleBindings == null ? Collections.emptyMap() : resourceRoleBindings;
  }

  @JsonProperty
  public Map<KafkaPrincipal, List<ManagedClusterBinding>> getClusterRoleBindings() {
    return clusterRoleBindings;
  }

  @JsonProperty
  public Map<KafkaPrincipal, List<ManagedResourceBinding>> getResourceRoleBindings() {
    return resourceRoleBindings;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ManagedRoleBindings)) {
      return false;
    }
    ManagedRoleBindings that = (ManagedRoleBindings) o;
    // Map equality ignores entry order but compares each principal's list in order, so the same
    // bindings listed in another order are unequal.
    return clusterRoleBindings.equals(that.clusterRoleBindings)
        && resourceRoleBindings.equals(that.resourceRoleBindings);
  }

  @Override
  public int hashCode() {
    return Objects.hash(clusterRoleBindings, resourceRoleBindings);
  }

  @Override
  public String toString() {
    return "ManagedRoleBindings(" + clusterRoleBindings + ", " + resourceRoleBindings + ")";
  }

  /**
   * Reads a "type:name" map key back into a KafkaPrincipal.
   */
  public static class PrincipalKeyDeserializer extends KeyDeserializer {
    @Override
    public Object deserializeKey(String key, DeserializationContext ctxt) {
      // parseKafkaPrincipal splits at the first ':', so "User:alice" becomes a principal of type
      // User named alice; an empty key or one without ':' throws IllegalArgumentException and
      // fails the read.
      return SecurityUtils.parseKafkaPrincipal(key);
    }
  }

  /**
   * A cluster-level role held by a principal, and whether the caller may change it.
   */
  public static class ManagedClusterBinding {
    private final String role;
    private final boolean canAlterAccess;

    @JsonCreator
    public ManagedClusterBinding(@JsonProperty("role") String role,
                                 @JsonProperty("canAlterAccess") boolean canAlterAccess) {
      this.role = role;
      this.canAlterAccess = canAlterAccess;
    }

    @JsonProperty
    public String getRole() {
      return role;
    }

    /**
     * The explicit name matches the creator parameter, so the flag round-trips under the same key.
     */
    @JsonProperty("canAlterAccess")
    public boolean canAlterAccess() {
      return canAlterAccess;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ManagedClusterBinding)) {
        return false;
      }
      ManagedClusterBinding that = (ManagedClusterBinding) o;
      // Role and flag decide equality; a null role equals only another null role through
      // Objects.equals.
      return canAlterAccess == that.canAlterAccess && Objects.equals(role, that.role);
    }

    @Override
    public int hashCode() {
      return Objects.hash(role, canAlterAccess);
    }

    @Override
    public String toString() {
      return "ManagedClusterBinding(" + role + ", " + canAlterAccess + ")";
    }
  }

  /**
   * A resource-level role held by a principal on one resource pattern, and whether the caller may
   * change it.
   */
  public static class ManagedResourceBinding {
    private final String role;
    private final ResourcePattern resource;
    private final boolean canAlterAccess;

    /**
     * A canAlterAccess missing from the JSON becomes false under Jackson's default settings; a
     * missing role or resource stays null, which equals and hashCode accept through Objects.
     */
    @JsonCreator
    public ManagedResourceBinding(@JsonProperty("role") String role,
                                  @JsonProperty("resource") ResourcePattern resource,
                                  @JsonProperty("canAlterAccess") boolean canAlterAccess) {
      this.role = role;
      this.resource = resource;
      this.canAlterAccess = canAlterAccess;
    }

    @JsonProperty
    public String getRole() {
      return role;
    }

    @JsonProperty
    public ResourcePattern getResource() {
      return resource;
    }

    @JsonProperty("canAlterAccess")
    public boolean canAlterAccess() {
      return canAlterAccess;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ManagedResourceBinding)) {
        return false;
      }
      ManagedResourceBinding that = (ManagedResourceBinding) o;
      // The resource pattern takes part in equality, so the same role on two resources gives two
      // distinct bindings.
      return canAlterAccess == that.canAlterAccess && Objects.equals(role, that.role)
          && Objects.equals(resource, that.resource);
    }

    @Override
    public int hashCode() {
      return Objects.hash(role, resource, canAlterAccess);
    }

    @Override
    public String toString() {
      return "ManagedResourceBinding(" + role + ", " + resource + ", " + canAlterAccess + ")";
    }
  }
}
