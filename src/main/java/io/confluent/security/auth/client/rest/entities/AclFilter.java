package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.Objects;

import org.apache.kafka.common.acl.AclBindingFilter;

/**
 * A scope and one ACL binding filter, for describing or deleting the matching ACLs in that scope.
 * The filter is (de)serialized by AclBindingModule, which the ObjectMapper must have registered.
 */
public class AclFilter {
  @JsonProperty
  public final Scope scope;
  @JsonProperty
  public final AclBindingFilter aclBindingFilter;

  @JsonCreator
  public AclFilter(@JsonProperty("scope") Scope scope,
                   @JsonProperty("aclBindingFilter") AclBindingFilter aclBindingFilter) {
    this.scope = scope;
    this.aclBindingFilter = aclBindingFilter;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AclFilter)) {
      return false;
    }
    AclFilter that = (AclFilter) o;
    return Objects.equals(scope, that.scope)
        && Objects.equals(aclBindingFilter, that.aclBindingFilter);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scope, aclBindingFilter);
  }

  @Override
  public String toString() {
    return "AclFilter(" + scope + ", " + aclBindingFilter + ")";
  }
}
