// Stand-in for the vendor's common request entity of the same name, with only the members that
// this project's code uses.
package io.confluent.common.security.auth.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A request for a token that impersonates the named principal of the given type.
 */
public class ImpersonateTokenRequest {
  private final String principal;
  private final String principalType;

  @JsonCreator
  public ImpersonateTokenRequest(@JsonProperty("principal") String principal,
                                 @JsonProperty("principalType") String principalType) {
    this.principal = principal;
    this.principalType = principalType;
  }

  @JsonProperty
  public String principal() {
    return principal;
  }

  @JsonProperty
  public String principalType() {
    return principalType;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ImpersonateTokenRequest)) {
      return false;
    }
    ImpersonateTokenRequest that = (ImpersonateTokenRequest) o;
    return Objects.equals(principal, that.principal)
        && Objects.equals(principalType, that.principalType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principal, principalType);
  }

  @Override
  public String toString() {
    return "ImpersonateTokenRequest(" + principal + ", " + principalType + ")";
  }

  /**
   * The principal types that can be impersonated, with the type text sent in the request.
   */
  public enum PrincipalType {
    USER("User");

    public final String type;

    PrincipalType(String type) {
      this.type = type;
    }
  }
}
