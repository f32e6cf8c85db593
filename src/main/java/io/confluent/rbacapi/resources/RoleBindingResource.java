/*
 * Changes and reads a principal's role bindings. It parses the principal from type:name with
 * Kafka's SecurityUtils and converts each scope with a RoleBindingProcessing built over the same
 * auth store and cluster registry. Writes go to the auth store's writer and are awaited with join,
 * so the HTTP call returns only after the write's stage completes, and a failed stage surfaces as
 * a CompletionException. Resource-role writes first run checkRoleResourceTypes on the request
 * body, and whatever that check throws stops the request before the writer is called. The nested
 * V2 class wraps its own instance and forwards a subset of the routes to it.
 */
package io.confluent.rbacapi.resources;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil.RoleResourceTypeHolder;
import io.confluent.rbacapi.validation.v1.ValidMdsScope;
import io.confluent.rbacapi.validation.v1.ValidPrincipal;
import io.confluent.rbacapi.validation.v1.ValidRoleName;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;

import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.kafka.common.utils.SecurityUtils;

/**
 * The role bindings of a principal: a cluster role bound or unbound in a scope, a resource role
 * bound to, unbound from or rebound to resources, and the resources bound to a role. Writes go
 * through the auth store's writer and answer once they are applied.
 */
@Path("/security/1.0")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class RoleBindingResource {
  /**
   * Source of the writer used by every mutating route.
   */
  private final AuthStore authStore;
  /**
   * Used for scope conversion and for the one read route; it works over the same authStore as this
   * class.
   */
  private final RoleBindingProcessing processing;

  public RoleBindingResource(AuthStore authStore, ClusterRegistryService clusterRegistryService) {
    this.authStore = authStore;
    this.processing = new RoleBindingProcessing(authStore, clusterRegistryService);
  }

  @POST
  @Path("/principals/{principal}/roles/{roleName}")
  public void addClusterRoleForPrincipal(
      @PathParam("principal") @ValidPrincipal String principal,
      @PathParam("roleName") @ValidRoleName String roleName,
      @ValidMdsScope MdsScope scope) {
    // A cluster role binding: only the principal, role name and scope are sent, with no resource
    // patterns.
    await(authStore.writer().addClusterRoleBinding(SecurityUtils.parseKafkaPrincipal(principal),
        roleName, processing.scope(scope)));
  }

  @DELETE
  @Path("/principals/{principal}/roles/{roleName}")
  public void removeRoleForPrincipal(
      @PathParam("principal") @ValidPrincipal String principal,
      @PathParam("roleName") @ValidRoleName String roleName,
      @ValidMdsScope MdsScope scope) {
    // Shares its path with the add above; removeRoleBinding takes no resource patterns, only the
    // role in the scope.
    await(authStore.writer().removeRoleBinding(SecurityUtils.parseKafkaPrincipal(principal),
        roleName, processing.scope(scope)));
  }

  @POST
  @Path("/principals/{principal}/roles/{roleName}/resources")
  public List<ResourcePattern> getRoleResourcesForPrincipal(
      @PathParam("principal") @ValidPrincipal String principal,
      @PathParam("roleName") @ValidRoleName String roleName,
      @ValidMdsScope MdsScope scope) {
    // A read that does not touch the writer; it answers the resource patterns that
    // processing.resources finds for the principal's role in the scope.
    return processing.resources(SecurityUtils.parseKafkaPrincipal(principal), roleName,
        processing.scope(scope));
  }

  @POST
  @Path("/principals/{principal}/roles/{roleName}/bindings")
  public void addRoleResourcesForPrincipal(
      @PathParam("principal") @ValidPrincipal String principal,
      @PathParam("roleName") @ValidRoleName String roleName,
      @NotNull(message = "Adding a rolebinding for a resource role requires a Request body")
      @Valid ResourcesRequest request) {
    // Runs before the write, so a failure from the check leaves the bindings untouched.
    checkRoleResourceTypes(roleName, request);
    // The scope comes from the request body, which also carries the resource patterns, rather than
    // from a separate scope parameter.
    await(authStore.writer().addResourceRoleBinding(SecurityUtils.parseKafkaPrincipal(principal),
        roleName, processing.scope(request.scope()), request.resourcePatterns()));
  }

  @DELETE
  @Path("/principals/{principal}/roles/{roleName}/bindings")
  public void removeRoleResourcesForPrincipal(
      @PathParam("principal") @ValidPrincipal String principal,
      @PathParam("roleName") @ValidRoleName String roleName,
      @NotNull(message = "Removing a rolebinding for a resource role requires a Request body")
      @Valid ResourcesRequest request) {
    checkRoleResourceTypes(roleName, request);
    // Each given pattern becomes a filter with the same resource type, name and pattern type,
    // because removeResourceRoleBinding takes filters rather than patterns.
    List<ResourcePatternFilter> filters = request.resourcePatterns().stream()
        .map(resource -> new ResourcePatternFilter(resource.resourceType(), resource.name(),
            resource.patternType()))
        .collect(Collectors.toList());
    await(authStore.writer().removeResourceRoleBinding(
        SecurityUtils.parseKafkaPrincipal(principal), roleName, processing.scope(request.scope()),
        filters));
  }

  @PUT
  @Path("/principals/{principal}/roles/{roleName}/bindings")
  public void setRoleResourcesForPrincipal(
      @PathParam("principal") @ValidPrincipal String principal,
      @PathParam("roleName") @ValidRoleName String roleName,
      @NotNull(message = "Updating a rolebinding for a resource role requires a Request body")
      @Valid ResourcesRequest request) {
    checkRoleResourceTypes(roleName, request);
    // Unlike the POST, which goes to addResourceRoleBinding, this hands the whole pattern list to
    // replaceResourceRoleBinding.
    await(authStore.writer().replaceResourceRoleBinding(
        SecurityUtils.parseKafkaPrincipal(principal), roleName, processing.scope(request.scope()),
        request.resourcePatterns()));
  }

  /**
   * Each resource type of a request must be one the role's policy names.
   */
  private static void checkRoleResourceTypes(String roleName, ResourcesRequest request) {
    // Each resource type name is validated once against the role, however many patterns share it;
    // for example, patterns on topics a and b and on group g give two checks, one for the topic
    // type and one for the group type.
    request.resourcePatterns().stream()
        .map(resource -> resource.resourceType().name())
        .distinct()
        .forEach(type -> V1ValidationUtil.validate(new RoleResourceTypeHolder(roleName, type)));
  }

  private static void await(CompletionStage<Void> write) {
    // join blocks until the write completes and rethrows a failed stage as a CompletionException;
    // the result is Void, so nothing is returned.
    write.toCompletableFuture().join();
  }

  /**
   * The same role binding routes under the v2alpha1 prefix, less resource unbinding and
   * rebinding.
   */
  @Path("/security/v2alpha1")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public static class V2 {
    /**
     * V2 holds its own v1 resource, so its routes run the same checks and writes as v1.
     */
    private final RoleBindingResource v1;

    public V2(AuthStore authStore, ClusterRegistryService clusterRegistryService) {
      this.v1 = new RoleBindingResource(authStore, clusterRegistryService);
    }

    @POST
    @Path("/principals/{principal}/roles/{roleName}")
    public void addClusterRoleForPrincipal(
        @PathParam("principal") @ValidPrincipal String principal,
        @PathParam("roleName") @ValidRoleName String roleName,
        @ValidMdsScope MdsScope scope) {
      v1.addClusterRoleForPrincipal(principal, roleName, scope);
    }

    @DELETE
    @Path("/principals/{principal}/roles/{roleName}")
    public void removeRoleForPrincipal(
        @PathParam("principal") @ValidPrincipal String principal,
        @PathParam("roleName") @ValidRoleName String roleName,
        @ValidMdsScope MdsScope scope) {
      v1.removeRoleForPrincipal(principal, roleName, scope);
    }

    @POST
    @Path("/principals/{principal}/roles/{roleName}/resources")
    public List<ResourcePattern> getRoleResourcesForPrincipal(
        @PathParam("principal") @ValidPrincipal String principal,
        @PathParam("roleName") @ValidRoleName String roleName,
        @ValidMdsScope MdsScope scope) {
      return v1.getRoleResourcesForPrincipal(principal, roleName, scope);
    }

    @POST
    @Path("/principals/{principal}/roles/{roleName}/bindings")
    public void addRoleResourcesForPrincipal(
        @PathParam("principal") @ValidPrincipal String principal,
        @PathParam("roleName") @ValidRoleName String roleName,
        @NotNull(message = "Adding a rolebinding for a resource role requires a Request body")
        @Valid ResourcesRequest request) {
      v1.addRoleResourcesForPrincipal(principal, roleName, request);
    }
  }
}
