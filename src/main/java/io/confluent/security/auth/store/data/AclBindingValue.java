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

  /**
   * A copy of the rules, so that a writer building the next value leaves this one as it is.
   */
  public Collection<AclRule> aclRules() {
    return new ArrayList<>(aclRules);
  }
}
