package functional.stubs;

import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.rbac.RbacRoles;

/**
 * The in-memory cache of the stub server, with nothing read from a metadata topic.
 */
public class StubAuthCache extends DefaultAuthCache {
  public StubAuthCache(RbacRoles rbacRoles) {
    super(rbacRoles);
  }
}
