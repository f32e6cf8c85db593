package io.confluent.security.auth.store.data;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The resources kept under a RoleBindingKey; empty for a cluster-wide binding.
 */
public class RoleBindingValue {
  private final Collection<ResourcePattern> resources;

  public RoleBindingValue(Collection<ResourcePattern> resources) {
    this.resources = new ArrayList<>(resources);
  }

  public Collection<ResourcePattern> resources() {
    return Collections.unmodifiableCollection(resources);
  }
}
