package io.confluent.security.roledefinitions;

/**
 * The name under which role definitions refer to {@link io.confluent.security.authorizer.Operation}.
 */
public class Operation extends io.confluent.security.authorizer.Operation {
  public Operation(String name) {
    super(name);
  }
}
