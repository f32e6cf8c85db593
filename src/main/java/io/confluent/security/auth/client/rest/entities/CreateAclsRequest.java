/*
 * Request body that pairs a Scope with a list of AclBindings to create together. After
 * construction the list is never null.
 */
package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.kafka.common.acl.AclBinding;

/**
 * A scope and the ACL bindings to create in it in one call. The bindings are (de)serialized by
 * AclBindingModule, which the ObjectMapper must have registered.
 */
public class CreateAclsRequest {
  @JsonProperty
  public final Scope scope;
  @JsonProperty
  public final List<AclBinding> aclBindings;

  @JsonCreator
  public CreateAclsRequest(@JsonProperty("scope") Scope scope,
                           @JsonProperty("aclBindings") List<AclBinding> aclBindings) {
    this.scope = scope;
    // A missing or null aclBindings becomes an empty list, so a body with only a scope holds no
    // bindings and is written back with an empty array. equals and hashCode rely on this.
    this.aclBindings = aclBindings == null ? Collections.emptyList() : aclBindings;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof CreateAclsRequest)) {
      return false;
    }
    CreateAclsRequest that = (CreateAclsRequest) o;
    // aclBindings is dereferenced directly because the constructor never leaves it null. List
    // equality depends on order, so the same bindings in a different order are not equal.
    return Objects.equals(scope, that.scope) && aclBindings.equals(that.aclBindings);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scope, aclBindings);
  }

  @Override
  public String toString() {
    return "CreateAclsRequest(" + scope + ", " + aclBindings + ")";
  }
}
