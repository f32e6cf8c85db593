/*
 * Records a principal's binding to a role name in a scope, with the resource patterns it covers.
 * The patterns are copied on construction and exposed read-only.
 */
package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * A principal bound to a role in a scope, on the named resources for resource-scoped roles.
 */
public class RoleBinding {
  private final KafkaPrincipal principal;
  private final String role;
  private final Scope scope;
  private final Collection<ResourcePattern> resources;

  public RoleBinding(KafkaPrincipal principal, String role, Scope scope,
                     Collection<ResourcePattern> resources) {
    this.principal = principal;
    this.role = role;
    this.scope = scope;
    // A null collection becomes empty, the shape of a cluster-wide binding.
    this.resources = resources == null ? Collections.emptyList() : new ArrayList<>(resources);
  }

  /**
   * This accessor is not annotated, so Jackson leaves the principal out of written JSON.
   */
  public KafkaPrincipal principal() {
    return principal;
  }

  @JsonProperty
  public String role() {
    return role;
  }

  @JsonProperty
  public Scope scope() {
    return scope;
  }

  @JsonProperty
  public Collection<ResourcePattern> resources() {
    return Collections.unmodifiableCollection(resources);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleBinding)) {
      return false;
    }
    RoleBinding that = (RoleBinding) o;
    // Resources compare as ordered lists, so the same patterns in a different order make a
    // different binding.
    return Objects.equals(principal, that.principal) && Objects.equals(role, that.role)
        && Objects.equals(scope, that.scope)
        && new ArrayList<>(resources).equals(new ArrayList<>(that.resources));
  }

  @Override
  public int hashCode() {
    // Resources are left out of the hash. Equal bindings still hash alike, because equality also
    // needs equal principal, role and scope.
    return Objects.hash(principal, role, scope);
  }
}
