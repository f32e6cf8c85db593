package io.confluent.security.roledefinitions;

/**
 * The name under which role definitions refer to {@link io.confluent.security.rbac.Role}.
 */
public class Role extends io.confluent.security.rbac.Role {
  public Role(String name, String displayName, String description, boolean hidden,
              String category, AccessPolicy accessPolicy, String supersededBy) {
    super(name, displayName, description, hidden, category, accessPolicy, supersededBy);
  }
}
