package io.confluent.rbacapi.errors;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The JSON body of every failed request: the HTTP status, the type of the failure, a message,
 * and for a Kafka failure its error code; errors lists the failures of a request with several.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorResponse {
  @JsonProperty("status_code")
  public final Integer status;
  @JsonProperty("error_code")
  public final Integer errorCode;
  @JsonProperty("type")
  public final String type;
  @JsonProperty("message")
  public final String message;
  @JsonProperty("errors")
  public final List<ErrorResponse> errors;

  @JsonCreator
  public ErrorResponse(@JsonProperty("status_code") Integer status,
                       @JsonProperty("error_code") Integer errorCode,
                       @JsonProperty("type") String type,
                       @JsonProperty("message") String message,
                       @JsonProperty("errors") List<ErrorResponse> errors) {
    this.status = status;
    this.errorCode = errorCode;
    this.type = type;
    this.message = message;
    this.errors = errors;
  }

  public ErrorResponse(int status, String type, String message) {
    this(status, null, type, message, null);
  }
}
