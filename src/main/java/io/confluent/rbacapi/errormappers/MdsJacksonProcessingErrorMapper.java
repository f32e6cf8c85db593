package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.confluent.rbacapi.errors.ErrorResponse;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Answers a JSON request body that does not map onto the expected entity with 400 JSON
 * PROCESSING ERROR and Jackson's message.
 */
@Provider
public class MdsJacksonProcessingErrorMapper implements ExceptionMapper<JsonProcessingException> {
  public static final String JSON_PROCESSING_ERROR = "JSON PROCESSING ERROR";

  @Override
  public Response toResponse(JsonProcessingException exception) {
    return Response.status(Response.Status.BAD_REQUEST)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new ErrorResponse(Response.Status.BAD_REQUEST.getStatusCode(),
            JSON_PROCESSING_ERROR, exception.getOriginalMessage()))
        .build();
  }
}
