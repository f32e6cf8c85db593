/*
 * Turns a bean validation failure into one 400 JSON error whose message lists every violated
 * constraint.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;

import java.util.stream.Collectors;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Answers a request that fails validation with 400 INVALID REQUEST DATA and the messages of its
 * violations.
 */
@Provider
public class ConstraintViolationExceptionMapper
    implements ExceptionMapper<ConstraintViolationException> {
  public static final String INVALID_REQUEST_DATA = "INVALID REQUEST DATA";

  @Override
  public Response toResponse(ConstraintViolationException exception) {
    // Violation sets have no fixed order, so messages are sorted before joining to give stable
    // text: messages "b" and "a" yield "a; b". Duplicate messages are kept, and an empty set gives
    // an empty message.
    String message = exception.getConstraintViolations().stream()
        .map(ConstraintViolation::getMessage)
        .sorted()
        .collect(Collectors.joining("; "));
    return Response.status(Response.Status.BAD_REQUEST)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new ErrorResponse(Response.Status.BAD_REQUEST.getStatusCode(),
            INVALID_REQUEST_DATA, message))
        .build();
  }
}
