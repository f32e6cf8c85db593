package functional.stubs;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Stand-in for the broker's authorizer engine on the stub server.
 */
public class StubAuthorizer implements Authorizer {
  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host, List<Action> actions) {
    return actions.stream().map(action -> AuthorizeResult.DENIED).collect(Collectors.toList());
  }
}
