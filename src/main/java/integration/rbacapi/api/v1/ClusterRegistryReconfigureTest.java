/*
 * Exercises runtime changes to the metadata server's cluster registry made through Kafka's
 * incremental alter-configs API, checking the REST cluster list and the described config values
 * after each change. setUp seeds the registry from a static broker setting and opens two clients:
 * an unauthenticated REST client and a Kafka admin client. The tests write to the cluster-wide
 * broker resource and read back both that resource and the broker named "100". The priority test
 * runs first and restores the default by deleting the cluster-wide override; the null and
 * bad-value tests expect rejection and four clusters before and after.
 */
package integration.rbacapi.api.v1;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableMap;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.awaitility.Awaitility;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.ClusterInfoUtil;
import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;

/**
 * tests runtime reconfiguration of mds cluster registry.
 */
@Test(groups = "classParallelTests") public class ClusterRegistryReconfigureTest {
  /**
   * Principal passed to the no-auth cluster config and used to build the admin client.
   */
  private static final String BROKER_USER = "mds";

  private RbacClusters rbacClusters;
  /**
   * REST client built without credentials; used only to list clusters.
   */
  private V1RbacRestApi anonAdminMdsApiClient;

  /**
   * Resolved after the clusters start, and released in tearDown.
   */
  private int actualMdsPort;

  /**
   * An empty broker name addresses Kafka's cluster-wide default broker config, so a SET here is a
   * dynamic override for every broker.
   */
  private static final ConfigResource mdsClusterResource =
      new ConfigResource(ConfigResource.Type.BROKER, "");
  /**
   * A single broker's resource; its described value is the cluster-wide override when one exists,
   * otherwise the static value from setUp.
   */
  private static final ConfigResource brokerResource =
      new ConfigResource(ConfigResource.Type.BROKER, "100");

  private AdminClient brokerAdminClient;

  /**
   * Single quotes keep the JSON readable in Java source and are swapped for double quotes,
   * yielding one registry entry.
   */
  public static final String ONE_CLUSTER_REGISTRY =
      ("[ {"
          + "    'clusterName': 'theOneCluster',"
          + "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID' } },"
          + "    'hosts': [ { 'host': '10.3.3.3', 'port': 9003 } ],"
          + "    'protocol': 'SASL_PLAINTEXT'"
          + "} ]")
          .replace("'", "\"");

  /**
   * Two entries with distinct names, hosts and kafka-cluster scopes.
   */
  public static final String TWO_CLUSTER_REGISTRY =
      ("[ {"
          + "    'clusterName': 'theFirstCluster',"
          + "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID' } },"
          + "    'hosts': [ { 'host': '10.3.3.3', 'port': 9003 } ],"
          + "    'protocol': 'SASL_PLAINTEXT'"
          + "},"
          + "{"
          + "    'clusterName': 'theSecondCluster',"
          + "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID2' } },"
          + "    'hosts': [ { 'host': '10.3.3.4', 'port': 9003 } ],"
          + "    'protocol': 'SASL_PLAINTEXT'"
          + "} ]")
          .replace("'", "\"");


  @BeforeClass
  public void setUp() throws Exception {
    RbacClusters.Config rbacClustersConfig = KafkaConfigTool.noAuth(BROKER_USER);

    // The static registry value: describing brokerResource returns it before any dynamic change
    // and again after the override is deleted.
    rbacClustersConfig.overrideMetadataBrokerConfig(
        "confluent.metadata.server.cluster.registry.clusters",
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);

    rbacClusters = new RbacClusters(rbacClustersConfig);

    // Needs the running clusters, so it must come after the constructor above.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    anonAdminMdsApiClient =
        V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort);

    brokerAdminClient = rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();
  }

  @AfterClass public void tearDown() {
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * calls the cluster registry list endpoint until it returns a non-null list with the expected
   * number of entries, ordered as the sorted full clusters followed by the sorted redacted
   * clusters.
   */
  @Test(enabled = false)
  public static void verifyOrderAndCountOfVisibleClusters(
      V1RbacRestApi userApiClient, int expectedNumberOfClustersInRegistry) {
    // Registry changes propagate asynchronously, so the whole block is retried on assertion
    // failure for up to 8 seconds.
    Awaitility.await()
        .atMost(8, TimeUnit.SECONDS)
        .untilAsserted(
            () -> {
              List<ClusterInfo> clusters =
                  userApiClient.getClusters().execute().body();
              Assert.assertNotNull(clusters);
              Assert.assertEquals(clusters.size(), expectedNumberOfClustersInRegistry);
              // Comparing whole lists checks order as well as content: a response listing any
              // redacted cluster before a full one differs from this concatenation and fails.
              Assert.assertEquals(
                  clusters,
                  Stream.concat(
                      ClusterInfoUtil.getFullClusters(clusters).stream().sorted(),
                      ClusterInfoUtil.getRedactedClusters(clusters).stream().sorted())
                      .collect(Collectors.toList()));
            }
        );
  }

  // Builds an incremental alter-configs request for the cluster registry config on the resource
  public static Map<ConfigResource, Collection<AlterConfigOp>> buildClusterRegAlterConfigsRequest(
      ConfigResource brokerResource,
      String configVal,
      AlterConfigOp.OpType opType) {
    // One resource mapped to one operation on the registry key; configVal may be null, as
    // pushNullConfigTest sends, since only the ConfigEntry holds it.
    return ImmutableMap.of(
        brokerResource,
        Collections.singleton(
            new AlterConfigOp(
                new ConfigEntry("confluent.metadata.server.cluster.registry.clusters", configVal),
                opType)));
  }

  @Test
  public void clusterJsonDataSanityTest() throws IOException {
    // Confirms both constants parse to the expected sizes, so a later failure points at the server
    // rather than the test data.
    List<ClusterInfo> oneClusterRegistry =
        MdsJsonUtil.deserializeJson(ONE_CLUSTER_REGISTRY, new TypeReference<List<ClusterInfo>>() {
        });

    MatcherAssert.assertThat(oneClusterRegistry.size(), CoreMatchers.is(1));

    List<ClusterInfo> twoClusterRegistry =
        MdsJsonUtil.deserializeJson(TWO_CLUSTER_REGISTRY, new TypeReference<List<ClusterInfo>>() {
        });

    MatcherAssert.assertThat(twoClusterRegistry.size(), CoreMatchers.is(2));
  }


  /**
   * The negative priority makes TestNG run this before the other tests in the class, and it ends
   * by restoring the four-cluster default those tests expect.
   */
  @Test(priority = -10)
  public void initialClusterConditionsTest() throws Exception {
    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);

    // Before any change the broker reports the static value and the cluster-wide resource has no
    // registry entry.
    validateDescribeConfigsCall(brokerResource,
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);

    validateDescribeConfigsCall(mdsClusterResource, null);

    // push a single cluster into the mds registry via the kafka admin client

    AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
        buildClusterRegAlterConfigsRequest(mdsClusterResource, ONE_CLUSTER_REGISTRY,
            AlterConfigOp.OpType.SET));

    // Blocks until the server applies the change; a rejection would throw ExecutionException here
    // and fail the test.
    alterConfigsResult.values().get(mdsClusterResource).get();

    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 1);

    // the cluster-wide config holds the new registry and the broker picks it up
    validateDescribeConfigsCall(mdsClusterResource, ONE_CLUSTER_REGISTRY);

    // The broker view reflects the override only after propagation, so it is polled for up to 5
    // seconds.
    Awaitility.await().atMost(5, TimeUnit.SECONDS).untilAsserted(
        () -> {
          validateDescribeConfigsCall(brokerResource, ONE_CLUSTER_REGISTRY);
        }
    );

    // clear the config of mds-cluster-registry
    AlterConfigsResult alterConfigsResult1 = brokerAdminClient.incrementalAlterConfigs(
        buildClusterRegAlterConfigsRequest(mdsClusterResource, "pants",
            AlterConfigOp.OpType.DELETE));

    // The DELETE removes the cluster-wide key, so the registry falls back to the static value and
    // four clusters.
    alterConfigsResult1.values().get(mdsClusterResource).get();

    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);
    validateDescribeConfigsCall(mdsClusterResource, null);

    Awaitility.await().atMost(5, TimeUnit.SECONDS).untilAsserted(
        () -> {
          validateDescribeConfigsCall(
              brokerResource, StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);
        }
    );
  }

  /**
   * Reads the registry entry of one resource; a null clusterRegData means the entry must be
   * absent.
   */
  private void validateDescribeConfigsCall(ConfigResource configResource, String clusterRegData)
      throws Exception {
    Map<ConfigResource, Config> configs = brokerAdminClient.describeConfigs(
        Collections.singleton(configResource)).all().get();
    // Exactly one resource was requested, so exactly one result is expected.
    MatcherAssert.assertThat(configs.size(), CoreMatchers.is(1));

    Config config = configs.get(configResource);
    ConfigEntry ce =
        config.get("confluent.metadata.server.cluster.registry.clusters");

    // A present entry must be writable, non-sensitive and equal to the expected JSON string.
    if (clusterRegData != null) {
      MatcherAssert.assertThat(ce, CoreMatchers.is(CoreMatchers.notNullValue()));
      MatcherAssert.assertThat(ce.isReadOnly(), CoreMatchers.is(false));
      MatcherAssert.assertThat(ce.isSensitive(), CoreMatchers.is(false));
      MatcherAssert.assertThat(ce.value(), CoreMatchers.is(clusterRegData));
    } else {
      // null/absent case
      MatcherAssert.assertThat(ce, CoreMatchers.is(CoreMatchers.nullValue()));
    }
  }

  @Test()
  public void pushNullConfigTest() throws Exception {
    // Precondition: the default registry of four clusters is in place.
    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);

    AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
        buildClusterRegAlterConfigsRequest(
            mdsClusterResource,
            null,
            AlterConfigOp.OpType.SET));

    // A rejection arrives as an ExecutionException whose cause is an InvalidRequestException
    // naming the registry key.
    try {
      alterConfigsResult.values().get(mdsClusterResource).get();
    } catch (ExecutionException ee) {
      Assert.assertTrue(ee.getCause() instanceof InvalidRequestException);
      MatcherAssert.assertThat(ee.getCause().getMessage(),
          CoreMatchers.containsString("Null value not supported for"));
      MatcherAssert.assertThat(ee.getCause().getMessage(),
          CoreMatchers.containsString("cluster.registry.clusters"));
    }

    // The rejected write must leave the visible registry at four clusters.
    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);
  }

  /**
   * Values that must be rejected: empty, blank, a tab, a JSON object instead of an array, non-JSON
   * text, and an array entry without any registry fields.
   */
  @DataProvider(parallel = true) public static Object[][] badConfigs() {
    return new Object[][]{
        {""},
        {" "},
        {"\t"},
        {"{}"},
        {"pants"},
        {"[ { \"pants\" : \"shoes\" } ]"}
    };
  }

  /**
   * Rows run in parallel; each one assumes four clusters before and after, which holds as long as
   * every value is rejected.
   */
  @Test(dataProvider = "badConfigs")
  public void pushBadConfigsTest(String badConfig) throws Exception {
    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);

    AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
        buildClusterRegAlterConfigsRequest(
            mdsClusterResource,
            badConfig,
            AlterConfigOp.OpType.SET));

    try {
      alterConfigsResult.values().get(mdsClusterResource).get();
    } catch (ExecutionException ee) {
      // Server-side validation reports a ConfigException wrapped in an InvalidRequestException
      // whose message names the key.
      Assert.assertTrue(ee.getCause() instanceof InvalidRequestException);
      MatcherAssert.assertThat(ee.getCause().getMessage(),
          CoreMatchers.containsString("Invalid config"));
      MatcherAssert.assertThat(ee.getCause().getMessage(),
          CoreMatchers.containsString("ConfigException"));
      MatcherAssert.assertThat(ee.getCause().getMessage(),
          CoreMatchers.containsString("cluster.registry.clusters"));
    }

    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);
  }
}
