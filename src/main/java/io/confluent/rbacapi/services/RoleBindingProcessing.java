package io.confluent.rbacapi.services;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.ManagedRoleBindings.ManagedClusterBinding;
import io.confluent.rbacapi.entities.ManagedRoleBindings.ManagedResourceBinding;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.entities.VisibilityResponse.ClusterVisibility;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;
import io.confluent.security.rbac.RoleBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jakarta.ws.rs.NotFoundException;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The role-binding lookups, computed from the role bindings of the auth cache and the role policy,
 * and the results they give. Named scopes are resolved through the cluster registry, which also
 * names the scopes of results. A principal's bindings are those bound to it; group membership is
 * not followed.
 */
public class RoleBindingProcessing {
  private static final Set<String> GUIDELINE_OPERATIONS =
      new HashSet<>(Arrays.asList("Create", ClusterAccessProcessor.ALTER_ACCESS));
  private static final String GROUP_TYPE = "Group";
  private static final Comparator<RoleBinding> BY_PRINCIPAL_AND_ROLE =
      Comparator.comparing((RoleBinding binding) -> binding.principal().toString())
          .thenComparing(RoleBinding::role);
  private static final Comparator<Scope> BY_CLUSTER_TYPE =
      Comparator.comparing((Scope scope) -> ClusterType.of(scope)).thenComparing(Scope::toString);

  private final AuthStore authStore;
  private final ClusterRegistryService clusterRegistryService;

  public RoleBindingProcessing(AuthStore authStore,
                               ClusterRegistryService clusterRegistryService) {
    this.authStore = authStore;
    this.clusterRegistryService = clusterRegistryService;
  }

  /**
   * The scope a request names: its clusters, or those of the registered cluster it names.
   */
  public Scope scope(MdsScope mdsScope) {
    if (mdsScope.clusterName() == null) {
      return mdsScope.scope();
    }
    return clusterRegistryService.cluster(mdsScope.clusterName())
        .map(ClusterInfo::getScope)
        .orElseThrow(() -> new NotFoundException(
            "No cluster found for cluster name " + mdsScope.clusterName()));
  }

  /**
   * A scope with the name it is registered under, if any.
   */
  private MdsScope named(Scope scope) {
    String clusterName = clusterRegistryService.clusters().stream()
        .filter(cluster -> scope.equals(cluster.getScope()))
        .map(ClusterInfo::getClusterName)
        .findFirst()
        .orElse(null);
    return new MdsScope(clusterName, scope);
  }

  private AuthCache authCache() {
    return authStore.authCache();
  }

  private List<RoleBinding> bindings(Scope scope) {
    return authCache().rbacRoleBindings(scope).stream().sorted(BY_PRINCIPAL_AND_ROLE)
        .collect(Collectors.toList());
  }

  private List<RoleBinding> bindings(KafkaPrincipal principal, Scope scope) {
    return authCache().rbacRoleBindings(principal, Collections.singleton(scope)).stream()
        .sorted(BY_PRINCIPAL_AND_ROLE).collect(Collectors.toList());
  }

  /**
   * The scopes in which a principal has role bindings, of one cluster type or of all.
   */
  private List<Scope> scopes(KafkaPrincipal principal, ClusterType clusterType) {
    return authCache().rbacScopes().stream()
        .filter(scope -> clusterType == null || ClusterType.of(scope) == clusterType)
        .filter(scope -> !bindings(principal, scope).isEmpty())
        .sorted(BY_CLUSTER_TYPE)
        .collect(Collectors.toList());
  }

  private Role role(String roleName) {
    return authCache().rbacRoles().role(roleName);
  }

  public List<String> roleNames(KafkaPrincipal principal, Scope scope) {
    return bindings(principal, scope).stream().map(RoleBinding::role).distinct().sorted()
        .collect(Collectors.toList());
  }

  /**
   * The principals bound to a role in a scope.
   */
  public List<String> principals(String roleName, Scope scope) {
    return principals(bindings(scope).stream()
        .filter(binding -> binding.role().equals(roleName)));
  }

  /**
   * The principals bound to a role on resources that cover the named resource.
   */
  public List<String> principals(String roleName, ResourceType resourceType, String resourceName,
                                 Scope scope) {
    return principals(bindings(scope).stream()
        .filter(binding -> binding.role().equals(roleName))
        .filter(binding -> binding.resources().stream()
            .anyMatch(resource -> resource.matches(resourceType, resourceName))));
  }

  /**
   * The users, the groups (type "user" or "group") or both that have role bindings in a scope.
   */
  public List<String> principals(Scope scope, String type) {
    return principals(bindings(scope).stream()
        .filter(binding -> type == null || binding.principal().getPrincipalType()
            .equals("user".equals(type) ? KafkaPrincipal.USER_TYPE : GROUP_TYPE)));
  }

  private static List<String> principals(Stream<RoleBinding> bindings) {
    return bindings.map(binding -> binding.principal().toString()).distinct().sorted()
        .collect(Collectors.toList());
  }

  /**
   * The resources of a principal's binding to a role in a scope.
   */
  public List<ResourcePattern> resources(KafkaPrincipal principal, String roleName, Scope scope) {
    return bindings(principal, scope).stream()
        .filter(binding -> binding.role().equals(roleName))
        .flatMap(binding -> binding.resources().stream())
        .collect(Collectors.toList());
  }

  /**
   * A principal's bindings in a scope by principal and role, each with its resources (none for a
   * cluster role).
   */
  public Map<String, Map<String, List<ResourcePattern>>> resources(KafkaPrincipal principal,
                                                                  Scope scope) {
    Map<String, Map<String, List<ResourcePattern>>> resources = new TreeMap<>();
    for (RoleBinding binding : bindings(principal, scope)) {
      resources.computeIfAbsent(binding.principal().toString(), p -> new TreeMap<>())
          .put(binding.role(), new ArrayList<>(binding.resources()));
    }
    return resources;
  }

  /**
   * A principal's bindings in a scope; with none, the mapping has the empty scope.
   */
  public ScopeRoleBindingMapping roleBindings(KafkaPrincipal principal, Scope scope) {
    Map<String, Map<String, List<ResourcePattern>>> roleBindings = resources(principal, scope);
    return new ScopeRoleBindingMapping(
        roleBindings.isEmpty() ? new MdsScope(Scope.ROOT_SCOPE) : named(scope), roleBindings);
  }

  /**
   * A principal's bindings in every scope of a cluster type (or of all) where it has some.
   */
  public List<ScopeRoleBindingMapping> roleBindings(KafkaPrincipal principal,
                                                    ClusterType clusterType) {
    return scopes(principal, clusterType).stream()
        .map(scope -> roleBindings(principal, scope))
        .collect(Collectors.toList());
  }

  /**
   * For each asked Kafka cluster and the clusters under it, whether the principal has role
   * bindings in that cluster's own scope, and then its registered name.
   */
  public List<VisibilityResponse> visibility(KafkaPrincipal principal,
                                             List<VisibilityRequest> requests) {
    return requests.stream().map(request -> new VisibilityResponse(
        visibility(principal, Scope.kafkaClusterScope(request.kafkaCluster), request.kafkaCluster),
        visibility(principal, request, ClusterType.CONNECT_CLUSTER, request.connectClusters),
        visibility(principal, request, ClusterType.SCHEMA_REGISTRY_CLUSTER,
            request.schemaRegistryClusters),
        visibility(principal, request, ClusterType.KSQL_CLUSTER, request.ksqlClusters)))
        .collect(Collectors.toList());
  }

  private List<ClusterVisibility> visibility(KafkaPrincipal principal, VisibilityRequest request,
                                             ClusterType clusterType, List<String> clusterIds) {
    return clusterIds.stream()
        .map(id -> visibility(principal, new Scope.Builder().withKafkaCluster(request.kafkaCluster)
            .withCluster(clusterType.scopeKey(), id).build(), id))
        .collect(Collectors.toList());
  }

  private ClusterVisibility visibility(KafkaPrincipal principal, Scope scope, String id) {
    boolean visible = !bindings(principal, scope).isEmpty();
    return new ClusterVisibility(id, visible ? named(scope).clusterName() : null, visible);
  }

  public ClusterAccessInfo clusterAccess(KafkaPrincipal principal, Scope scope) {
    return new ClusterAccessProcessor(authCache()).process(principal, scope);
  }

  /**
   * The scopes of a cluster type (or of all) in which the principal may manage some access.
   */
  public List<MdsScope> managedClusters(KafkaPrincipal principal, ClusterType clusterType) {
    return scopes(principal, clusterType).stream()
        .filter(scope -> {
          ClusterAccessInfo access = clusterAccess(principal, scope);
          return !access.getClusterAccess().isEmpty()
              || access.getResourcesAccess().values().stream().anyMatch(list -> !list.isEmpty());
        })
        .map(MdsScope::new)
        .collect(Collectors.toList());
  }

  /**
   * The bindings in a scope that the principal may see the access of (DescribeAccess), each with
   * whether it may change it (AlterAccess). Cluster role bindings are listed when its cluster
   * roles give DescribeAccess on the cluster and no resource type is asked for; a resource binding
   * when its cluster roles give DescribeAccess on the resource type or one of its resource
   * bindings covers the resource with a role that does.
   */
  public ManagedRoleBindings managedRoleBindings(KafkaPrincipal principal, String resourceType,
                                                 Scope scope) {
    List<RoleBinding> bindings = bindings(scope);
    List<RoleBinding> own = bindings.stream()
        .filter(binding -> binding.principal().equals(principal)).collect(Collectors.toList());
    Set<String> clusterAccess = new HashSet<>();
    own.stream().map(binding -> role(binding.role()))
        .filter(role -> role != null && !role.bindWithResource())
        .forEach(role -> clusterAccess.addAll(
            ClusterAccessProcessor.access(role, ResourceType.ALL.name())));
    boolean listsClusterBindings =
        resourceType == null && clusterAccess.contains(ClusterAccessProcessor.DESCRIBE_ACCESS);

    Comparator<KafkaPrincipal> byName = Comparator.comparing(KafkaPrincipal::toString);
    Map<KafkaPrincipal, List<ManagedClusterBinding>> clusterBindings = new TreeMap<>(byName);
    Map<KafkaPrincipal, List<ManagedResourceBinding>> resourceBindings = new TreeMap<>(byName);
    for (RoleBinding binding : bindings) {
      Role role = role(binding.role());
      if (role == null) {
        continue;
      }
      if (!role.bindWithResource()) {
        if (listsClusterBindings) {
          clusterBindings.computeIfAbsent(binding.principal(), p -> new ArrayList<>())
              .add(new ManagedClusterBinding(binding.role(),
                  clusterAccess.contains(ClusterAccessProcessor.ALTER_ACCESS)));
        }
        continue;
      }
      for (ResourcePattern resource : binding.resources()) {
        if (resourceType != null && !resourceType.equals(resource.resourceType().name())) {
          continue;
        }
        Set<String> access = access(own, resource);
        if (access.contains(ClusterAccessProcessor.DESCRIBE_ACCESS)) {
          resourceBindings.computeIfAbsent(binding.principal(), p -> new ArrayList<>())
              .add(new ManagedResourceBinding(binding.role(), resource,
                  access.contains(ClusterAccessProcessor.ALTER_ACCESS)));
        }
      }
    }
    return new ManagedRoleBindings(clusterBindings, resourceBindings);
  }

  /**
   * The access operations that a principal's own bindings give on a resource.
   */
  private Set<String> access(List<RoleBinding> own, ResourcePattern resource) {
    Set<String> access = new HashSet<>();
    for (RoleBinding binding : own) {
      Role role = role(binding.role());
      if (role == null) {
        continue;
      }
      if (!role.bindWithResource() || binding.resources().stream()
          .anyMatch(ownResource -> covers(ownResource, resource))) {
        access.addAll(ClusterAccessProcessor.access(role, resource.resourceType().name()));
      }
    }
    return access;
  }

  /**
   * True when a bound pattern covers every resource of another pattern.
   */
  private static boolean covers(ResourcePattern bound, ResourcePattern resource) {
    return bound.matches(resource.resourceType(), resource.name())
        && (resource.patternType() == PatternType.LITERAL
            || bound.patternType() == PatternType.PREFIXED || "*".equals(bound.name()));
  }

  /**
   * Where a principal's bindings in a scope allow an operation (Create or AlterAccess) on a
   * resource type: everywhere through a cluster role or a "*" resource, else on the bound
   * patterns, less those that other bound patterns cover. Other operations are not found.
   */
  public OperationGuidelines guidelines(KafkaPrincipal principal, String resourceType,
                                        String operation, Scope scope) {
    if (!GUIDELINE_OPERATIONS.contains(operation)) {
      throw new NotFoundException("Operation guidelines are given for "
          + GUIDELINE_OPERATIONS.stream().sorted().collect(Collectors.joining(" and ")) + " only");
    }
    Set<ResourcePattern> patterns = new HashSet<>();
    for (RoleBinding binding : bindings(principal, scope)) {
      Role role = role(binding.role());
      if (role == null || !grants(role, resourceType, operation)) {
        continue;
      }
      if (!role.bindWithResource()) {
        return new OperationGuidelines(OperationsResult.ANY, null);
      }
      for (ResourcePattern resource : binding.resources()) {
        if (resource.resourceType().name().equals(resourceType)) {
          if (resource.patternType() == PatternType.LITERAL && "*".equals(resource.name())) {
            return new OperationGuidelines(OperationsResult.ANY, null);
          }
          patterns.add(resource);
        }
      }
    }
    Set<ResourcePattern> squashed = patterns.stream()
        .filter(resource -> patterns.stream()
            .noneMatch(other -> !other.equals(resource) && covers(other, resource)))
        .collect(Collectors.toSet());
    return new OperationGuidelines(
        squashed.isEmpty() ? OperationsResult.NONE : OperationsResult.SOME, squashed);
  }

  /**
   * True when a role's access policy grants the operation on the resource type.
   */
  public static boolean grants(Role role, String resourceType, String operation) {
    Collection<String> operations = role.accessPolicy().operations(resourceType);
    return operations.contains(operation) || operations.contains(Operation.ALL.name());
  }


  /**
   * Whether a principal may do an operation on a resource type in a scope: on every resource
   * (ANY), on none (NONE), or on SOME, in which case the allowing resource patterns are listed.
   */
  public enum OperationsResult {
    ANY, NONE, SOME
  }

  /**
   * The answer to an operation lookup: the overall result and the resource patterns that allow
   * the operation (empty unless the result is SOME).
   */
  public static class OperationGuidelines {
    @JsonProperty
    public final OperationsResult operationsResult;
    @JsonProperty
    public final Set<ResourcePattern> resourcePatterns;

    @JsonCreator
    public OperationGuidelines(
        @JsonProperty("operationsResult") OperationsResult operationsResult,
        @JsonProperty("resourcePatterns") Set<ResourcePattern> resourcePatterns) {
      this.operationsResult = operationsResult;
      this.resourcePatterns = resourcePatterns == null ? Collections.emptySet() : resourcePatterns;
    }

    @Override
    public String toString() {
      return "OperationGuidelines(" + operationsResult + ", " + resourcePatterns + ")";
    }
  }
}
