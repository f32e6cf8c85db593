/*
 * Integration test that starts an RBAC cluster with a 20-second metadata-server idle timeout and
 * the "TIMEOUT_RBAC" rule provider, then checks that a large role-binding request fails with a
 * timeout error. setUp builds the clusters, finds the port the metadata server actually bound, and
 * creates the REST client. All tests share that client, and tearDown releases the cluster and
 * port.
 */
package integration.rbacapi.errors;

import com.fasterxml.jackson.core.type.TypeReference;

import integration.rbacapi.fixtures.timeouts.TimeoutRbacApiApplication;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.LogManager;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.resource.PatternType;
import org.junit.Assert;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;

@SuppressWarnings("checkstyle:methodname")
@Test(groups = "classParallelTests")
public class TimeoutExceptionTest {

  private static final String CLUSTER = "testCluster";
  // idle timeout configured on the metadata server
  private static final String TIMEOUT_VALUE = "20000";

  // shared by all test methods in this class
  private RbacClusters rbacClusters;
  /**
   * Looked up only after the clusters start, and released again in tearDown.
   */
  private int actualMdsPort;
  private V1RbacRestApi rbacRestApi;

  static {
    // Removing the default java.util.logging handlers before installing the SLF4J bridge stops
    // each message from being logged twice.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }

  @BeforeClass
  public void setUp() throws Throwable {
    RbacClusters.Config rbacConfig = KafkaConfigTool.noAuth();
    // Access rules come from ZooKeeper ACLs and "TIMEOUT_RBAC".
    rbacConfig.overrideMetadataBrokerConfig(
        "confluent.authorizer.access.rule.providers", "ZK_ACL,TIMEOUT_RBAC"
    ).overrideMetadataBrokerConfig(
        "confluent.metadata.server.idle.timeout.ms", TIMEOUT_VALUE);

    rbacClusters = new RbacClusters(rbacConfig);
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // Built only after the real port is known, so the client targets the running server.
    rbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort);
  }

  @AfterClass
  public void tearDown() {
    // Shut down the clusters before releasing the port, so the port is free again only once
    // nothing holds it.
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }


  @Test
  public void verifyBrokerTimeoutParam()  {
    // Parsing the string constant confirms the server received the same number of milliseconds
    // that setUp configured.
    Assert.assertEquals(Long.parseLong(TIMEOUT_VALUE),
        TimeoutRbacApiApplication.getConfiguredTimeoutMS());
  }

  @Test
  public void sanityGetClusterId() throws Throwable {
    String metadataClusterId = rbacRestApi.getMetadataClusterId().execute().body();
    Assert.assertNotNull(metadataClusterId);
    // A rough plausibility check that a real id came back rather than an empty string.
    Assert.assertTrue(metadataClusterId.length() > 10);
  }

  @Test
  public void addWritesTimeoutAsExpectedTest() throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    String testRole = "DeveloperRead";

    // A unique user name keeps parallel runs apart, and this confirms the user starts with no
    // roles.
    verifyPrincipalHasNoRoles(testPrincipal, new MdsScope(Scope.kafkaClusterScope(CLUSTER)));

    String[] resourceTypes = {"Topic", "Group", "TransactionalId"};
    // There are 100 names times 3 types, giving 300 patterns in the order Topic "0", Group "0",
    // TransactionalId "0", Topic "1", and so on.
    List<ResourcePattern> resources = Stream.iterate(0, i -> i + 1)
        .limit(100)   // first 100 names
        .map(i -> Integer.toString(i))  // Convert to String
        .flatMap(name ->
            Arrays.stream(resourceTypes).map(rt -> new ResourcePattern(rt, name, PatternType.LITERAL)))
        .collect(Collectors.toList());

    Response response = rbacRestApi.addRoleResourcesForPrincipal(
        testPrincipal, testRole, new ResourcesRequest(
            new MdsScope(Scope.kafkaClusterScope(CLUSTER)),
            resources)).execute();

    Assert.assertEquals(500, response.code());

    // A non-2xx response leaves body() empty, so the error JSON is read from errorBody().
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        response.errorBody().string(), new TypeReference<ErrorResponse>() {});
    Assert.assertEquals(500, errorResponse.status.intValue());
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
    Assert.assertTrue(errorResponse.message.contains("Timeout"));
  }

  /**
   * Fails if the role list is null or not empty.
   */
  private void verifyPrincipalHasNoRoles(String principalStr, MdsScope scope) throws IOException {
    List<String> userRoles = rbacRestApi.getRoleNamesForPrincipal(principalStr, scope)
        .execute().body();
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(0, userRoles.size());
  }
}
