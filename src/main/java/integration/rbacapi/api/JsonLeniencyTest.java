/*
 * Sends each request from the fixture file mds-json-leniency-data.json to the MDS as raw JSON and
 * asserts the HTTP status the fixture expects. setUp starts hash-configured RBAC clusters, then
 * grants user mds AuditAdmin on the metadata cluster and UserAdmin on cluster id K_GUID, so
 * fixture requests run as an authorized principal. The data provider turns each fixture into one
 * test invocation that uses a shared JAX-RS client with a Basic auth header for mds.
 */
package integration.rbacapi.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

/**
 * Checks that the MDS endpoints stay lenient with unknown JSON properties, driven by the
 * request fixtures in mds-json-leniency-data.json.
 */
@Test(groups = "classParallelTests")
public class JsonLeniencyTest {

  /**
   * One fixture entry; Jackson builds it through the annotated constructor, which reads the
   * request body from the JSON key "postBody".
   */
  public static class JsonLeniencyTestFixture {

    @JsonProperty public String testCaseName;
    @JsonProperty public String method;
    @JsonProperty public String path;
    @JsonProperty public int expectedHttpStatus;
    @JsonProperty public Object requestBody;

    public JsonLeniencyTestFixture(
        @JsonProperty("testCaseName") String testCaseName,
        @JsonProperty("method") String method,
        @JsonProperty("path") String path,
        @JsonProperty("expectedHttpStatus") int expectedHttpStatus,
        @JsonProperty("postBody") Object requestBody) {
      this.testCaseName = testCaseName;
      this.method = method;
      this.path = path;
      this.expectedHttpStatus = expectedHttpStatus;
      this.requestBody = requestBody;
    }
  }

  // Plain JAX-RS client, so the fixture JSON reaches the server exactly as written
  private final Client client = ClientBuilder.newClient();

  private RbacClusters rbacClusters;
  private int actualMdsPort;
  /**
   * Base64 of "mds:mds", the user:password pair for the Basic Authorization header on every
   * fixture request.
   */
  private final String mdsUserBasicAuthStr = Base64.getEncoder().encodeToString("mds:mds".getBytes());

  @BeforeClass
  public void setUp() throws Throwable {
    RbacClusters.Config config = KafkaConfigTool.justHash("mds");
    rbacClusters = new RbacClusters(config);
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // Authorize MDS client to carry out the fixture tests
    V1RbacRestApi brokerUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "mds");

    // For MDS cluster
    {
      MdsScope actualMdsCluster = ScopeBuilder
          .withKafka(rbacClusters.metadataClusterId())
          .build();
      // assertTrue makes setup fail if the role binding is rejected, rather than letting fixtures
      // fail later with authorization errors.
      Assert.assertTrue(brokerUserClient.addClusterRoleForPrincipal("User:mds", "AuditAdmin", actualMdsCluster).execute().isSuccessful());
    }

    // For Coupled Kafka cluster
    {
      // Binding on a Kafka cluster id that the fixture requests can target.
      MdsScope testCoupledKafkaCluster = ScopeBuilder.withKafka("K_GUID").build();
      Assert.assertTrue(brokerUserClient.addClusterRoleForPrincipal("User:mds", "UserAdmin", testCoupledKafkaCluster).execute().isSuccessful());
    }
  }

  @AfterClass
  public void tearDown() {
    // Closing the shared client before shutdown releases its connections.
    client.close();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @DataProvider
  public Iterator<Object[]> jsonLeniencyTests() {
    // The fixture file is read from the classpath each time the provider runs.
    List<JsonLeniencyTestFixture> fixtures = MdsJsonUtil.joltJsonUtil
        .classpathToType("/testfixtures/mds-json-leniency-data.json",
            new TypeReference<List<JsonLeniencyTestFixture>>() {});
    // Array element order must match the jsonLeniencyTest parameter order.
    return fixtures
        .stream()
        .map(fix -> new Object[] {
            fix.testCaseName, fix.method, fix.path, fix.expectedHttpStatus, fix.requestBody })
        .collect(Collectors.toList())
        .iterator();
  }

  @Test(dataProvider = "jsonLeniencyTests")
  public void jsonLeniencyTest(
      String testCase,
      String method,
      String path,
      int expectedHttpStatus,
      Object postBodyObj) throws JsonProcessingException {
    // The fixture body is serialized back to a JSON string, so any unknown properties it holds
    // reach the server unchanged.
    String postBodyStr = MdsJsonUtil.toJson(postBodyObj);
    WebTarget webTarget = client
        .target(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
        .path(path);

    final Response response = webTarget
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + mdsUserBasicAuthStr)
        .method(method, Entity.json(postBodyStr));

    // The finally block closes the response even when the status assertion fails.
    try {
      Assert.assertEquals(response.getStatus(), expectedHttpStatus);
    } finally {
      response.close();
    }
  }
}
