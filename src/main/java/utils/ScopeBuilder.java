/*
 * Wraps a Scope.Builder in a fluent chain: withKafka creates the wrapper and sets its Kafka
 * cluster, each later call records one cluster id under a fixed type key on the same wrapped
 * builder and returns this instance, and build returns what that builder builds.
 */
package utils;

import io.confluent.security.authorizer.Scope;

/**
 * Builds test scopes from a Kafka cluster id and the ids of the clusters beside it.
 */
public class ScopeBuilder {
  private final Scope.Builder builder = new Scope.Builder();

  public static ScopeBuilder withKafka(String kafkaClusterId) {
    ScopeBuilder scopeBuilder = new ScopeBuilder();
    scopeBuilder.builder.withKafkaCluster(kafkaClusterId);
    return scopeBuilder;
  }

  public ScopeBuilder withConnect(String clusterId) {
    builder.withCluster("connect-cluster", clusterId);
    return this;
  }

  public ScopeBuilder withSR(String clusterId) {
    builder.withCluster("schema-registry-cluster", clusterId);
    return this;
  }

  public ScopeBuilder withKSQL(String clusterId) {
    builder.withCluster("ksql-cluster", clusterId);
    return this;
  }

  public Scope build() {
    return builder.build();
  }
}
