package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Action;

import java.util.List;

/**
 * A request to authorize a list of actions for one principal ("type:name"), optionally from a
 * given client host.
 */
public class AuthorizeRequest {
  @JsonProperty
  public final String userPrincipal;
  @JsonProperty
  public final String host;
  @JsonProperty
  public final List<Action> actions;

  @JsonCreator
  public AuthorizeRequest(@JsonProperty("userPrincipal") String userPrincipal,
                          @JsonProperty("host") String host,
                          @JsonProperty("actions") List<Action> actions) {
    this.userPrincipal = userPrincipal;
    this.host = host;
    this.actions = actions;
  }

  public AuthorizeRequest(String userPrincipal, List<Action> actions) {
    this(userPrincipal, null, actions);
  }

  @Override
  public String toString() {
    return "AuthorizeRequest(" + userPrincipal + ", " + host + ", " + actions + ")";
  }
}
