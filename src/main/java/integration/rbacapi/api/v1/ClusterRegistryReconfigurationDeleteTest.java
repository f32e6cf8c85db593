/*
 * Checks that deleting the dynamic cluster-registry config returns the metadata server's visible
 * clusters to what it booted with. Each test invocation boots its own clusters, either with or
 * without a registry JSON at startup. It then uses an admin client's incrementalAlterConfigs on
 * the cluster-wide broker resource to SET one or two registry entries and finally DELETE the key.
 * After every step it checks the count through the v1 REST API, using the request builder and
 * verifier shared from ClusterRegistryReconfigureTest. Because every invocation owns its clusters
 * and port and frees them in a finally block, the data rows can run in parallel.
 */
package integration.rbacapi.api.v1;

import static integration.rbacapi.api.v1.ClusterRegistryReconfigureTest.ONE_CLUSTER_REGISTRY;
import static integration.rbacapi.api.v1.ClusterRegistryReconfigureTest.TWO_CLUSTER_REGISTRY;
import static integration.rbacapi.api.v1.ClusterRegistryReconfigureTest.buildClusterRegAlterConfigsRequest;
import static integration.rbacapi.api.v1.ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.MdsTestUtil.lookupActualMdsPort;
import static utils.MdsTestUtil.releasePort;

import com.google.common.collect.ImmutableList;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Optional;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.common.config.ConfigResource;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;

@Test(groups = "classParallelTests")
public class ClusterRegistryReconfigurationDeleteTest {

  /**
   * Used both as the REST client's identity and the admin client's identity, and passed as the
   * first argument to hashWithTokens.
   */
  private static final String BROKER_USER = "mds";
  /**
   * A BROKER resource with an empty name is Kafka's cluster-wide default for dynamic broker
   * config, so the change is not tied to one broker id.
   */
  private static final ConfigResource mdsClusterResource =
      new ConfigResource(ConfigResource.Type.BROKER, "");

  /**
   * Only sets the registry key when a value is present. An empty Optional leaves the key out, so
   * the server boots with no registry entries from config.
   */
  private RbacClusters bootRbac(Optional<String> crConfig) throws Exception {
    final RbacClusters.Config rbacClustersConfig =
        KafkaConfigTool.hashWithTokens(BROKER_USER, ImmutableList.of("mds", "mds"));

    if (crConfig.isPresent()) {
      rbacClustersConfig
          .overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
              crConfig.get());
    }
    return new RbacClusters(
        rbacClustersConfig
    );
  }

  /**
   * Row fields are: a name used only for the test report, the optional boot-time registry JSON,
   * and the number of clusters expected right after boot (0 for the empty config, 4 for the
   * populated one).
   */
  @DataProvider(parallel = true)
  public static Object[][] crConfigs() {
    return new Object[][]{
        {
            "empty initial config",
            Optional.empty(),
            0
        },
        {
            "populated initial config",
            Optional.of(StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB),
            4
        }
    };
  }

  @Test(dataProvider = "crConfigs")
  public void bootAndImmediatelyDelete(
      final String testCaseName,
      final Optional<String> crConfig,
      final int initialExpectedClusters) throws Exception {
    // Starts as null and 0 so the finally block can skip shutdown when boot threw before the
    // clusters existed.
    RbacClusters rbacClusters = null;
    int actualMdsPort = 0;

    try {
      rbacClusters = bootRbac(crConfig);
      actualMdsPort = lookupActualMdsPort(rbacClusters);

      final V1RbacRestApi brokerMdsApiClient = V1RbacRetrofitFactory.build(
          DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER);
      final AdminClient brokerAdminClient =
          rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();

      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);

      // A DELETE right after boot, with no dynamic value set. For a DELETE operation Kafka acts on
      // the key, so the value string passed here plays no part in the check.
      final AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
          buildClusterRegAlterConfigsRequest(
              mdsClusterResource,
              "pants",
              AlterConfigOp.OpType.DELETE));
      // get() blocks until the broker reports the result for this resource, and throws if the
      // alteration failed, so the next check runs after the change was accepted.
      alterConfigsResult.values().get(mdsClusterResource).get();

      // Deleting a key that was never set dynamically should leave the boot-time count unchanged,
      // for example still 4 for the populated row.
      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);

    } finally {
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
      releasePort(actualMdsPort);
    }
  }

  @Test(dataProvider = "crConfigs")
  public void bootUpdateDelete(
      final String testCaseName,
      final Optional<String> crConfig,
      final int initialExpectedClusters) throws Exception {

    RbacClusters rbacClusters = null;
    int actualMdsPort = 0;

    try {
      rbacClusters = bootRbac(crConfig);
      actualMdsPort = lookupActualMdsPort(rbacClusters);

      final V1RbacRestApi brokerMdsApiClient = V1RbacRetrofitFactory.build(
          DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER);
      final AdminClient brokerAdminClient =
          rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();

      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);

      AlterConfigsResult alterConfigsResult1 = brokerAdminClient.incrementalAlterConfigs(
          buildClusterRegAlterConfigsRequest(
              mdsClusterResource,
              ONE_CLUSTER_REGISTRY,
              AlterConfigOp.OpType.SET));
      alterConfigsResult1.values().get(mdsClusterResource).get();

      // The dynamic value replaces the boot-time one, so both rows expect exactly 1, whether they
      // started at 0 or 4.
      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, 1);

      AlterConfigsResult alterConfigsResult2 = brokerAdminClient.incrementalAlterConfigs(
          buildClusterRegAlterConfigsRequest(
              mdsClusterResource,
              "pants",
              AlterConfigOp.OpType.DELETE));
      alterConfigsResult2.values().get(mdsClusterResource).get();

      // Removing the dynamic value reverts to the boot-time config, for example 4 → 1 → 4 for the
      // populated row and 0 → 1 → 0 for the empty one.
      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);

    } finally {
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
      releasePort(actualMdsPort);
    }
  }

  @Test(dataProvider = "crConfigs")
  public void bootUpdateUpdateDelete(
      final String testCaseName,
      final Optional<String> crConfig,
      final int initialExpectedClusters) throws Exception {

    RbacClusters rbacClusters = null;
    int actualMdsPort = 0;

    try {
      rbacClusters = bootRbac(crConfig);
      actualMdsPort = lookupActualMdsPort(rbacClusters);

      final V1RbacRestApi brokerMdsApiClient = V1RbacRetrofitFactory.build(
          DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER);
      final AdminClient brokerAdminClient =
          rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();

      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);

      AlterConfigsResult alterConfigsResult1 = brokerAdminClient.incrementalAlterConfigs(
          buildClusterRegAlterConfigsRequest(
              mdsClusterResource,
              ONE_CLUSTER_REGISTRY,
              AlterConfigOp.OpType.SET));
      alterConfigsResult1.values().get(mdsClusterResource).get();

      // After the first SET the count must be 1 before the second SET is tried, so the next step
      // starts from a known state.
      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, 1);

      AlterConfigsResult alterConfigsResult1b = brokerAdminClient.incrementalAlterConfigs(
          buildClusterRegAlterConfigsRequest(
              mdsClusterResource,
              TWO_CLUSTER_REGISTRY,
              AlterConfigOp.OpType.SET));
      alterConfigsResult1b.values().get(mdsClusterResource).get();

      // The second SET replaces the first rather than adding to it, and this check fixes the count
      // at 2.
      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, 2);

      AlterConfigsResult alterConfigsResult2 = brokerAdminClient.incrementalAlterConfigs(
          buildClusterRegAlterConfigsRequest(
              mdsClusterResource,
              "pants",
              AlterConfigOp.OpType.DELETE));
      alterConfigsResult2.values().get(mdsClusterResource).get();

      // One DELETE undoes both SETs, for example 0 → 1 → 2 → 0, which shows that only the last
      // dynamic value was layered over the boot config.
      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);


    } finally {
      // Shutdown and port release run even when an assertion or alteration above failed, so a
      // failing row does not leave its clusters running.
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
      releasePort(actualMdsPort);
    }
  }
}
