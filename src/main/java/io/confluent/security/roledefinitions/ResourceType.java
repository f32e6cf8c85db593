package io.confluent.security.roledefinitions;

/**
 * The name under which role definitions refer to {@link io.confluent.security.authorizer.ResourceType}.
 */
public class ResourceType extends io.confluent.security.authorizer.ResourceType {
  public ResourceType(String name) {
    super(name);
  }
}
