package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Answers a client error (unknown path, method not allowed, unsupported media type, ...) with its
 * own status and headers, the type CLIENT_ERROR and the exception's message.
 */
@Provider
public class Mds400ExceptionMapper implements ExceptionMapper<ClientErrorException> {

  @Override
  public Response toResponse(ClientErrorException exception) {
    int status = exception.getResponse().getStatus();
    return Response.fromResponse(exception.getResponse())
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new ErrorResponse(status, Response.Status.Family.CLIENT_ERROR.toString(),
            exception.getMessage()))
        .build();
  }
}
