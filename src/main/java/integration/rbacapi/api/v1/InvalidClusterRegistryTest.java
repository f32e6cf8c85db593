/*
 * Checks that the metadata cluster refuses to start when the cluster registry setting is
 * malformed. Each test builds a no-auth config, overrides the registry clusters property with a
 * bad value, trims background services and starts the metadata cluster. It then expects an
 * ExecutionException whose cause is a ConfigException naming the property. The field holds the
 * cluster between steps so tearDown can shut it down after each method, including when startup
 * fails.
 */
package integration.rbacapi.api.v1;

import functional.stubs.StubApplicationUtil;

import io.confluent.security.test.utils.RbacClusters;

import java.time.Duration;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.common.config.ConfigException;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;

@Test(groups = "classParallelTests")
public class InvalidClusterRegistryTest {

    /**
     * Assigned as soon as the instance is built, so a cluster whose startup throws is still shut
     * down by tearDown; nulled there so a later method never shuts the same instance down twice.
     */
    private RbacClusters rbacClusters;

    @AfterMethod
    public void tearDown() {
        if (rbacClusters != null) {
            rbacClusters.shutdown();
            rbacClusters = null;
        }
    }


    @Test
    public void invalidJSONConfig() throws Exception {
        RbacClusters.Config config = KafkaConfigTool.noAuth();
        config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
                // Drop the first two chars so the value is no longer valid JSON
                StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB.substring(2));
        KafkaConfigTool.minimizeBackgroundServices(config);

        try {
            rbacClusters = new RbacClusters(config, false);
            rbacClusters.startMetadataCluster(Duration.ofMinutes(10L));
            // Assert.fail throws AssertionError, which the ExecutionException handler below does
            // not catch, so a cluster that starts normally fails the test.
            Assert.fail();
        } catch (ExecutionException ee) {
            // Startup failures arrive wrapped in ExecutionException; the real ConfigException is
            // the cause, and its message must both flag the value as invalid and name the
            // property.
            Assert.assertTrue(ee.getCause() instanceof ConfigException);
            MatcherAssert.assertThat(ee.getCause().getMessage(), CoreMatchers.containsString("Invalid"));
            MatcherAssert.assertThat(ee.getCause().getMessage(),
                    CoreMatchers.containsString("cluster.registry.clusters"));
        }
    }

    @Test
    public void validJsonButBadConfig_ClusterName() throws Exception {
        RbacClusters.Config config = KafkaConfigTool.noAuth();
        String crConfigStr = "[ {" +
                "    'clusterName': 'the Mds Connect Cluster'," +
                "    'scope': { 'clusters': { 'kafka-cluster': 'vBmKJkYpSNW+cRw0z4BrBQ', 'connect-cluster': 'default-name' } }," +
                "    'hosts': [ { 'host': '10.5.5.5', 'port': 9005 } ]" +
                "} ]";
        // Swapping single quotes for double turns the readable literal into valid JSON, so the
        // only problem left is the clusterName containing spaces.
        crConfigStr = crConfigStr.replace("'", "\"");

        config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
                crConfigStr);
        KafkaConfigTool.minimizeBackgroundServices(config);

        try {
            rbacClusters = new RbacClusters(config, false);
            rbacClusters.startMetadataCluster(Duration.ofMinutes(10L));
            Assert.fail();
        } catch (ExecutionException ee) {
            Assert.assertTrue(ee.getCause() instanceof ConfigException);
            MatcherAssert.assertThat(ee.getCause().getMessage(), CoreMatchers.containsString("Invalid"));
            MatcherAssert.assertThat(ee.getCause().getMessage(),
                    CoreMatchers.containsString("cluster.registry.clusters"));

            MatcherAssert.assertThat(ee.getCause().getMessage(),
                    CoreMatchers.containsString("should not contain whitespaces"));
        }
    }

    @Test
    public void validJsonButBadConfig_Scope() throws Exception {
        RbacClusters.Config config = KafkaConfigTool.noAuth();

        // Here the name has no spaces, but the scope key uses an underscore, 'kafka_cluster',
        // while the assertions below expect the error message to name 'kafka-cluster'.
        String crConfigStr = "[ {" +
                "    'clusterName': 'theMdsConnectCluster'," +
                "    'scope': { 'clusters': { 'kafka_cluster': 'id' } }," +
                "    'hosts': [ { 'host': '10.5.5.5', 'port': 9005 } ]" +
                "} ]";
        crConfigStr = crConfigStr.replace("'", "\"");

        config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
                crConfigStr);
        KafkaConfigTool.minimizeBackgroundServices(config);

        try {
            rbacClusters = new RbacClusters(config, false);
            rbacClusters.startMetadataCluster(Duration.ofMinutes(10L));
            Assert.fail();
        } catch (ExecutionException ee) {
            Assert.assertTrue(ee.getCause() instanceof ConfigException);
            MatcherAssert.assertThat(ee.getCause().getMessage(), CoreMatchers.containsString("Invalid Scope"));
            MatcherAssert.assertThat(ee.getCause().getMessage(),
                    CoreMatchers.containsString("cluster.registry.clusters"));

            MatcherAssert.assertThat(ee.getCause().getMessage(),
                    CoreMatchers.containsString("kafka-cluster"));
        }
    }
}
