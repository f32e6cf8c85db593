/*
 * Exercises the cluster-registry REST endpoints against two stub HTTP servers: a leader, and a
 * follower built with a LeaderConfig that holds the leader's URL. setUpBeforeClass starts both and
 * polls each for up to 5 seconds until GET /security/1.0/registry/clusters returns 200. Each row
 * from a classpath JSON fixture supplies a cluster name containing unusual characters. For each
 * row the test deletes that name through the follower, registers it through the leader, then
 * deletes it through the follower, expecting 204 each time. One JAX-RS client is shared by all
 * requests and closed after the class.
 */
package functional;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import functional.stubs.LeaderConfig;
import functional.stubs.StubApplicationUtil;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.testing.MdsTestRetryAnalyzer;
import io.confluent.testing.TestIndependenceUtil;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.awaitility.Awaitility;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.MdsJsonUtil;

/**
 * functional testing for the cluster registry api.
 */
public class RbacStubsClusterRegistryTest {
  private KafkaHttpServerImpl leader;
  private KafkaHttpServerImpl follower;

  /**
   * Base URLs set in setUpBeforeClass from the ports the servers actually bound; tests must not
   * run before setup.
   */
  public String LEADER_HOST_AND_PORT;
  public String FOLLOWER_HOST_AND_PORT;

  private final Client client = ClientBuilder.newClient();

  /**
   * Jackson builds each fixture through the annotated constructor, matching the "testCaseName" and
   * "testString" keys in the fixture file.
   */
  public static class UnicodeNameTestFixture {
    @JsonProperty public String testCaseName;
    @JsonProperty String testString;

    public UnicodeNameTestFixture(@JsonProperty("testCaseName") String testCaseName,
                                  @JsonProperty("testString") String testString) {
      this.testCaseName = testCaseName;
      this.testString = testString;
    }
  }

  @BeforeClass
  public void setUpBeforeClass() throws Exception {
    this.leader = StubApplicationUtil.createStubServer();
    StubApplicationUtil.startStubServer(this.leader);
    LEADER_HOST_AND_PORT = "http://localhost:" + leader.getPrimaryPort();

    // Used for the second server; the first argument is false and the second is the leader's base
    // URL, so requests to this server can refer to the leader.
    LeaderConfig followerConfig = new LeaderConfig(false, LEADER_HOST_AND_PORT);

    this.follower = StubApplicationUtil.createStubServer(
            StubApplicationUtil.getDefaultParams(), followerConfig);
    StubApplicationUtil.startStubServer(this.follower);
    FOLLOWER_HOST_AND_PORT = "http://localhost:" + follower.getPrimaryPort();

    // Startup is asynchronous, so both endpoints are polled until ready; the response body goes
    // into the assertion message to show why a poll failed.
    Awaitility.await().atMost(5, TimeUnit.SECONDS).untilAsserted(() -> {
      Response response = client.target(LEADER_HOST_AND_PORT)
              .path(String.format("/security/1.0/registry/clusters"))
              .request("application/json")
              .get();
      String responseStr = response.readEntity(String.class);
      Assert.assertEquals(responseStr, 200, response.getStatus());
    });

    Awaitility.await().atMost(5, TimeUnit.SECONDS).untilAsserted(() -> {
      Response response = client.target(FOLLOWER_HOST_AND_PORT)
              .path(String.format("/security/1.0/registry/clusters"))
              .request("application/json")
              .get();
      String responseStr = response.readEntity(String.class);
      Assert.assertEquals(responseStr, 200, response.getStatus());
    });
  }

  @AfterClass
  public void tearDownAfterClass() throws Exception {
    // ..stop server
    StubApplicationUtil.tearDownStubServer(leader);
    StubApplicationUtil.tearDownStubServer(this.follower);
    client.close();
  }

  /**
   * parallel = false runs the rows one at a time, since they share the same two servers and
   * client.
   */
  @DataProvider(parallel = false)
  public Iterator<Object[]> allowedUnicodeCharactersData() {
    List<UnicodeNameTestFixture> fixtures =
        MdsJsonUtil.joltJsonUtil.classpathToType("/testfixtures/allowed-unicode-characters-json-blobs.json",
            new TypeReference<List<UnicodeNameTestFixture>>() {});

    // Each fixture becomes an argument pair (testCaseName, testString) matching the test method's
    // parameters.
    return fixtures.stream()
        .map(fix -> new Object[] {
            fix.testCaseName,
            fix.testString
        })
        .collect(Collectors.toList())
        .iterator();
  }

  /**
   * The retry analyzer can rerun a failed row, which is why the test clears the name before
   * registering it.
   */
  @Test(dataProvider = "allowedUnicodeCharactersData", retryAnalyzer = MdsTestRetryAnalyzer.class)
  public void verifyCreateAndDeleteUnicodeClusters(String testCaseName, String rawData) throws UnsupportedEncodingException {

    // The raw name is form-encoded so that spaces and non-ASCII characters fit into one path
    // segment; URLEncoder turns a space into "+".
    String encoded = URLEncoder.encode(rawData, StandardCharsets.UTF_8.toString());

    // Clears any entry left by an earlier run or retry; the test requires 204 here even though the
    // name may not be registered yet.
    Response response = client.target(FOLLOWER_HOST_AND_PORT)
        .path(String.format("/security/1.0/registry/clusters/%s", encoded))
        .request("application/json")
        .delete();
    Assert.assertEquals(204, response.getStatus());

    // The unique integer gives each row its own kafka-cluster id, for example kafkalugano-7, so
    // rows do not collide on scope.
    String cluster = String.format(
        "[{"
            + " 'clusterName': '%s',"
            + "  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano-%d' } },"
            + "  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],"
            + "  'protocol': 'SASL_PLAINTEXT'"
            + "}]",
        rawData,
        TestIndependenceUtil.getUniqueInteger()
        );
    String initialClusterInfoList =
        cluster
            .replace("'", "\""); // re-form single quotes to double quotes

    // The cluster is registered through the leader but deleted through the follower, so both
    // servers handle the same name.
    Response response1 = client.target(LEADER_HOST_AND_PORT)
            .path(String.format("/security/1.0/registry/clusters"))
            .request("application/json")
            .post(Entity.json(initialClusterInfoList));

    String responseStr = response1.readEntity(String.class);
    Assert.assertEquals(testCaseName + ", response: " + responseStr, 204, response1.getStatus());

    Response response2 = client.target(FOLLOWER_HOST_AND_PORT)
            .path(String.format("/security/1.0/registry/clusters/%s", encoded))
            .request("application/json")
            .delete();
    String responseStr1 = response2.readEntity(String.class);
    Assert.assertEquals(testCaseName + ", response: " + responseStr1,204, response2.getStatus());
  }
}
