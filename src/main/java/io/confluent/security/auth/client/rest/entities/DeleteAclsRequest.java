package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.kafka.common.acl.AclBindingFilter;

/**
 * A scope and the ACL binding filters whose matches are deleted from it in one call. The filters
 * are (de)serialized by AclBindingModule, which the ObjectMapper must have registered.
 */
public class DeleteAclsRequest {
  @JsonProperty
  public final Scope scope;
  @JsonProperty
  public final List<AclBindingFilter> aclBindingFilters;

  @JsonCreator
  public DeleteAclsRequest(@JsonProperty("scope") Scope scope,
                           @JsonProperty("aclBindingFilters")
                               List<AclBindingFilter> aclBindingFilters) {
    this.scope = scope;
    this.aclBindingFilters =
        aclBindingFilters == null ? Collections.emptyList() : aclBindingFilters;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DeleteAclsRequest)) {
      return false;
    }
    DeleteAclsRequest that = (DeleteAclsRequest) o;
    return Objects.equals(scope, that.scope) && aclBindingFilters.equals(that.aclBindingFilters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scope, aclBindingFilters);
  }

  @Override
  public String toString() {
    return "DeleteAclsRequest(" + scope + ", " + aclBindingFilters + ")";
  }
}
