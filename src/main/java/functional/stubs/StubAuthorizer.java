package functional.stubs;

import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.rbac.Role;
import io.confluent.security.rbac.RoleBinding;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Stand-in for the broker's authorizer engine on the stub server. It decides each action in its
 * own scope from the role bindings and ACLs of the stub's auth cache: a matching DENY ACL denies;
 * else a matching ALLOW ACL, or a role bound to the principal that grants the operation on the
 * resource type (as a cluster role, or through a bound resource pattern that covers the resource)
 * allows; else it denies. ACLs match the principal or User:*, the host or *, the operation or All.
 * Group membership is not followed.
 */
public class StubAuthorizer implements Authorizer {
  private static final KafkaPrincipal ANY_USER = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "*");
  private static final String ANY_HOST = "*";

  private final AuthCache authCache;

  public StubAuthorizer(AuthCache authCache) {
    this.authCache = authCache;
  }

  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host, List<Action> actions) {
    return actions.stream()
        .map(action -> authorize(principal, host, action))
        .collect(Collectors.toList());
  }

  private AuthorizeResult authorize(KafkaPrincipal principal, String host, Action action) {
    List<AccessRule> aclRules = authCache.aclRules(action.scope()).entrySet().stream()
        .filter(entry -> entry.getKey().matches(action.resourceType(), action.resourceName()))
        .flatMap(entry -> entry.getValue().stream())
        .filter(rule -> rule.principal().equals(principal) || rule.principal().equals(ANY_USER))
        .filter(rule -> ANY_HOST.equals(rule.host()) || rule.host().equals(host))
        .filter(rule -> rule.operation().equals(action.operation())
            || rule.operation().equals(Operation.ALL))
        .collect(Collectors.toList());
    if (aclRules.stream().anyMatch(rule -> rule.permissionType() == AclPermissionType.DENY)) {
      return AuthorizeResult.DENIED;
    }
    boolean allowed = !aclRules.isEmpty() || authCache
        .rbacRoleBindings(principal, Collections.singleton(action.scope())).stream()
        .anyMatch(binding -> roleAllows(binding, action));
    return allowed ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED;
  }

  private boolean roleAllows(RoleBinding binding, Action action) {
    Role role = authCache.rbacRoles().role(binding.role());
    return role != null
        && RoleBindingProcessing.grants(role, action.resourceType().name(),
            action.operation().name())
        && (!role.bindWithResource() || binding.resources().stream()
            .anyMatch(resource -> resource.matches(action.resourceType(), action.resourceName())));
  }
}
