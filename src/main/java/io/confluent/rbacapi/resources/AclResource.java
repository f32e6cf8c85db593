/*
 * Serves ACL create, search and delete requests for one scope at a time. Creates are checked by
 * checkCreate first and then handed to the auth store's writer. Searches read the auth cache's ACL
 * rules and rebuild Kafka bindings from them. Deletes go to the writer with a pattern predicate
 * that accepts every pattern. Every write waits on its completion stage with join before the HTTP
 * answer is sent, so a stage that completes exceptionally surfaces as a CompletionException.
 */
package io.confluent.rbacapi.resources;

import io.confluent.rbacapi.errormappers.ConstraintViolationExceptionMapper;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.auth.client.rest.entities.CreateAclsResult;
import io.confluent.security.auth.client.rest.entities.DeleteAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsResult;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;

/**
 * Creates, searches and deletes the ACLs of a scope, through the auth store's writer and cache.
 * Every caller may change the ACLs on every resource pattern.
 */
@Path("/security/1.0")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AclResource {
  /**
   * Passed to each deleteAcls call on the writer, so the predicate itself excludes no resource
   * pattern from the filters' matches.
   */
  private static final Predicate<ResourcePattern> ALL_PATTERNS = pattern -> true;

  private final AuthStore authStore;

  public AclResource(AuthStore authStore) {
    this.authStore = authStore;
  }

  @POST
  @Path("/acls")
  public void createAcl(CreateAclRequest request) {
    // A missing body gives a 400 in the JSON error shape built by invalid(), rather than a
    // NullPointerException on the field reads below.
    if (request == null) {
      throw invalid("The request must have a scope and an ACL binding.");
    }
    // Wrapping the one binding in a list reuses the batch check; a null binding becomes a
    // one-element list holding null, which checkCreate rejects.
    checkCreate(request.scope, Collections.singletonList(request.aclBinding));
    // join waits for the writer, so the request returns only after the create stage completes; no
    // per-binding result is sent back on this route.
    authStore.writer().createAcls(request.scope, request.aclBinding).toCompletableFuture().join();
  }

  @POST
  @Path("/acls/create")
  public CreateAclsResult createAcls(CreateAclsRequest request) {
    if (request == null) {
      throw invalid("The request must have a scope and ACL bindings.");
    }
    checkCreate(request.scope, request.aclBindings);
    // A LinkedHashMap keeps the order in which the writer's map iterates, so results come back in
    // that order.
    Map<AclBinding, CreateAclsResult.BindingResult> results = new LinkedHashMap<>();
    // Each binding's stage is joined inside error(), one after another; a binding whose create
    // failed gets its failure message, and the others get null.
    authStore.writer().createAcls(request.scope, request.aclBindings).forEach(
        (binding, stage) -> results.put(binding,
            new CreateAclsResult.BindingResult(binding, error(stage))));
    return new CreateAclsResult(results);
  }

  @POST
  @Path("/acls:search")
  public List<AclBinding> searchAcls(AclFilter request) {
    List<AclBinding> bindings = new ArrayList<>();
    Map<ResourcePattern, Set<AccessRule>> rules = authStore.authCache().aclRules(request.scope);
    // Walks each resource pattern of the scope and each of its access rules, turning the pair back
    // into a Kafka AclBinding so the request's AclBindingFilter can be applied; for example, a
    // pattern with two rules yields two bindings, each kept only if the filter matches it.
    rules.forEach((pattern, accessRules) -> accessRules.forEach(rule -> {
      AclBinding binding =
          new AclBinding(ResourcePattern.to(pattern), AclRule.accessControlEntry(rule));
      if (request.aclBindingFilter.matches(binding)) {
        bindings.add(binding);
      }
    }));
    return bindings;
  }

  @DELETE
  @Path("/acls")
  public List<AclBinding> deleteAcls(AclFilter request) {
    // The writer answers one stage for the single filter, and its result is copied into a new
    // list.
    return new ArrayList<>(authStore.writer()
        .deleteAcls(request.scope, request.aclBindingFilter, ALL_PATTERNS)
        .toCompletableFuture().join());
  }

  @DELETE
  @Path("/acls/delete")
  public DeleteAclsResult deleteAcls(DeleteAclsRequest request) {
    Map<AclBindingFilter, DeleteAclsResult.FilterResult> results = new LinkedHashMap<>();
    // The writer gives one stage per filter; each is joined in turn, and the bindings it deleted
    // are listed under that filter in the writer's map order.
    authStore.writer().deleteAcls(request.scope, request.aclBindingFilters, ALL_PATTERNS)
        .forEach((filter, stage) -> {
          AclDeleteResult result = stage.toCompletableFuture().join();
          results.put(filter, new DeleteAclsResult.FilterResult(filter,
              result.aclBindingDeleteResults().stream()
                  .map(AclDeleteResult.AclBindingDeleteResult::aclBinding)
                  .collect(Collectors.toList())));
        });
    return new DeleteAclsResult(results);
  }

  /**
   * Rejects a create that has no scope, or a binding that is missing, has an unknown resource
   * type, pattern type, operation or permission type, or whose principal is not "type:name".
   */
  private static void checkCreate(Scope scope, List<AclBinding> bindings) {
    if (scope == null) {
      throw invalid("The request must have a scope.");
    }
    // Stops at the first bad binding, so one error names at most one problem.
    for (AclBinding binding : bindings) {
      if (binding == null || binding.isUnknown()) {
        throw invalid("Each ACL binding must be given, with a known resource type, pattern "
            + "type, operation and permission type.");
      }
      try {
        // Only the exception matters here; the rule that is built is discarded.
        AclRule.from(binding);
      } catch (IllegalArgumentException e) {
        throw invalid("The principal of each ACL binding must be of the form type:name.");
      }
    }
  }

  private static BadRequestException invalid(String message) {
    // The response carries a JSON ErrorResponse with status 400, the INVALID_REQUEST_DATA code and
    // the given message.
    return new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new ErrorResponse(Response.Status.BAD_REQUEST.getStatusCode(),
            ConstraintViolationExceptionMapper.INVALID_REQUEST_DATA, message))
        .build());
  }

  /**
   * The message of the failure that kept a binding from being created, or null.
   */
  private static String error(CompletionStage<AclCreateResult> stage) {
    // join blocks until the stage completes; the AclCreateResult's optional exception is then
    // mapped to its message.
    return stage.toCompletableFuture().join().exception().map(Throwable::getMessage)
        .orElse(null);
  }
}
