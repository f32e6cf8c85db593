package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * One Kafka cluster id and the ids of connect, schema registry and ksql clusters under it whose
 * visibility to a principal is asked for. Only the Kafka cluster is required; the JSON keys are
 * the cluster type names.
 */
public class VisibilityRequest {
  @JsonProperty("kafka-cluster")
  public final String kafkaCluster;
  @JsonProperty("connect-cluster")
  public final List<String> connectClusters;
  @JsonProperty("schema-registry-cluster")
  public final List<String> schemaRegistryClusters;
  @JsonProperty("ksql-cluster")
  public final List<String> ksqlClusters;

  @JsonCreator
  public VisibilityRequest(
      @JsonProperty("kafka-cluster") String kafkaCluster,
      @JsonProperty("connect-cluster") List<String> connectClusters,
      @JsonProperty("schema-registry-cluster") List<String> schemaRegistryClusters,
      @JsonProperty("ksql-cluster") List<String> ksqlClusters) {
    this.kafkaCluster = kafkaCluster;
    this.connectClusters = orEmpty(connectClusters);
    this.schemaRegistryClusters = orEmpty(schemaRegistryClusters);
    this.ksqlClusters = orEmpty(ksqlClusters);
  }

  private static List<String> orEmpty(List<String> ids) {
    return ids == null ? Collections.emptyList() : ids;
  }

  @Override
  public String toString() {
    return "VisibilityRequest(" + kafkaCluster + ", " + connectClusters + ", "
        + schemaRegistryClusters + ", " + ksqlClusters + ")";
  }
}
