/*
 * Identifies one entry of ACL rules by a resource pattern and a scope together. Equal pairs give
 * equal keys and equal hashes, so it can key a hash map whose values are AclBindingValue objects.
 */
package io.confluent.security.auth.store.data;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Objects;

/**
 * Cache key of the ACL rules on one resource pattern in one scope.
 */
public class AclBindingKey {
  private final ResourcePattern resourcePattern;
  private final Scope scope;

  public AclBindingKey(ResourcePattern resourcePattern, Scope scope) {
    this.resourcePattern = resourcePattern;
    this.scope = scope;
  }

  public ResourcePattern resourcePattern() {
    return resourcePattern;
  }

  public Scope scope() {
    return scope;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AclBindingKey)) {
      return false;
    }
    AclBindingKey that = (AclBindingKey) o;
    // Both fields must be non-null, since equals is called on them directly.
    return resourcePattern.equals(that.resourcePattern) && scope.equals(that.scope);
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourcePattern, scope);
  }
}
