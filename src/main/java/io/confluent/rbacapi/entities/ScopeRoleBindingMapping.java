/*
 * Holds the role bindings found in one scope as JSON input and output. The constructor fills both
 * fields, the accessors hand them to Jackson, and equality compares the whole nested map.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The role bindings found in one scope, keyed by principal ("type:name"), then by role name, each
 * with its resource patterns (an empty list for a cluster-level role).
 */
public class ScopeRoleBindingMapping {
  private final MdsScope scope;
  private final Map<String, Map<String, List<ResourcePattern>>> rolebindings;

  @JsonCreator
  public ScopeRoleBindingMapping(
      @JsonProperty("scope") MdsScope scope,
      @JsonProperty("rolebindings") Map<String, Map<String, List<ResourcePattern>>> rolebindings) {
    this.scope = scope;
    // Null becomes an immutable empty map, so rolebindings() never returns null; any other map is
    // kept as given, not copied, and later changes to it show through.
    this.rolebindings = rolebindings == null ? Collections.emptyMap() : rolebindings;
  }

  @JsonProperty
  public MdsScope scope() {
    return scope;
  }

  @JsonProperty
  public Map<String, Map<String, List<ResourcePattern>>> rolebindings() {
    return rolebindings;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ScopeRoleBindingMapping)) {
      return false;
    }
    ScopeRoleBindingMapping that = (ScopeRoleBindingMapping) o;
    // Map equality ignores key order but list equality does not, so the same patterns in another
    // order make two mappings unequal.
    return Objects.equals(scope, that.scope) && Objects.equals(rolebindings, that.rolebindings);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scope, rolebindings);
  }

  @Override
  public String toString() {
    return "ScopeRoleBindingMapping(" + scope + ", " + rolebindings + ")";
  }
}
