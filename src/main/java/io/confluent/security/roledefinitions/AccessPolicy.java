package io.confluent.security.roledefinitions;

import java.util.Collection;

/**
 * The name under which role definitions refer to {@link io.confluent.security.rbac.AccessPolicy}.
 */
public class AccessPolicy extends io.confluent.security.rbac.AccessPolicy {
  public AccessPolicy(String scopeType, boolean bindWithResource,
                      Collection<ResourceOperations> allowedOperations) {
    super(scopeType, bindWithResource, allowedOperations);
  }
}
