package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.core.JsonParseException;

import io.confluent.rbacapi.errors.ErrorResponse;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Answers a request body that is not well-formed JSON with 400 JSON PARSING ERROR and the
 * parser's message.
 */
@Provider
public class MdsJacksonParseErrorMapper implements ExceptionMapper<JsonParseException> {
  public static final String JSON_PARSING_ERROR = "JSON PARSING ERROR";

  @Override
  public Response toResponse(JsonParseException exception) {
    return Response.status(Response.Status.BAD_REQUEST)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new ErrorResponse(Response.Status.BAD_REQUEST.getStatusCode(),
            JSON_PARSING_ERROR, exception.getOriginalMessage()))
        .build();
  }
}
