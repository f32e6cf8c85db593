/*
 * Starts a metadata cluster whose cluster-registry setting is either malformed JSON or valid JSON
 * that breaks a registry rule, and checks that startup fails. The failure must be an
 * ExecutionException whose cause is a ConfigException, and its message must name the setting.
 * TestNG builds one instance per row of quorums, so each test runs once per quorum. Each test
 * builds a no-auth config, overrides one broker property, trims background services and then
 * starts the cluster. tearDown shuts down whatever was created, so no test reuses a cluster from
 * another.
 */
package configuration;

import functional.stubs.StubApplicationUtil;

import io.confluent.security.test.utils.RbacClusters;

import java.time.Duration;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.common.config.ConfigException;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.QuorumTestInfo;

@Test
public class InvalidClusterRegistryTest {

  /**
   * Stays null if the RbacClusters constructor throws; set only when construction succeeds, even
   * if the later start fails.
   */
  private RbacClusters rbacClusters;
  private String quorum;

  /**
   * Called once for each row returned by quorums; the only row today is "kraft".
   */
  @Factory(dataProvider = "quorums")
  public InvalidClusterRegistryTest(String quorum) {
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
    // The null check covers tests where construction itself failed; resetting to null keeps the
    // next test from shutting the same instance down twice.
    if (rbacClusters != null) {
      rbacClusters.shutdown();
      rbacClusters = null;
    }
  }

  @Test
  public void invalidJSONConfig() throws Exception {
    RbacClusters.Config config = KafkaConfigTool.noAuth();
    // substring(2) drops the first two characters of the known-good registry blob, so the value no
    // longer parses as the expected JSON.
    config.overrideMetadataBrokerConfig(
        "confluent.metadata.server.cluster.registry.clusters",
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB.substring(2)
    );
    KafkaConfigTool.minimizeBackgroundServices(config);
    try {
      rbacClusters = new RbacClusters(config, false, new QuorumTestInfo(quorum));
      rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
      // Reached only if startup succeeds; the AssertionError is not an ExecutionException, so it
      // escapes the catch and fails the test.
      Assert.fail();
    } catch (ExecutionException e) {
      // Startup errors arrive wrapped, so the cause is checked rather than the caught exception.
      Assert.assertTrue(e.getCause() instanceof ConfigException);
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("Invalid"));
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("cluster.registry.clusters"));
    }
  }

  @Test
  public void validJsonButBadConfig_ClusterName() throws Exception {
    RbacClusters.Config config = KafkaConfigTool.noAuth();
    // Quotes are written as single quotes for readability and swapped to double quotes, so the
    // JSON is valid and only the spaces in clusterName break the rules.
    String crConfigStr =
          ("[ {"
          + "    'clusterName': 'the Mds Connect Cluster',"
          + "    'scope': { 'clusters': { 'kafka-cluster': 'vBmKJkYpSNW+cRw0z4BrBQ', 'connect-cluster': 'default-name' } },"
          + "    'hosts': [ { 'host': '10.5.5.5', 'port': 9005 } ]"
          + "} ]").replace("'", "\"");
    config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
        crConfigStr);
    KafkaConfigTool.minimizeBackgroundServices(config);
    try {
      rbacClusters = new RbacClusters(config, false, new QuorumTestInfo(quorum));
      rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
      Assert.fail();
    } catch (ExecutionException e) {
      Assert.assertTrue(e.getCause() instanceof ConfigException);
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("Invalid"));
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("cluster.registry.clusters"));
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("should not contain whitespaces"));
    }
  }

  @Test
  public void validJsonButBadConfig_Scope() throws Exception {
    RbacClusters.Config config = KafkaConfigTool.noAuth();
    // The scope key is spelled with an underscore; the expected message names the hyphenated form
    // "kafka-cluster".
    String crConfigStr =
        ("[ {"
            + "    'clusterName': 'theMdsConnectCluster',"
            + "    'scope': { 'clusters': { 'kafka_cluster': 'id' } },"
            + "    'hosts': [ { 'host': '10.5.5.5', 'port': 9005 } ]"
            + "} ]").replace("'", "\"");
    config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
        crConfigStr);
    KafkaConfigTool.minimizeBackgroundServices(config);
    try {
      rbacClusters = new RbacClusters(config, false, new QuorumTestInfo(quorum));
      rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
      Assert.fail();
    } catch (ExecutionException e) {
      Assert.assertTrue(e.getCause() instanceof ConfigException);
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("Invalid Scope"));
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("cluster.registry.clusters"));
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("kafka-cluster"));
    }
  }

}
