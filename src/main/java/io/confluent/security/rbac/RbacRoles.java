package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The role policy: the roles that can be bound and the resource types each cluster type holds.
 * The default policy ships as the resource default_rbac_roles.json.
 */
public class RbacRoles {
  public static final String DEFAULT_POLICY_FILE = "default_rbac_roles.json";

  private final Map<String, Role> roles = new LinkedHashMap<>();
  private final Map<String, Set<String>> clusterResourceTypes;

  @JsonCreator
  public RbacRoles(@JsonProperty("roles") List<Role> roles,
                   @JsonProperty("clusterResourceTypes") Map<String, Set<String>> clusterResourceTypes) {
    roles.forEach(role -> this.roles.put(role.name(), role));
    this.clusterResourceTypes = clusterResourceTypes;
  }

  public static RbacRoles loadDefaultPolicy() {
    return loadDefaultPolicy(false);
  }

  /**
   * Loads the default policy; hidden roles are left out unless includeHiddenRoles is set.
   */
  public static RbacRoles loadDefaultPolicy(boolean includeHiddenRoles) {
    try (InputStream in = RbacRoles.class.getClassLoader().getResourceAsStream(DEFAULT_POLICY_FILE)) {
      RbacRoles policy = new ObjectMapper().readValue(in, RbacRoles.class);
      if (!includeHiddenRoles) {
        policy.roles.values().removeIf(Role::hidden);
      }
      return policy;
    } catch (IOException e) {
      throw new UncheckedIOException("Role policy " + DEFAULT_POLICY_FILE + " could not be read", e);
    }
  }

  public Collection<Role> roles() {
    return Collections.unmodifiableCollection(roles.values());
  }

  public Role role(String roleName) {
    return roles.get(roleName);
  }

  /**
   * The resource types that a cluster type ("kafka-cluster", "ksql-cluster", ...) holds.
   */
  public Set<String> resourceTypes(String clusterType) {
    return clusterResourceTypes.getOrDefault(clusterType, Collections.emptySet());
  }

  public boolean knownResourceType(String resourceType) {
    return clusterResourceTypes.values().stream().anyMatch(types -> types.contains(resourceType));
  }

  /**
   * The resource types of a cluster type on which some role grants the given operation by name.
   */
  public Set<String> resourceTypesWithOperation(String clusterType, String operation) {
    return resourceTypes(clusterType).stream()
        .filter(type -> roles.values().stream().anyMatch(role -> role.accessPolicy()
            .allowedOperations().stream().anyMatch(ops -> ops.resourceType().equals(type)
                && ops.operations().contains(operation))))
        .collect(Collectors.toSet());
  }
}
