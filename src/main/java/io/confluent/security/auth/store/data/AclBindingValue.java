package io.confluent.security.auth.store.data;

import io.confluent.security.authorizer.acl.AclRule;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The ACL rules kept under an AclBindingKey.
 */
public class AclBindingValue {
  private final Collection<AclRule> aclRules;

  public AclBindingValue(Collection<AclRule> aclRules) {
    this.aclRules = new ArrayList<>(aclRules);
  }

  public Collection<AclRule> aclRules() {
    return aclRules;
  }
}
