package io.confluent.rbacapi.resources;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;

import java.util.List;

import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.kafka.common.utils.SecurityUtils;

/**
 * Asks the application's authorizer whether a principal may do each of a list of actions, and
 * answers one result per action, in order.
 */
@Path("/security/1.0")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AuthorizeResource {
  private final Authorizer authorizer;

  public AuthorizeResource(Authorizer authorizer) {
    this.authorizer = authorizer;
  }

  @PUT
  @Path("/authorize")
  public List<AuthorizeResult> authorize(@Valid AuthorizeRequest request) {
    return authorizer.authorize(SecurityUtils.parseKafkaPrincipal(request.userPrincipal),
        request.host, request.actions);
  }

  /**
   * The same route under the v2alpha1 prefix.
   */
  @Path("/security/v2alpha1")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public static class V2 {
    private final AuthorizeResource v1;

    public V2(Authorizer authorizer) {
      this.v1 = new AuthorizeResource(authorizer);
    }

    @PUT
    @Path("/authorize")
    public List<AuthorizeResult> authorize(@Valid AuthorizeRequest request) {
      return v1.authorize(request);
    }
  }
}
