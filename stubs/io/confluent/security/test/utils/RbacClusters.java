/*
 * Plain stand-in for the RBAC cluster test harness (embedded brokers, LDAP, metadata service),
 * which is out of the build: only the member utils.MdsTestUtil reads.
 */
package io.confluent.security.test.utils;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;

public class RbacClusters {
  public final EmbeddedKafkaCluster metadataCluster;

  public RbacClusters(EmbeddedKafkaCluster metadataCluster) {
    this.metadataCluster = metadataCluster;
  }
}
