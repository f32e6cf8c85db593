/*
 * Answers read-only questions about role bindings. Each v1 route converts its path, query and body
 * values and delegates to one RoleBindingProcessing, which is built from the auth store and the
 * cluster registry. Principal path parameters are checked by @ValidPrincipal and then parsed from
 * type:name into a KafkaPrincipal with Kafka's SecurityUtils. Scopes taken from the body are
 * checked by @ValidMdsScope and passed through processing.scope before use. The nested V2 class
 * builds its own LookupResource and forwards a subset of routes to it under the v2alpha1 prefix,
 * so both prefixes give the same answers.
 */
package io.confluent.rbacapi.resources;

import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.rbacapi.services.RoleBindingProcessing.OperationGuidelines;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.validation.v1.ValidMdsScope;
import io.confluent.rbacapi.validation.v1.ValidOperation;
import io.confluent.rbacapi.validation.v1.ValidPrincipal;
import io.confluent.rbacapi.validation.v1.ValidResourceType;
import io.confluent.rbacapi.validation.v1.ValidRoleName;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;

import java.util.List;
import java.util.Map;

import jakarta.validation.constraints.Pattern;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.apache.kafka.common.utils.SecurityUtils;

/**
 * Lookups over role bindings: the roles and resources of a principal, the principals of a role,
 * a principal's bindings by scope, the clusters it sees and may manage access in, the bindings it
 * may manage, where it may do an operation, and the users and groups bound in a scope.
 */
@Path("/security/1.0")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LookupResource {
  /**
   * Holds all the lookup logic; the resource methods only turn request values into its arguments.
   */
  private final RoleBindingProcessing processing;

  public LookupResource(AuthStore authStore, ClusterRegistryService clusterRegistryService) {
    // Each LookupResource, including the one inside V2, builds its own RoleBindingProcessing over
    // the given store and registry.
    this.processing = new RoleBindingProcessing(authStore, clusterRegistryService);
  }

  @POST
  @Path("/lookup/principals/{principal}/roleNames")
  public List<String> getRoleNamesForPrincipal(
      @PathParam("principal") @ValidPrincipal String principal,
      @ValidMdsScope MdsScope scope) {
    // parseKafkaPrincipal splits at the first colon, so User:alice becomes type User and name
    // alice; the scope is converted by processing.scope before the lookup.
    return processing.roleNames(SecurityUtils.parseKafkaPrincipal(principal),
        processing.scope(scope));
  }

  @POST
  @Path("/lookup/role/{roleName}")
  public List<String> getPrincipalsWithRole(
      @PathParam("roleName") @ValidRoleName String roleName,
      @ValidMdsScope MdsScope scope) {
    // Only the role name and scope are used here; no principal is parsed.
    return processing.principals(roleName, processing.scope(scope));
  }

  @POST
  @Path("/lookup/role/{roleName}/resource/{resourceType}/name/{resourceName}")
  public List<String> getPrincipalsWithRoleOnResource(
      @PathParam("roleName") @ValidRoleName String roleName,
      @PathParam("resourceType") @ValidResourceType String resourceType,
      @PathParam("resourceName") String resourceName,
      @ValidMdsScope MdsScope scope) {
    // The validated resource type string is wrapped in a ResourceType; the resource name has no
    // validation annotation and is passed on as given.
    return processing.principals(roleName, new ResourceType(resourceType), resourceName,
        processing.scope(scope));
  }

  @POST
  @Path("/lookup/principal/{principal}/resources")
  public Map<String, Map<String, List<ResourcePattern>>> getResourcesForPrincipal(
      @PathParam("principal") @ValidPrincipal String principal,
      @ValidMdsScope MdsScope scope) {
    // The two-level map comes straight from processing.resources; this method adds no grouping or
    // filtering of its own.
    return processing.resources(SecurityUtils.parseKafkaPrincipal(principal),
        processing.scope(scope));
  }

  @POST
  @Path("/lookup/principal/{principal}/resource/{resourceType}/operation/{operation}")
  public OperationGuidelines getGuidelines(
      @PathParam("principal") @ValidPrincipal String principal,
      @PathParam("resourceType") @ValidResourceType String resourceType,
      @PathParam("operation") @ValidOperation String operation,
      @ValidMdsScope MdsScope scope) {
    // The resource type and operation stay strings here, each checked only by its annotation
    // before processing.guidelines receives it.
    return processing.guidelines(SecurityUtils.parseKafkaPrincipal(principal), resourceType,
        operation, processing.scope(scope));
  }

  @GET
  @Path("/lookup/rolebindings/principal/{principal}")
  public List<ScopeRoleBindingMapping> rolebindingsForKnownClusters(
      @PathParam("principal") @ValidPrincipal String principal,
      @QueryParam("clusterType") ClusterType clusterType) {
    // A GET with no body, so it takes no scope; clusterType is passed on as is and is null when
    // the query parameter is absent.
    return processing.roleBindings(SecurityUtils.parseKafkaPrincipal(principal), clusterType);
  }

  @POST
  @Path("/lookup/rolebindings/principal/{principal}")
  public ScopeRoleBindingMapping rolebindingsForPrincipalInScope(
      @PathParam("principal") @ValidPrincipal String principal,
      @ValidMdsScope MdsScope scope) {
    // Shares its path with the GET above; the HTTP method chooses between the cluster-type form
    // and this one-scope form.
    return processing.roleBindings(SecurityUtils.parseKafkaPrincipal(principal),
        processing.scope(scope));
  }

  @POST
  @Path("/lookup/principals/{principal}/visibility")
  public List<VisibilityResponse> getVisibilityForPrincipal(
      @PathParam("principal") @ValidPrincipal String principal,
      List<VisibilityRequest> requests) {
    // The body list goes to processing.visibility whole, with no validation annotation on its
    // elements.
    return processing.visibility(SecurityUtils.parseKafkaPrincipal(principal), requests);
  }

  @GET
  @Path("/lookup/managed/clusters/principal/{principal}")
  public List<MdsScope> getManagedClustersForPrincipal(
      @PathParam("principal") @ValidPrincipal String principal,
      @QueryParam("clusterType") ClusterType clusterType) {
    // Like the GET role binding lookup, it takes a cluster type instead of a scope, and a missing
    // clusterType reaches processing as null.
    return processing.managedClusters(SecurityUtils.parseKafkaPrincipal(principal), clusterType);
  }

  @POST
  @Path("/lookup/managed/clusters/principal/{principal}")
  public ClusterAccessInfo getClustersAccessInfoForPrincipal(
      @PathParam("principal") @ValidPrincipal String principal,
      @ValidMdsScope MdsScope scope) {
    // The POST on the same path takes a scope and answers one ClusterAccessInfo instead of a list
    // of scopes.
    return processing.clusterAccess(SecurityUtils.parseKafkaPrincipal(principal),
        processing.scope(scope));
  }

  @POST
  @Path("/lookup/managed/rolebindings/principal/{principal}")
  public ManagedRoleBindings getManagedResourcesForPrincipal(
      @PathParam("principal") @ValidPrincipal String principal,
      @QueryParam("resourceType") @ValidResourceType String resourceType,
      @ValidMdsScope MdsScope scope) {
    // resourceType comes from the query string and is null when the parameter is absent.
    return processing.managedRoleBindings(SecurityUtils.parseKafkaPrincipal(principal),
        resourceType, processing.scope(scope));
  }

  @POST
  @Path("/rbac/principals")
  public List<String> getUserGroupList(
      @ValidMdsScope MdsScope scope,
      @QueryParam("type") @Pattern(regexp = "user|group",
          message = "Invalid principal type : type should be user or group") String type) {
    // When present, type must match user or group exactly under the @Pattern constraint, which
    // treats a null value as valid, so an absent type reaches processing as null.
    return processing.principals(processing.scope(scope), type);
  }

  /**
   * The same lookups under the v2alpha1 prefix, less visibility, managed clusters, operation
   * guidelines and users and groups.
   */
  @Path("/security/v2alpha1")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public static class V2 {
    /**
     * Delegating to a full LookupResource gives each v2alpha1 route the same validation and
     * processing as its v1 counterpart.
     */
    private final LookupResource v1;

    public V2(AuthStore authStore, ClusterRegistryService clusterRegistryService) {
      this.v1 = new LookupResource(authStore, clusterRegistryService);
    }

    @POST
    @Path("/lookup/principals/{principal}/roleNames")
    public List<String> getRoleNamesForPrincipal(
        @PathParam("principal") @ValidPrincipal String principal,
        @ValidMdsScope MdsScope scope) {
      return v1.getRoleNamesForPrincipal(principal, scope);
    }

    @POST
    @Path("/lookup/role/{roleName}")
    public List<String> getPrincipalsWithRole(
        @PathParam("roleName") @ValidRoleName String roleName,
        @ValidMdsScope MdsScope scope) {
      return v1.getPrincipalsWithRole(roleName, scope);
    }

    @POST
    @Path("/lookup/role/{roleName}/resource/{resourceType}/name/{resourceName}")
    public List<String> getPrincipalsWithRoleOnResource(
        @PathParam("roleName") @ValidRoleName String roleName,
        @PathParam("resourceType") @ValidResourceType String resourceType,
        @PathParam("resourceName") String resourceName,
        @ValidMdsScope MdsScope scope) {
      return v1.getPrincipalsWithRoleOnResource(roleName, resourceType, resourceName, scope);
    }

    @POST
    @Path("/lookup/principal/{principal}/resources")
    public Map<String, Map<String, List<ResourcePattern>>> getResourcesForPrincipal(
        @PathParam("principal") @ValidPrincipal String principal,
        @ValidMdsScope MdsScope scope) {
      return v1.getResourcesForPrincipal(principal, scope);
    }

    @GET
    @Path("/lookup/rolebindings/principal/{principal}")
    public List<ScopeRoleBindingMapping> rolebindingsForKnownClusters(
        @PathParam("principal") @ValidPrincipal String principal,
        @QueryParam("clusterType") ClusterType clusterType) {
      return v1.rolebindingsForKnownClusters(principal, clusterType);
    }

    @POST
    @Path("/lookup/rolebindings/principal/{principal}")
    public ScopeRoleBindingMapping rolebindingsForFullyQualifiedCluster(
        @PathParam("principal") @ValidPrincipal String principal,
        @ValidMdsScope MdsScope scope) {
      // Under v2alpha1, this method name maps to the v1 lookup of a principal's bindings in one
      // scope.
      return v1.rolebindingsForPrincipalInScope(principal, scope);
    }

    @POST
    @Path("/lookup/managed/rolebindings/principal/{principal}")
    public ManagedRoleBindings getManagedResourcesForPrincipal(
        @PathParam("principal") @ValidPrincipal String principal,
        @QueryParam("resourceType") @ValidResourceType String resourceType,
        @ValidMdsScope MdsScope scope) {
      return v1.getManagedResourcesForPrincipal(principal, resourceType, scope);
    }
  }
}
