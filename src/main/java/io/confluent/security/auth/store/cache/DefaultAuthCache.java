/*
 * In-memory AuthCache backed by one ConcurrentHashMap of untyped keys and values, filled through
 * put. Role bindings are stored as RoleBindingKey to RoleBindingValue and ACL rules as
 * AclBindingKey to AclBindingValue. The query methods scan the whole map, select keys by type and
 * scope, and cast the values, so put must keep those pairings. Iteration is weakly consistent, so
 * a query running alongside put may see only part of a change.
 */
package io.confluent.security.auth.store.cache;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.store.data.AclBindingKey;
import io.confluent.security.auth.store.data.AclBindingValue;
import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Keeps role bindings and ACL rules in memory, keyed by RoleBindingKey and AclBindingKey.
 */
public class DefaultAuthCache implements AuthCache {
  private final RbacRoles rbacRoles;
  private final Map<Object, Object> entries = new ConcurrentHashMap<>();

  public DefaultAuthCache(RbacRoles rbacRoles) {
    this.rbacRoles = rbacRoles;
  }

  @Override
  public RbacRoles rbacRoles() {
    return rbacRoles;
  }

  public Object get(Object key) {
    return entries.get(key);
  }

  /**
   * Stores a value under its key; a null value removes the key.
   */
  public void put(Object key, Object value) {
    // ConcurrentHashMap throws NullPointerException for a null value, so a null value is turned
    // into a removal.
    if (value == null) {
      entries.remove(key);
    } else {
      entries.put(key, value);
    }
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    // The result follows the order of the given scopes. The scan runs once per scope, so the cost
    // is scopes times entries. An empty scope set gives an empty result.
    Set<RoleBinding> bindings = new LinkedHashSet<>();
    for (Scope scope : scopes) {
      for (RoleBinding binding : rbacRoleBindings(scope)) {
        if (binding.principal().equals(principal)) {
          bindings.add(binding);
        }
      }
    }
    return bindings;
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(Scope scope) {
    Set<RoleBinding> bindings = new HashSet<>();
    entries.forEach((key, value) -> {
      if (key instanceof RoleBindingKey && ((RoleBindingKey) key).scope().equals(scope)) {
        RoleBindingKey bindingKey = (RoleBindingKey) key;
        // Each binding is rebuilt from the key's principal and role and the value's resources. A
        // value that is not a RoleBindingValue throws ClassCastException.
        bindings.add(new RoleBinding(bindingKey.principal(), bindingKey.role(), scope,
            ((RoleBindingValue) value).resources()));
      }
    });
    return bindings;
  }

  @Override
  public Set<Scope> rbacScopes() {
    Set<Scope> scopes = new HashSet<>();
    entries.keySet().forEach(key -> {
      if (key instanceof RoleBindingKey) {
        scopes.add(((RoleBindingKey) key).scope());
      }
    });
    return scopes;
  }

  @Override
  public Map<ResourcePattern, Set<AccessRule>> aclRules(Scope scope) {
    Map<ResourcePattern, Set<AccessRule>> rules = new HashMap<>();
    entries.forEach((key, value) -> {
      if (key instanceof AclBindingKey && ((AclBindingKey) key).scope().equals(scope)) {
        // The stored rules are copied into a new set, so changes to the returned sets do not reach
        // the cache.
        rules.put(((AclBindingKey) key).resourcePattern(),
            new HashSet<>(((AclBindingValue) value).aclRules()));
      }
    });
    return rules;
  }
}
