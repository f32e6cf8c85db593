package functional.stubs;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Stand-in for the broker's authorizer engine on the stub server. Its rule is plain and ignores
 * principals, hosts and role bindings: an action in the stub's own cluster scope
 * (Scope.kafkaClusterScope(StubRbacApiApplication.STUB_CLUSTER)) is ALLOWED, any other DENIED.
 */
public class StubAuthorizer implements Authorizer {
  private static final Scope STUB_CLUSTER_SCOPE =
      Scope.kafkaClusterScope(StubRbacApiApplication.STUB_CLUSTER);

  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host, List<Action> actions) {
    return actions.stream()
        .map(action -> STUB_CLUSTER_SCOPE.equals(action.scope())
            ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED)
        .collect(Collectors.toList());
  }
}
