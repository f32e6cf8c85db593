/*
 * Acts as an AuthWriter that edits the DefaultAuthCache in place: role bindings map a
 * RoleBindingKey of principal, role and scope to the resources bound, and ACLs map an
 * AclBindingKey of resource pattern and scope to its rules. Each change runs under this object's
 * monitor, through synchronized methods or synchronized (this) blocks, so the batch ACL methods
 * can reenter the single-item ones. Putting null for a key is how bindings are removed, and each
 * returned future is already complete.
 */
package functional.stubs;

import com.google.common.collect.Maps;

import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.auth.store.data.AclBindingKey;
import io.confluent.security.auth.store.data.AclBindingValue;
import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;

/**
 * Applies role binding and ACL changes directly to the shared DefaultAuthCache and completes at
 * once.
 */
public class StubAuthWriter implements AuthWriter {

  public static final Scope STUB_ROOT_SCOPE = Scope.kafkaClusterScope("StubMetadataClusterId");
  private DefaultAuthCache authCache;

  public StubAuthWriter(DefaultAuthCache authCache) {
    this.authCache = authCache;
  }

  @Override
  public synchronized CompletionStage<Void> addClusterRoleBinding(KafkaPrincipal kafkaPrincipal, String role, Scope scope) {
    // A cluster-level binding stores an empty resource list, replacing any resources already bound
    // under the same key.
    authCache.put(new RoleBindingKey(kafkaPrincipal, role, scope),
        new RoleBindingValue(Collections.emptyList()));
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public CompletionStage<Void> addResourceRoleBinding(KafkaPrincipal kafkaPrincipal, String role, Scope scope, Collection<ResourcePattern> resourcePatterns) {
    // The new patterns are appended to those already bound, each pattern once.
    synchronized (this) {
      RoleBindingKey key = new RoleBindingKey(kafkaPrincipal, role, scope);
      Set<ResourcePattern> resources = new LinkedHashSet<>(resources(key));
      resources.addAll(resourcePatterns);
      authCache.put(key, new RoleBindingValue(resources));
      return CompletableFuture.completedFuture(null);
    }
  }

  @Override
  public synchronized CompletionStage<Void> removeRoleBinding(KafkaPrincipal kafkaPrincipal, String role, Scope scope) {
    // Removes the whole binding whatever resources it held.
    authCache.put(new RoleBindingKey(kafkaPrincipal, role, scope), null);
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public CompletionStage<Void> removeResourceRoleBinding(KafkaPrincipal kafkaPrincipal, String role, Scope scope, Collection<ResourcePatternFilter> resourceFilters) {
    // A binding left with no resource is removed.
    synchronized (this) {
      RoleBindingKey key = new RoleBindingKey(kafkaPrincipal, role, scope);
      List<ResourcePattern> resources = new ArrayList<>(resources(key));
      // A resource goes if any filter matches it; for example {topic a, topic b} with a filter
      // matching only topic a leaves {topic b}. A cluster binding, having no resources, is removed
      // by any call here.
      resources.removeIf(resource -> resourceFilters.stream().anyMatch(filter -> filter.matches(resource)));
      authCache.put(key, resources.isEmpty() ? null : new RoleBindingValue(resources));
      return CompletableFuture.completedFuture(null);
    }
  }

  @Override
  public synchronized CompletionStage<Void> replaceResourceRoleBinding(KafkaPrincipal kafkaPrincipal, String role, Scope scope, Collection<ResourcePattern> resourcePatterns) {
    authCache.put(new RoleBindingKey(kafkaPrincipal, role, scope),
        resourcePatterns.isEmpty() ? null : new RoleBindingValue(new LinkedHashSet<>(resourcePatterns)));
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Returns an empty list when nothing is bound, so callers can copy and edit the result without a
   * null check.
   */
  private Collection<ResourcePattern> resources(RoleBindingKey key) {
    RoleBindingValue value = (RoleBindingValue) authCache.get(key);
    return value == null ? Collections.emptyList() : value.resources();
  }

  @Override
  public CompletionStage<Void> createAcls(Scope scope, AclBinding aclBinding) {
    synchronized (this) {
      ResourcePattern resourcePattern = ResourcePattern.from(aclBinding.pattern());
      AclRule accessRule = AclRule.from(aclBinding);

      // Rules are grouped per resource pattern and scope; the first rule starts a new value and
      // later ones are added to the existing rules.
      AclBindingKey key = new AclBindingKey(resourcePattern, scope);
      AclBindingValue oldValue = (AclBindingValue) authCache.get(key);
      if (oldValue == null) {
        AclBindingValue value = new AclBindingValue(Collections.singletonList(accessRule));
        authCache.put(key, value);
      } else {
        Collection<AclRule> updatedRules = oldValue.aclRules();
        updatedRules.add(accessRule);
        AclBindingValue value = new AclBindingValue(updatedRules);
        authCache.put(key, value);
      }
      return CompletableFuture.completedFuture(null);
    }
  }

  @Override
  public synchronized Map<AclBinding, CompletionStage<AclCreateResult>> createAcls(Scope scope, List<AclBinding> aclBindings) {
    // Each binding gets its own future, completed with SUCCESS after the single-binding createAcls
    // has applied it; that call reenters this monitor.
    return Maps.toMap(aclBindings, binding -> {
      if (binding == null) {
        CompletableFuture<AclCreateResult> failure = new CompletableFuture<>();
        failure.completeExceptionally(new NullPointerException());
        return failure;
      } else {
        createAcls(scope, binding);
        return CompletableFuture.completedFuture(AclCreateResult.SUCCESS);
      }
    });
  }

  @Override
  public CompletionStage<Collection<AclBinding>> deleteAcls(Scope scope, AclBindingFilter aclBindingFilter, Predicate<ResourcePattern> predicate) {
    synchronized (this) {
      // A HashSet, so a binding found twice is reported and removed once.
      Set<AclBinding> aclBindings = new HashSet<>();

      Map<ResourcePattern, Set<AccessRule>> rules = authCache.aclRules(scope);
      if (rules != null) {
        for (Map.Entry<ResourcePattern, Set<AccessRule>> e : rules.entrySet()) {
          ResourcePattern resourcePattern = e.getKey();
          // The predicate screens resource patterns before any rule on them is tested against the
          // filter.
          if (!predicate.test(resourcePattern)) {
            continue;
          }
          Set<AccessRule> accessRules = e.getValue();
          for (AccessRule acl : accessRules) {
            AclBinding binding = new AclBinding(ResourcePattern.to(resourcePattern), AclRule.accessControlEntry(acl));
            if (aclBindingFilter.matches(binding)) {
              aclBindings.add(binding);
            }
          }
        }
      }

      // Matches are gathered first and removed in this second pass, so cache entries change only
      // after the walk over the scope's rules is done.
      aclBindings.forEach((aclBinding) -> {
        ResourcePattern resourcePattern = ResourcePattern.from(aclBinding.pattern());
        AclBindingKey key = new AclBindingKey(resourcePattern, scope);
        AclBindingValue oldValue = (AclBindingValue) authCache.get(key);
        if (oldValue != null) {
          Collection<AclRule> updatedRules = oldValue.aclRules();
          // The rule removed is the one rebuilt from the binding, so it must be equal to a stored
          // AclRule for anything to change.
          updatedRules.remove(AclRule.from(aclBinding));

          AclBindingValue value = new AclBindingValue(updatedRules);
          authCache.put(key, value);

        }
      });

      // The returned set holds every binding that matched, and is empty when the scope has no
      // rules.
      return CompletableFuture.completedFuture(aclBindings);
    }
  }

  @Override
  public synchronized Map<AclBindingFilter, CompletionStage<AclDeleteResult>> deleteAcls(
      Scope scope, List<AclBindingFilter> aclBindingFilters, Predicate<ResourcePattern> predicate) {
    return Maps.toMap(aclBindingFilters, filter -> {
      if (filter == null) {
        CompletableFuture<AclDeleteResult> failure = new CompletableFuture<>();
        failure.completeExceptionally(new NullPointerException());
        return failure;
      } else {
        // Each filter's result lists one AclBindingDeleteResult per binding that the single-filter
        // deleteAcls removed for it.
        return deleteAcls(scope, filter, predicate).thenApply(bindings -> new AclDeleteResult(
            bindings.stream()
                .map(AclDeleteResult.AclBindingDeleteResult::new)
                .collect(Collectors.toList())));
      }
    });
  }
}
