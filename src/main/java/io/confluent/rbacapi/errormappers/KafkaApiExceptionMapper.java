package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rest.RestConfig;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.apache.kafka.common.errors.ApiException;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.BrokerNotAvailableException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;

/**
 * Answers a Kafka error with an HTTP status and a Kafka error code (the status times 100 plus a
 * suffix) and the exception's message: 401/40101 authentication, 403/40301 authorization,
 * 404/40403 unknown topic or partition, 503/50302 broker not available, 400/40002 any other. The
 * body carries no status_code. The config is taken for the callers' sake and not read.
 */
@Provider
public class KafkaApiExceptionMapper implements ExceptionMapper<ApiException> {

  public KafkaApiExceptionMapper(RestConfig restConfig) {
  }

  @Override
  public Response toResponse(ApiException exception) {
    Response.Status status;
    int errorCode;
    if (exception instanceof AuthenticationException) {
      status = Response.Status.UNAUTHORIZED;
      errorCode = 40101;
    } else if (exception instanceof AuthorizationException) {
      status = Response.Status.FORBIDDEN;
      errorCode = 40301;
    } else if (exception instanceof UnknownTopicOrPartitionException) {
      status = Response.Status.NOT_FOUND;
      errorCode = 40403;
    } else if (exception instanceof BrokerNotAvailableException) {
      status = Response.Status.SERVICE_UNAVAILABLE;
      errorCode = 50302;
    } else {
      status = Response.Status.BAD_REQUEST;
      errorCode = 40002;
    }
    return Response.status(status)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new ErrorResponse(null, errorCode, null, exception.getMessage(), null))
        .build();
  }
}
