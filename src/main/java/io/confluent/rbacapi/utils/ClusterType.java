package io.confluent.rbacapi.utils;

import io.confluent.security.authorizer.Scope;

/**
 * The kind of cluster a scope names: the one cluster type beside "kafka-cluster", or Kafka itself
 * when there is none.
 */
public enum ClusterType {
  KAFKA_CLUSTER("kafka-cluster"),
  CONNECT_CLUSTER("connect-cluster"),
  KSQL_CLUSTER("ksql-cluster"),
  SCHEMA_REGISTRY_CLUSTER("schema-registry-cluster");

  private final String scopeKey;

  ClusterType(String scopeKey) {
    this.scopeKey = scopeKey;
  }

  public String scopeKey() {
    return scopeKey;
  }

  public static ClusterType of(Scope scope) {
    for (ClusterType type : values()) {
      if (type != KAFKA_CLUSTER && scope.clusters().containsKey(type.scopeKey)) {
        return type;
      }
    }
    return KAFKA_CLUSTER;
  }
}
