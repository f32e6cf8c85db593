/*
 * Asynchronous write interface for role bindings and ACLs. Every operation returns a
 * CompletionStage, or a map of them, instead of a result, so callers act once the change
 * completes. Role binding operations take a principal, a role name and a Scope; ACL operations
 * take a Scope together with bindings or filters.
 */
package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;

/**
 * Changes role bindings and ACLs; each change completes once it is applied.
 */
public interface AuthWriter {

  CompletionStage<Void> addClusterRoleBinding(KafkaPrincipal principal, String role, Scope scope);

  CompletionStage<Void> addResourceRoleBinding(KafkaPrincipal principal, String role, Scope scope,
                                               Collection<ResourcePattern> resources);

  CompletionStage<Void> removeRoleBinding(KafkaPrincipal principal, String role, Scope scope);

  /**
   * Adding and replacing resource role bindings take concrete ResourcePatterns, while this removal
   * takes ResourcePatternFilters.
   */
  CompletionStage<Void> removeResourceRoleBinding(KafkaPrincipal principal, String role, Scope scope,
                                                  Collection<ResourcePatternFilter> resources);

  CompletionStage<Void> replaceResourceRoleBinding(KafkaPrincipal principal, String role, Scope scope,
                                                   Collection<ResourcePattern> resources);

  CompletionStage<Void> createAcls(Scope scope, AclBinding aclBinding);

  /**
   * The batch form returns one stage per input binding, keyed by that binding, so each binding's
   * outcome can be read on its own.
   */
  Map<AclBinding, CompletionStage<AclCreateResult>> createAcls(Scope scope, List<AclBinding> aclBindings);

  /**
   * The single-filter delete completes with a collection of AclBindings and also takes a predicate
   * over resource patterns.
   */
  CompletionStage<Collection<AclBinding>> deleteAcls(Scope scope, AclBindingFilter filter,
                                                     Predicate<ResourcePattern> predicate);

  /**
   * As with the batch create, each filter gets its own stage, keyed by that filter.
   */
  Map<AclBindingFilter, CompletionStage<AclDeleteResult>> deleteAcls(Scope scope,
      List<AclBindingFilter> filters, Predicate<ResourcePattern> predicate);
}
