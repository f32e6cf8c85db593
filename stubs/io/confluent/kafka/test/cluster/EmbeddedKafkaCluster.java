/*
 * Plain stand-in for the embedded Kafka cluster of the test harness: only the brokers it holds.
 */
package io.confluent.kafka.test.cluster;

import java.util.List;

import kafka.server.KafkaServer;

public class EmbeddedKafkaCluster {
  private final List<KafkaServer> brokers;

  public EmbeddedKafkaCluster(List<KafkaServer> brokers) {
    this.brokers = brokers;
  }

  public List<KafkaServer> brokers() {
    return brokers;
  }
}
