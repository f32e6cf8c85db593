/*
 * Names an operation as a camel-case string and converts it to and from Kafka's upper-snake
 * AclOperation. Equality and hashing use only the name, and JSON holds it as a bare string.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;
import java.util.Objects;

import org.apache.kafka.common.acl.AclOperation;

/**
 * An operation on a resource, such as "Read" or "AlterAccess", by name.
 */
public class Operation {
  public static final Operation ALL = new Operation("All");

  private final String name;

  @JsonCreator
  public Operation(String name) {
    this.name = name;
  }

  @JsonValue
  public String name() {
    return name;
  }

  public static Operation of(AclOperation aclOperation) {
    return new Operation(camelCase(aclOperation.name()));
  }

  public AclOperation toAclOperation() {
    return AclOperation.fromString(snakeCase(name));
  }

  /**
   * Keeps the first character of each part and lowercases the rest: ALTER_CONFIGS gives
   * AlterConfigs. Each underscore-separated part must be non-empty, or charAt throws.
   */
  static String camelCase(String upperSnake) {
    StringBuilder builder = new StringBuilder();
    for (String part : upperSnake.split("_")) {
      builder.append(part.charAt(0)).append(part.substring(1).toLowerCase(Locale.ROOT));
    }
    return builder.toString();
  }

  static String snakeCase(String camel) {
    // Inserts an underscore only between a lowercase and an uppercase letter, then uppercases
    // everything: AlterConfigs gives ALTER_CONFIGS.
    return camel.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Operation && Objects.equals(name, ((Operation) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
