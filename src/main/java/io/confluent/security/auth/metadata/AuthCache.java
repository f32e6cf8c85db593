package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Read access to the role policy, the role bindings and the ACLs.
 */
public interface AuthCache {

  RbacRoles rbacRoles();

  /**
   * The role bindings of a principal in any of the given scopes.
   */
  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes);

  /**
   * Every role binding in a scope.
   */
  Set<RoleBinding> rbacRoleBindings(Scope scope);

  /**
   * The scopes that hold role bindings.
   */
  Set<Scope> rbacScopes();

  Map<ResourcePattern, Set<AccessRule>> aclRules(Scope scope);
}
