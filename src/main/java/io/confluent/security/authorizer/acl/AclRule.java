/*
 * Turns the entry of a Kafka AclBinding into an access rule, and turns any access rule back into
 * an entry. The binding's resource pattern is not kept in the rule.
 */
package io.confluent.security.authorizer.acl;

import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.Operation;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * An access rule that comes from an ACL entry.
 */
public class AclRule extends AccessRule {

  public AclRule(KafkaPrincipal principal, AclPermissionType permissionType, String host,
                 Operation operation) {
    super(principal, permissionType, host, operation);
  }

  public static AclRule from(AclBinding aclBinding) {
    AccessControlEntry entry = aclBinding.entry();
    // SecurityUtils splits a principal string such as User:alice into type and name, and
    // Operation.of turns READ into Read.
    return new AclRule(SecurityUtils.parseKafkaPrincipal(entry.principal()),
        entry.permissionType(), entry.host(), Operation.of(entry.operation()));
  }

  public static AccessControlEntry accessControlEntry(AccessRule rule) {
    // Reverses from: the principal prints in its type:name form, and Read maps back to READ.
    return new AccessControlEntry(rule.principal().toString(), rule.host(),
        rule.operation().toAclOperation(), rule.permissionType());
  }
}
