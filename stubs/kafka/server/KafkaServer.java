/*
 * Plain stand-in for the Kafka broker: only the embedded HTTP server it may run.
 */
package kafka.server;

import io.confluent.kafka.http.server.KafkaHttpServer;

import java.util.Optional;

public class KafkaServer {
  private final KafkaHttpServer httpServer;

  public KafkaServer(KafkaHttpServer httpServer) {
    this.httpServer = httpServer;
  }

  public Optional<KafkaHttpServer> httpServer() {
    return Optional.ofNullable(httpServer);
  }
}
