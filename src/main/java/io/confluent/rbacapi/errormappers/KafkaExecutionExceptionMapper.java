/*
 * Unwraps failed asynchronous calls: toResponse looks at the direct cause and hands it to a
 * KafkaApiExceptionMapper this class owns, or hands the whole exception to the uncaught mapper
 * given at construction.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rest.RestConfig;

import java.util.concurrent.ExecutionException;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.apache.kafka.common.errors.ApiException;

/**
 * Answers a failed asynchronous call by its cause: a Kafka error as KafkaApiExceptionMapper does,
 * anything else as the uncaught mapper does.
 */
@Provider
public class KafkaExecutionExceptionMapper implements ExceptionMapper<ExecutionException> {
  private final KafkaApiExceptionMapper kafkaApiExceptionMapper;
  private final MdsUncaughtExceptionMapper uncaughtExceptionMapper;

  public KafkaExecutionExceptionMapper(RestConfig restConfig,
                                       MdsUncaughtExceptionMapper uncaughtExceptionMapper) {
    // Built here rather than injected, from the same config.
    this.kafkaApiExceptionMapper = new KafkaApiExceptionMapper(restConfig);
    this.uncaughtExceptionMapper = uncaughtExceptionMapper;
  }

  @Override
  public Response toResponse(ExecutionException exception) {
    // Only the direct cause is checked; a Kafka error nested one level deeper gets the uncaught
    // mapper's 500 answer.
    if (exception.getCause() instanceof ApiException) {
      return kafkaApiExceptionMapper.toResponse((ApiException) exception.getCause());
    }
    return uncaughtExceptionMapper.toResponse(exception);
  }
}
