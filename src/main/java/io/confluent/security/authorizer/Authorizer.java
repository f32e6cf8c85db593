package io.confluent.security.authorizer;

import java.util.List;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Decides, for each action, whether the principal may perform it.
 */
public interface Authorizer {
  List<AuthorizeResult> authorize(KafkaPrincipal principal, String host, List<Action> actions);
}
