/*
 * Turns a ClusterRegistryException into a JSON error response.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ClusterRegistryException;
import io.confluent.rbacapi.errors.ErrorResponse;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Answers a failed cluster registry request with the status, type and message it carries.
 */
@Provider
public class ClusterRegistryExceptionMapper implements ExceptionMapper<ClusterRegistryException> {

  @Override
  public Response toResponse(ClusterRegistryException exception) {
    // The exception's status serves both as HTTP status and as status_code, so they always match;
    // for example status 409 with type CONFLICT gives a 409 whose body carries CLUSTER REGISTRY
    // CONFLICT and the message unchanged.
    return Response.status(exception.status())
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new ErrorResponse(exception.status(), exception.type(), exception.getMessage()))
        .build();
  }
}
