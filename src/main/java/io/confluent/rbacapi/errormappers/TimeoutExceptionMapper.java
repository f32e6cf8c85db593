/*
 * Turns a TimeoutException into a logged 500 JSON error.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;

import java.util.concurrent.TimeoutException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers a request that timed out with 500 Server Timeout; the exception's own message goes to
 * the log only.
 */
@Provider
public class TimeoutExceptionMapper implements ExceptionMapper<TimeoutException> {
  private static final Logger log = LoggerFactory.getLogger(TimeoutExceptionMapper.class);

  @Override
  public Response toResponse(TimeoutException exception) {
    // Logged with its stack trace before answering, since the response does not carry it.
    log.error("Request timed out", exception);
    // Status and type match MdsUncaughtExceptionMapper; only the message Server Timeout tells a
    // timeout apart from other server errors.
    return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new ErrorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
            Response.Status.Family.SERVER_ERROR.toString(), "Server Timeout"))
        .build();
  }
}
