package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.glassfish.jersey.server.ParamException;

/**
 * Answers the web application exceptions that are no client error: a parameter that cannot be
 * read is 400 Invalid Parameter, any other keeps its status, with Server Error for a 5xx.
 */
@Provider
public class MdsJerseyExceptionMapper implements ExceptionMapper<WebApplicationException> {

  @Override
  public Response toResponse(WebApplicationException exception) {
    if (exception instanceof ParamException) {
      return Response.status(Response.Status.BAD_REQUEST)
          .type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new ErrorResponse(Response.Status.BAD_REQUEST.getStatusCode(),
              Response.Status.Family.CLIENT_ERROR.toString(), "Invalid Parameter"))
          .build();
    }
    Response.StatusType status = exception.getResponse().getStatusInfo();
    String message = status.getFamily() == Response.Status.Family.SERVER_ERROR
        ? "Server Error" : exception.getMessage();
    return Response.fromResponse(exception.getResponse())
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new ErrorResponse(status.getStatusCode(), status.getFamily().toString(), message))
        .build();
  }
}
