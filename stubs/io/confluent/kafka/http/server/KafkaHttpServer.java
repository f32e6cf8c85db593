/*
 * Stand-in for the broker's embedded HTTP server interface: the lifecycle calls its callers make.
 */
package io.confluent.kafka.http.server;

public interface KafkaHttpServer {
  void start();

  void awaitStarted() throws InterruptedException;

  void stop();

  void awaitStopped() throws InterruptedException;
}
