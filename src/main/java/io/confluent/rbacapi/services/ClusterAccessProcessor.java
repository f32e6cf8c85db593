package io.confluent.rbacapi.services;

import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;
import io.confluent.security.rbac.RoleBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * How far a principal may manage access in one cluster: which of DescribeAccess and AlterAccess
 * its cluster roles grant on the cluster (through the roles' "All" resource type), and on each
 * resource type that some role can grant access on in that cluster type. Cluster roles grant on
 * every such type; resource roles only on the types of their bound resources.
 */
public class ClusterAccessProcessor {
  static final String ALTER_ACCESS = "AlterAccess";
  static final String DESCRIBE_ACCESS = "DescribeAccess";
  private static final List<String> ACCESS_OPERATIONS =
      Arrays.asList(ALTER_ACCESS, DESCRIBE_ACCESS);

  private final AuthCache authCache;

  public ClusterAccessProcessor(AuthCache authCache) {
    this.authCache = authCache;
  }

  public ClusterAccessInfo process(KafkaPrincipal principal, Scope scope) {
    RbacRoles rbacRoles = authCache.rbacRoles();
    String clusterType = ClusterType.of(scope).scopeKey();
    Map<String, Set<String>> resourcesAccess = new TreeMap<>();
    for (String operation : ACCESS_OPERATIONS) {
      rbacRoles.resourceTypesWithOperation(clusterType, operation)
          .forEach(type -> resourcesAccess.put(type, new TreeSet<>()));
    }
    Set<String> clusterAccess = new TreeSet<>();
    Set<RoleBinding> bindings = authCache.rbacRoleBindings(principal, Collections.singleton(scope));
    for (RoleBinding binding : bindings) {
      Role role = rbacRoles.role(binding.role());
      if (role == null) {
        continue;
      }
      if (!role.bindWithResource()) {
        clusterAccess.addAll(access(role, ResourceType.ALL.name()));
        resourcesAccess.forEach((type, access) -> access.addAll(access(role, type)));
      } else {
        for (ResourcePattern resource : binding.resources()) {
          Set<String> access = resourcesAccess.get(resource.resourceType().name());
          if (access != null) {
            access.addAll(access(role, resource.resourceType().name()));
          }
        }
      }
    }
    Map<String, List<String>> lists = new TreeMap<>();
    resourcesAccess.forEach((type, access) -> lists.put(type, new ArrayList<>(access)));
    return new ClusterAccessInfo(new ArrayList<>(clusterAccess), lists);
  }

  /**
   * The access operations, in order, that a role grants on a resource type.
   */
  static List<String> access(Role role, String resourceType) {
    Collection<String> operations = role.accessPolicy().operations(resourceType);
    return ACCESS_OPERATIONS.stream()
        .filter(operation -> operations.contains(operation)
            || operations.contains(Operation.ALL.name()))
        .collect(Collectors.toList());
  }
}
