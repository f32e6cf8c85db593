/*
 * Checks which authorizer and metadata server a broker ends up with for different listener
 * settings, building a fresh cluster in each test. The first three tests start ZooKeeper and one
 * broker with the authorizer class name blank and expect no authorizer and the none() metadata
 * server however the listeners are set. The last two build RbacClusters without metadata server
 * listeners and expect construction to fail with a ConfigException. tearDown shuts down whatever a
 * test started and clears the fields so the next method starts clean.
 */
package integration.rbacapi;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import kafka.server.KafkaServer;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.server.http.MetadataServerFactory;
import org.junit.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

/**
 * MetadataServer integration tests which need an embedded cluster (for brokers and ZooKeeper),
 * with RBAC enabled, when we need control over start up order of the servers.
 */


@Test(groups = "classParallelTests")
public class MetadataServerIntegrationTest {

  private RbacClusters rbacClusters;

  private EmbeddedKafkaCluster cluster;

  public MetadataServerIntegrationTest() {
  }

  @AfterMethod
  public void tearDown() {
    // Both fields are checked for null since a test sets at most one of them, and clearing them
    // keeps a later test from shutting down the same cluster twice.
    if (rbacClusters != null) {
      rbacClusters.shutdown();
      rbacClusters = null;
    }
    if (cluster != null) {
      cluster.shutdown();
      cluster = null;
    }
  }

  @Test
  public void noAuthorizer_noHttpOrMetadataServer() throws Exception {
    cluster = new EmbeddedKafkaCluster();

    cluster.startZooKeeper();

    Properties properties = new Properties();
    properties.put("authorizer.class.name", "");
    properties.put("confluent.http.server.listeners", "");
    properties.put("confluent.metadata.server.listeners", "");
    properties.put("confluent.metadata.server.advertised.listeners", "");
    cluster.startBrokers(1, properties);

    KafkaServer broker = (KafkaServer) cluster.brokers().get(0);

    Assert.assertTrue(broker.authorizer().isEmpty());
    Assert.assertSame(MetadataServerFactory.none(), broker.metadataServer());
  }

  @Test
  public void noAuthorizer_confluentMetadataServer() throws Exception {
    cluster = new EmbeddedKafkaCluster();

    cluster.startZooKeeper();

    Properties properties = new Properties();
    properties.put("authorizer.class.name", "");
    properties.put("confluent.http.server.listeners", "");
    // Port 0 lets the operating system pick a free port, so tests running in parallel do not
    // clash.
    properties.put("confluent.metadata.server.listeners", "http://127.0.0.1:0");
    properties.put("confluent.metadata.server.advertised.listeners", "");
    cluster.startBrokers(1, properties);

    KafkaServer broker = (KafkaServer) cluster.brokers().get(0);

    Assert.assertTrue(broker.authorizer().isEmpty());
    // The test expects this listener alone to leave the metadata server at none() when no
    // authorizer is set.
    Assert.assertSame(MetadataServerFactory.none(), broker.metadataServer());
  }

  @Test
  public void noAuthorizer_confluentHttpAndMetadataServer() throws Exception {
    cluster = new EmbeddedKafkaCluster();

    cluster.startZooKeeper();

    Properties properties = new Properties();
    properties.put("authorizer.class.name", "");
    properties.put("confluent.http.server.listeners", "http://127.0.0.1:0");
    properties.put("confluent.metadata.server.listeners", "http://127.0.0.1:0");
    properties.put("confluent.metadata.server.advertised.listeners", "");
    cluster.startBrokers(1, properties);

    KafkaServer broker = (KafkaServer) cluster.brokers().get(0);

    Assert.assertTrue(broker.authorizer().isEmpty());
    // Even with both the HTTP and metadata listeners set, the expected metadata server stays
    // none() without an authorizer.
    Assert.assertSame(MetadataServerFactory.none(), broker.metadataServer());
  }

  @Test
  public void confluentAuthorizer_noHttpOrMetadataServer_noBootstrapServers()
      throws Exception {
    RbacClusters.Config config = new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .overrideMetadataBrokerConfig("confluent.http.server.listeners", "")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "")
        .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "");

    try {
      new RbacClusters(config);
      // Assert.fail throws an AssertionError, which the ExecutionException catch does not take, so
      // a cluster that starts fails the test.
      Assert.fail();
    } catch (ExecutionException e) {
      // The ConfigException arrives wrapped as the cause of the ExecutionException thrown while
      // the clusters start.
      Assert.assertTrue(e.getCause() instanceof ConfigException);
    }
  }

  @Test
  public void confluentAuthorizer_confluentHttpServer_noBootstrapServers()
      throws Exception {

    RbacClusters.Config config = new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .overrideMetadataBrokerConfig("confluent.http.server.listeners", "http://127.0.0.1:0")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "")
        .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "");
    try {
      new RbacClusters(config);
      Assert.fail();
    } catch (ExecutionException e) {
      // An HTTP server listener alone does not satisfy the check; the same ConfigException is
      // expected as with no listeners.
      Assert.assertTrue(e.getCause() instanceof ConfigException);
    }
  }
}
