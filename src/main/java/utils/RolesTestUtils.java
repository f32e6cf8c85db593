/*
 * Builds RBAC role definitions for tests. Each role pairs a name with an access policy scoped as
 * "Cluster" or "Resource", and each policy lists resource types with the operations allowed on
 * them. The public constants are assembled from the role, policy and resource-operation factories.
 * isClusterRole classifies roles by name alone, without looking at any Role object.
 */
package utils;

import com.google.common.collect.ImmutableSet;

import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.AccessPolicy.ResourceOperations;
import io.confluent.security.rbac.Role;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RolesTestUtils {

  /**
   * SystemAdmin gets the "All" operation on the "All" resource type at cluster scope.
   */
  public static final Role SYSTEM_ADMIN_ROLE = role("SystemAdmin", clusterPolicy(Arrays.asList(resourceOperation("All", ImmutableSet.of("All")))));
  public static final Role SECURITY_ADMIN_ROLE = role("SecurityAdmin", clusterPolicy(Arrays.asList(resourceOperation("All", ImmutableSet.of("DescribeAccess")))));
  /**
   * Topic and Group are listed with empty operation sets.
   */
  public static final Role CLUSTER_ADMIN_ROLE = role("ClusterAdmin", clusterPolicy(Arrays.asList(resourceOperation("Topic", Collections.emptySet()), resourceOperation("Group", Collections.emptySet()))));

  /**
   * Resource-scoped role granting DescribeAccess and AlterAccess on five resource types.
   */
  public static final Role RESOURCE_OWNER_ROLE = role("ResourceOwner", resourcePolicy(Arrays.asList(
      resourceOperation("Cluster", ImmutableSet.of("DescribeAccess", "AlterAccess")),
      resourceOperation("Topic", ImmutableSet.of("DescribeAccess", "AlterAccess")),
      resourceOperation("Group", ImmutableSet.of("DescribeAccess", "AlterAccess")),
      resourceOperation("TransactionalId", ImmutableSet.of("DescribeAccess", "AlterAccess")),
      resourceOperation("Connector", ImmutableSet.of("DescribeAccess", "AlterAccess")))));

  public static final Role DEVELOPER_READ_ROLE = role("DeveloperRead", resourcePolicy(Arrays.asList(resourceOperation("Topic", Collections.emptySet()), resourceOperation("Group", Collections.emptySet()))));

  /**
   * Cluster-scoped role with no resource operations.
   */
  public static Role role(String roleName) {
    return new Role(roleName, new AccessPolicy("Cluster", Collections.emptyList()));
  }

  public static Role role(String roleName, AccessPolicy accessPolicy) {
    return new Role(roleName, accessPolicy);
  }

  public static AccessPolicy clusterPolicy(Collection<ResourceOperations> resourceOperations) {
    return new AccessPolicy("Cluster", resourceOperations);
  }

  public static AccessPolicy resourcePolicy(Collection<ResourceOperations> resourceOperations) {
    return new AccessPolicy("Resource", resourceOperations);
  }

  public static ResourceOperations resourceOperation(String resourceType, Collection<String> operations) {
    return new ResourceOperations(resourceType, operations);
  }

  /**
   * Exact, case-sensitive name match against five names, so "systemadmin" and "ResourceOwner" both
   * return false; UserAdmin and Operator count as cluster roles though no constant here defines
   * them, and the set is rebuilt on each call.
   */
  public static boolean isClusterRole(String rolename) {
    Set<String> clusterRoles = new HashSet<>(Arrays.asList("SystemAdmin", "UserAdmin", "SecurityAdmin", "Operator", "ClusterAdmin"));
    return clusterRoles.contains(rolename);
  }

}
