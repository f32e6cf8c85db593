/*
 * A JSON request body naming one principal and the actions to authorize for it, with an optional
 * client host; bean validation rejects it when the principal is missing or malformed or the action
 * list is empty.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.rbacapi.validation.v1.ValidAction;
import io.confluent.rbacapi.validation.v1.ValidPrincipal;
import io.confluent.security.authorizer.Action;

import java.util.List;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

/**
 * A request to authorize a list of actions for one principal ("type:name"), optionally from a
 * given client host. Its constraints validate it as a request body.
 */
public class AuthorizeRequest {
  @JsonProperty
  @NotNull(message = "No userPrincipal defined")
  @ValidPrincipal
  public final String userPrincipal;
  /**
   * Carries no constraint, so an absent host is left null.
   */
  @JsonProperty
  public final String host;
  @JsonProperty
  @NotEmpty(message = "No actions defined")
  public final List<@ValidAction Action> actions;

  @JsonCreator
  public AuthorizeRequest(@JsonProperty("userPrincipal") String userPrincipal,
                          @JsonProperty("host") String host,
                          @JsonProperty("actions") List<Action> actions) {
    this.userPrincipal = userPrincipal;
    this.host = host;
    this.actions = actions;
  }

  /**
   * For callers that have no host; the host stays null.
   */
  public AuthorizeRequest(String userPrincipal, List<Action> actions) {
    this(userPrincipal, null, actions);
  }

  @Override
  public String toString() {
    return "AuthorizeRequest(" + userPrincipal + ", " + host + ", " + actions + ")";
  }
}
