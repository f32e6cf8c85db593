/*
 * Identifies one role binding entry by principal, role name and scope, with value equality over
 * all three. It can key a hash map whose values are RoleBindingValue lists of bound resources.
 */
package io.confluent.security.auth.store.data;

import io.confluent.security.authorizer.Scope;

import java.util.Objects;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Cache key of one principal's binding to one role in one scope.
 */
public class RoleBindingKey {
  private final KafkaPrincipal principal;
  private final String role;
  private final Scope scope;

  public RoleBindingKey(KafkaPrincipal principal, String role, Scope scope) {
    this.principal = principal;
    this.role = role;
    this.scope = scope;
  }

  public KafkaPrincipal principal() {
    return principal;
  }

  public String role() {
    return role;
  }

  public Scope scope() {
    return scope;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleBindingKey)) {
      return false;
    }
    RoleBindingKey that = (RoleBindingKey) o;
    // All three fields must be non-null. A different role or scope gives a separate key for the
    // same principal.
    return principal.equals(that.principal) && role.equals(that.role) && scope.equals(that.scope);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principal, role, scope);
  }
}
