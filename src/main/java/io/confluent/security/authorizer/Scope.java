/*
 * Describes a position in the cluster hierarchy as a path list plus entries mapping cluster type
 * to cluster id. A Scope is built directly, from JSON, or through the Builder. The constructor
 * copies both collections, so a Scope does not change with the collections passed in.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A place in the cluster hierarchy: an optional path and a map from cluster type (for example
 * "kafka-cluster") to cluster id. Role bindings and ACLs live in a scope.
 */
public class Scope {
  public static final String KAFKA_CLUSTER_TYPE = "kafka-cluster";
  public static final Scope ROOT_SCOPE = new Scope(Collections.emptyList(), Collections.emptyMap());

  private final List<String> path;
  private final Map<String, String> clusters;

  @JsonCreator
  public Scope(@JsonProperty("path") List<String> path,
               @JsonProperty("clusters") Map<String, String> clusters) {
    // Null path or clusters become empty, so new Scope(null, null) equals ROOT_SCOPE. The TreeMap
    // keeps the cluster entries sorted by type, which gives toString a stable order.
    this.path = path == null ? Collections.emptyList() : new ArrayList<>(path);
    this.clusters = clusters == null ? Collections.emptyMap() : new TreeMap<>(clusters);
  }

  public static Scope kafkaClusterScope(String kafkaClusterId) {
    return new Builder().withKafkaCluster(kafkaClusterId).build();
  }

  @JsonProperty
  public List<String> path() {
    return Collections.unmodifiableList(path);
  }

  @JsonProperty
  public Map<String, String> clusters() {
    return Collections.unmodifiableMap(clusters);
  }

  public String kafkaClusterId() {
    // Null when the scope has no kafka-cluster entry, as in ROOT_SCOPE.
    return clusters.get(KAFKA_CLUSTER_TYPE);
  }

  /**
   * Without this, Jackson would take isEmpty as a getter and write an extra empty property.
   */
  @JsonIgnore
  public boolean isEmpty() {
    return path.isEmpty() && clusters.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Scope)) {
      return false;
    }
    Scope that = (Scope) o;
    // Path order matters, so a path of a,b differs from b,a. The cluster entries compare as maps.
    return path.equals(that.path) && clusters.equals(that.clusters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path, clusters);
  }

  @Override
  public String toString() {
    return "Scope(path='" + path + "', clusters='" + clusters + "')";
  }

  public static class Builder {
    private final List<String> path = new ArrayList<>();
    private final Map<String, String> clusters = new TreeMap<>();

    public Builder(String... path) {
      Collections.addAll(this.path, path);
    }

    public Builder withKafkaCluster(String kafkaClusterId) {
      return withCluster(KAFKA_CLUSTER_TYPE, kafkaClusterId);
    }

    public Builder withCluster(String clusterType, String clusterId) {
      // A second call with the same cluster type replaces the earlier id.
      clusters.put(clusterType, clusterId);
      return this;
    }

    public Scope build() {
      // The constructor copies both collections, so later Builder calls leave an already built
      // Scope unchanged.
      return new Scope(path, clusters);
    }
  }
}
