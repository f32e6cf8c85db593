/*
 * Carries the visibility answer for one Kafka cluster and its connect, schema registry and ksql
 * clusters back to the caller as JSON. The outer object only groups ClusterVisibility entries
 * under the same keys the request uses, and each entry holds an id, a name and a flag. The
 * constructor serves both code that builds an answer and Jackson reading one back.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The answer to one VisibilityRequest: for the Kafka cluster and each listed sub-cluster, whether
 * the principal can see it and, if so, its registered name. The JSON keys match the request.
 */
public class VisibilityResponse {
  /**
   * Not normalized like the lists: a missing kafka-cluster key leaves this null.
   */
  @JsonProperty("kafka-cluster")
  public final ClusterVisibility kafkaCluster;
  @JsonProperty("connect-cluster")
  public final List<ClusterVisibility> connectClusters;
  @JsonProperty("schema-registry-cluster")
  public final List<ClusterVisibility> schemaRegistryClusters;
  @JsonProperty("ksql-cluster")
  public final List<ClusterVisibility> ksqlClusters;

  @JsonCreator
  public VisibilityResponse(
      @JsonProperty("kafka-cluster") ClusterVisibility kafkaCluster,
      @JsonProperty("connect-cluster") List<ClusterVisibility> connectClusters,
      @JsonProperty("schema-registry-cluster") List<ClusterVisibility> schemaRegistryClusters,
      @JsonProperty("ksql-cluster") List<ClusterVisibility> ksqlClusters) {
    this.kafkaCluster = kafkaCluster;
    this.connectClusters = orEmpty(connectClusters);
    this.schemaRegistryClusters = orEmpty(schemaRegistryClusters);
    this.ksqlClusters = orEmpty(ksqlClusters);
  }

  /**
   * Turns a missing list into an immutable empty one, so the three lists are never null; a given
   * list is kept, not copied.
   */
  private static List<ClusterVisibility> orEmpty(List<ClusterVisibility> list) {
    return list == null ? Collections.emptyList() : list;
  }

  @Override
  public String toString() {
    return "VisibilityResponse(" + kafkaCluster + ", " + connectClusters + ", "
        + schemaRegistryClusters + ", " + ksqlClusters + ")";
  }

  /**
   * One cluster id, its registered name (null when not visible or not registered) and whether it
   * is visible.
   */
  public static class ClusterVisibility {
    @JsonProperty
    public final String id;
    @JsonProperty
    public final String clusterName;
    @JsonProperty
    public final boolean visible;

    /**
     * Because visible is a primitive, a JSON entry without it reads as false under the shared
     * mapper's settings.
     */
    @JsonCreator
    public ClusterVisibility(@JsonProperty("id") String id,
                             @JsonProperty("clusterName") String clusterName,
                             @JsonProperty("visible") boolean visible) {
      this.id = id;
      this.clusterName = clusterName;
      this.visible = visible;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ClusterVisibility)) {
        return false;
      }
      ClusterVisibility that = (ClusterVisibility) o;
      // All three fields take part, so the same id with a different name or flag is unequal.
      return visible == that.visible && Objects.equals(id, that.id)
          && Objects.equals(clusterName, that.clusterName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(id, clusterName, visible);
    }

    @Override
    public String toString() {
      return "ClusterVisibility(" + id + ", " + clusterName + ", " + visible + ")";
    }
  }
}
