/*
 * Checks how broker startup reacts to combinations of authorizer, HTTP server and metadata server
 * listener settings, where an empty string switches a setting off. Three tests start a one-broker
 * EmbeddedKafkaCluster with no authorizer and inspect whether the broker has an authorizer plugin
 * and an HTTP server. The other two build RbacClusters with metadata listeners cleared and expect
 * construction to fail with a ConfigException. Each test fills only one of the two cluster fields,
 * and tearDown shuts down whichever is set.
 */
package configuration;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import kafka.server.KafkaBroker;

import org.apache.kafka.common.config.ConfigException;
import org.junit.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import utils.QuorumTestInfo;

@Test
public class MetadataServerConfigurationTest {

  /**
   * Used only by the tests that expect construction to fail, so in practice it stays null.
   */
  private RbacClusters rbacClusters;
  /**
   * Used by the tests without an authorizer; tearDown stops it after each test.
   */
  private EmbeddedKafkaCluster cluster;
  private String quorum;

  @Factory(dataProvider = "quorums")
  public MetadataServerConfigurationTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  private static Object[][] quorums() {
    return new Object[][]{
        {"kraft"}
    };
  }

  @AfterMethod
  public void tearDown() {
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
  public void noAuthorizer_noHttpOrMetadataServer() {
    cluster = new EmbeddedKafkaCluster();
    // The quorum must be running before brokers can start and register with it.
    cluster.startQuorum();

    Properties properties = new Properties();
    // Empty strings disable the authorizer and each listener, so the broker starts with none of
    // them.
    properties.put("authorizer.class.name", "");
    properties.put("confluent.http.server.listeners", "");
    properties.put("confluent.metadata.server.listeners", "");
    properties.put("confluent.metadata.server.advertised.listeners", "");
    cluster.startBrokers(1, properties);

    KafkaBroker broker = cluster.kafkaBrokers().get(0);
    Assert.assertTrue(broker.authorizerPlugin().isEmpty());
    // With both listener settings empty, the broker has no HTTP server.
    Assert.assertTrue(broker.httpServer().isEmpty());
  }

  @Test
  public void noAuthorizer_confluentMetadataServer() throws Exception {
    cluster = new EmbeddedKafkaCluster();
    cluster.startQuorum();

    Properties properties = new Properties();
    properties.put("authorizer.class.name", "");
    properties.put("confluent.http.server.listeners", "");
    // Port 0 lets the OS pick a free port, so parallel runs do not collide.
    properties.put("confluent.metadata.server.listeners", "http://127.0.0.1:0");
    properties.put("confluent.metadata.server.advertised.listeners", "");
    cluster.startBrokers(1, properties);

    KafkaBroker broker = cluster.kafkaBrokers().get(0);
    Assert.assertTrue(broker.authorizerPlugin().isEmpty());
    // A metadata server listener alone is enough for the broker to create an HTTP server.
    Assert.assertTrue(broker.httpServer().nonEmpty());
  }

  @Test
  public void noAuthorizer_confluentHttpAndMetadataServer() throws Exception {
    cluster = new EmbeddedKafkaCluster();
    cluster.startQuorum();

    Properties properties = new Properties();
    properties.put("authorizer.class.name", "");
    properties.put("confluent.http.server.listeners", "http://127.0.0.1:0");
    properties.put("confluent.metadata.server.listeners", "http://127.0.0.1:0");
    properties.put("confluent.metadata.server.advertised.listeners", "");
    cluster.startBrokers(1, properties);

    KafkaBroker broker = cluster.kafkaBrokers().get(0);
    Assert.assertTrue(broker.authorizerPlugin().isEmpty());
    Assert.assertTrue(broker.httpServer().nonEmpty());
  }

  @Test
  public void confluentAuthorizer_noHttpOrMetadataServer_noBootstrapServers() throws Exception {
    // Only the metadata broker's listener settings are cleared; everything else keeps the
    // RbacClusters.Config defaults.
    RbacClusters.Config config = new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .overrideMetadataBrokerConfig("confluent.http.server.listeners", "")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "")
        .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "");

    try {
      // No separate start call follows, so the test expects this constructor itself to throw.
      new RbacClusters(config, new QuorumTestInfo(quorum));
      Assert.fail();
    } catch (ExecutionException e) {
      Assert.assertTrue(e.getCause() instanceof ConfigException);
    }
  }

  @Test
  public void confluentAuthorizer_confluentHttpServer_noBootstrapServers() throws Exception {
    // Same as the previous test except that the HTTP listener is set, showing that an HTTP
    // listener alone does not satisfy the configuration.
    RbacClusters.Config config = new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .overrideMetadataBrokerConfig("confluent.http.server.listeners", "http://127.0.0.1:0")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "")
        .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "");

    try {
      new RbacClusters(config, new QuorumTestInfo(quorum));
      Assert.fail();
    } catch (ExecutionException e) {
      Assert.assertTrue(e.getCause() instanceof ConfigException);
    }
  }
}
