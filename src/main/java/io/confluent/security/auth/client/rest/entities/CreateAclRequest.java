/*
 * Request body that pairs a Scope with a single AclBinding. Jackson builds it through the
 * annotated constructor and writes both public fields as JSON properties.
 */
package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.Objects;

import org.apache.kafka.common.acl.AclBinding;

/**
 * A scope and one ACL binding to create in it. The binding is (de)serialized by
 * AclBindingModule, which the ObjectMapper must have registered.
 */
public class CreateAclRequest {
  @JsonProperty
  public final Scope scope;
  @JsonProperty
  public final AclBinding aclBinding;

  @JsonCreator
  public CreateAclRequest(@JsonProperty("scope") Scope scope,
                          @JsonProperty("aclBinding") AclBinding aclBinding) {
    this.scope = scope;
    this.aclBinding = aclBinding;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof CreateAclRequest)) {
      return false;
    }
    CreateAclRequest that = (CreateAclRequest) o;
    // The constructor stores either field as null, for example when a field is missing from the
    // JSON, so equality goes through Objects.equals. hashCode uses the same two fields.
    return Objects.equals(scope, that.scope) && Objects.equals(aclBinding, that.aclBinding);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scope, aclBinding);
  }

  @Override
  public String toString() {
    return "CreateAclRequest(" + scope + ", " + aclBinding + ")";
  }
}
