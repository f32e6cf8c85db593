/*
 * Holds one grant or denial made of a principal, a permission type, a host and an operation. Rules
 * compare by value, so duplicate rules collapse in sets and maps.
 */
package io.confluent.security.authorizer;

import java.util.Objects;

import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Allows or denies one operation to a principal from a host.
 */
public class AccessRule {
  private final KafkaPrincipal principal;
  private final AclPermissionType permissionType;
  private final String host;
  private final Operation operation;

  public AccessRule(KafkaPrincipal principal, AclPermissionType permissionType, String host,
                    Operation operation) {
    this.principal = principal;
    this.permissionType = permissionType;
    this.host = host;
    this.operation = operation;
  }

  public KafkaPrincipal principal() {
    return principal;
  }

  public AclPermissionType permissionType() {
    return permissionType;
  }

  public String host() {
    return host;
  }

  public Operation operation() {
    return operation;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AccessRule)) {
      return false;
    }
    AccessRule that = (AccessRule) o;
    // Objects.equals tolerates null fields, and the permission enum is compared by identity. The
    // host is compared as a plain string, so no wildcard or address matching happens here.
    return Objects.equals(principal, that.principal) && permissionType == that.permissionType
        && Objects.equals(host, that.host) && Objects.equals(operation, that.operation);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields as equals, which keeps the two consistent.
    return Objects.hash(principal, permissionType, host, operation);
  }
}
