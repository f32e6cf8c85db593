/*
 * Starts an LDAP server and a two-node RBAC cluster, then sends the same HTTP requests to each
 * node's MDS port and checks that both nodes answer the same way. setUp must run first. It creates
 * the LDAP users and starts the clusters. It stores both ports and base URLs in static fields,
 * builds the Basic-auth value and a Jersey client, and waits until the first node serves requests.
 * Both data providers read the static NODE1 and NODE2 URLs, so they yield usable rows only after
 * setUp has assigned them. teardownClass closes the client, stops the servers and releases both
 * ports.
 */
package integration.rbacapi.api.v1;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.awaitility.Awaitility;
import org.glassfish.jersey.client.ClientConfig;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;
import utils.RoleCrudUtil;

/**
 * Sends the same requests to both MDS nodes of a two-node cluster and
 * checks that each node handles them, whether it serves them itself or
 * proxies them on.
 */
@Test(groups = "classParallelTests")
public class ProxyServletRewriteTest {

  /**
   * LDAP user that the Retrofit client logs in as; the name is passed as both user name and
   * password when brokerUserClient is built.
   */
  private static final String BROKER_USER = "kafka";

  private static final KafkaPrincipal USER_ADMIN =
      RoleCrudUtil.userPrincipal("cross_cluster_user_admin");

  private RbacClusters rbacClusters;

  private LdapServer ldapServer;

  private LdapCrud ldapCrud;
  /**
   * Actual MDS ports of the two nodes, looked up once the clusters are running and released in
   * teardownClass.
   */
  private static int node1MDSPort;
  private static int node2MDSPort;

  private Client client;
  private static V1RbacRestApi brokerUserClient;
  public static String NODE1;
  public static String NODE2;
  /**
   * Relative path of the cluster registry resource; Jersey appends it to a node URL, and the CRUD
   * test adds a URL-encoded cluster name after it.
   */
  public static String REGISTRY_PATH = "security/1.0/registry/clusters";
  private static String TEST_PASSWORD = "mds";
  /**
   * After setUp this holds the Base64 form of MDS_USER:TEST_PASSWORD, sent as the Basic
   * credentials on every Jersey request.
   */
  private static String basicAuthStr;

  private static String MDS_USER = "mds";

  @BeforeClass
  public void setUp() throws Exception {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    final int ldapPort = ldapServer.actualPort();

    ldapCrud = new ExampleComLdapCrud(ldapPort);

    ldapCrud.createUsers(Arrays.asList(BROKER_USER, USER_ADMIN.getName()));
    ldapCrud.createUser(MDS_USER);

    // Seeds the registry setting with a fixed JSON blob, so the query test has registry contents
    // to compare across nodes.
    final RbacClusters.Config config =
        KafkaConfigTool.ldapWithTokensTwoNodes(ldapPort, MDS_USER);
    config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);
    rbacClusters = new RbacClusters(config);
    node1MDSPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // Index 1 selects the second node's port; the one-argument call above gives the first node's.
    node2MDSPort = MdsTestUtil.lookupActualMdsPort(rbacClusters, 1);
    // This Retrofit client talks only to the first node and is used in setUp to poll for
    // readiness.
    brokerUserClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, node1MDSPort, BROKER_USER, BROKER_USER);
    NODE1 = "http://localhost:" + node1MDSPort;
    NODE2 = "http://localhost:" + node2MDSPort;

    basicAuthStr = MDS_USER + ":" + TEST_PASSWORD;
    basicAuthStr = Base64.getEncoder().encodeToString(basicAuthStr.getBytes());

    // Suppressing Jersey's HTTP compliance check lets the RBAC test send a DELETE that carries a
    // JSON entity; without it, Jersey refuses that request.
    ClientConfig clientConfig = new ClientConfig();
    clientConfig.property(
        "jersey.config.client.suppressHttpComplianceValidation", true);
    client = ClientBuilder.newClient(clientConfig);

    /* make sure MDS has been bootstrapped */
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> brokerUserClient.getRoleNames().execute().isSuccessful());

  }

  /**
   * Same request with query parameters handled by
   * 2 nodes returns same response.
   */
  @Test
  public void verifyProxyRewriteWithQueryParam() {
    // The identical filtered GET goes to each node, and each body is read as a raw string so that
    // the final check compares the full text.
    Response response = client.target(NODE1)
        .path(String.format(REGISTRY_PATH))
        .queryParam("q", "clusterType=kafka-cluster")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .get();
    Assert.assertEquals(response.getStatus(), 200);
    String leaderClusterList = response.readEntity(String.class);

    response = client.target(NODE2)
        .path(String.format(REGISTRY_PATH))
        .queryParam("q", "clusterType=kafka-cluster")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .get();
    Assert.assertEquals(response.getStatus(), 200);
    String followerClusterList = response.readEntity(String.class);

    // This passes only if both nodes return character-for-character equal bodies, so any
    // difference in field order or formatting fails it.
    Assert.assertEquals(leaderClusterList, followerClusterList);
  }

  /**
   * Jackson target for each element of the fixture file; the annotated constructor lets Jackson
   * build it from objects of the form {"testString": ...}.
   */
  public static class UnicodeNameTestFixture {
    @JsonProperty
    String testString;
    public UnicodeNameTestFixture(@JsonProperty("testString") String testString) {
      this.testString = testString;
    }
  }
  /**
   * Pairs every fixture string with each of the two nodes.
   */
  @DataProvider(parallel = false)
  public Iterator<Object[]> allowedUnicodeCharactersData() {
    // Parses the classpath fixture file into a list, one fixture per string under test.
    final List<UnicodeNameTestFixture> fixtures =
        MdsJsonUtil.joltJsonUtil.classpathToType("/testfixtures/allowed-unicode-characters-json-blobs.json",
            new TypeReference<List<UnicodeNameTestFixture>>() {});
    // With N fixtures this yields 2N rows: the first N pair each string with NODE1, the next N
    // with NODE2; e.g. 3 fixtures give 6 rows.
    List<Object []>  listObject = fixtures.stream()
        .map(fix -> new Object[]{fix.testString, NODE1})
        .collect(Collectors.toList());
    listObject.addAll(fixtures.stream()
        .map(fix -> new Object[]{fix.testString, NODE2})
        .collect(Collectors.toList()));
    return listObject.iterator();
  }
  /**
   * Creates, reads and deletes a Cluster Registry entry through the given node,
   * using a cluster name that carries the characters under test. The name is
   * URL-encoded when used as a path component.
   *
   * @param rawData the cluster name to register
   * @param node the base URL of the node to send the requests to
   */
  @Test(dataProvider = "allowedUnicodeCharactersData")
  public void verifyProxyRewriteClusterRegistryCRUD(String rawData, String node)
      throws UnsupportedEncodingException {
    // rawData fills the clusterName and the unique integer fills the kafka-cluster id; the quote
    // swap runs after formatting, so any apostrophe in rawData also becomes a double quote.
    String cluster = String.format(
        "[{"
            + " 'clusterName': '%s', "
            + " 'scope': { 'clusters': { 'kafka-cluster': 'kafka-cluster-%d' } }, "
            + " 'hosts': [ { 'host': 'localhost', 'port': 8001 } ], "
            + " 'protocol': 'SASL_PLAINTEXT'"
            + "}]",
        rawData, TestIndependenceUtil.getUniqueInteger()
    );
    final String clusterInfo = cluster.replace("'", "\"");

    Response response = client.target(node)
        .path(String.format(REGISTRY_PATH))
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .post(Entity.json(clusterInfo));

    // A successful registry POST answers 204 with no body.
    Assert.assertEquals(response.getStatus(), 204);
    // URLEncoder applies form encoding: a space becomes "+" and non-ASCII characters become UTF-8
    // percent escapes, e.g. "é" becomes "%C3%A9"; the result is then used as the last path
    // segment.
    final String encoded = URLEncoder.encode(rawData, StandardCharsets.UTF_8.toString());

    response = client.target(node)
        .path(String.format(REGISTRY_PATH + "/%s", encoded))
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .get();
    Assert.assertEquals(response.getStatus(), 200);
    // Closes the response because its body is never read.
    response.close();

    response = client.target(node)
        .path(String.format(REGISTRY_PATH + "/%s", encoded))
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .delete();
    // The DELETE removes the entry that this row created.
    Assert.assertEquals(response.getStatus(), 204);
  }

  @DataProvider
  public static Object[][] nodesData() {
    // One row per node; these hold null if read before setUp.
    return new Object[][] {
        { NODE1 },
        { NODE2 },
    };
  }

  /**
   * Create and delete a rolebinding on all nodes.
   *
   */
  @Test(dataProvider = "nodesData")
  public void verifyProxyRewriteRBACCRUD(String node) {
    // The binding body holds a kafka-cluster scope plus one literal Topic pattern; single quotes
    // keep the Java literal readable and are swapped for JSON double quotes below.
    String scope = "{ "
        + "'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID' }}, "
        + "'resourcePatterns' : [ { "
        + "'resourceType' : 'Topic', "
        + "'name' : 'Topic1', "
        + "'patternType' : 'LITERAL' "
        + "}] "
        + "}";

    scope = scope.replace("'", "\"");

    Response response = client.target(node)
        .path("/security/1.0/principals/User:bob/roles/DeveloperRead/bindings")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .method("POST", Entity.json(scope));
    Assert.assertEquals(response.getStatus(), 204);

    String listScope = "{ "
        + "'clusters': { "
        + "'kafka-cluster': 'KGUID' "
        + "} "
        + "}";
    listScope = listScope.replace("'", "\"");

    // Lists the bound resources for that scope; a 200 here confirms that the node served the
    // lookup after the binding was added.
    response = client.target(node)
        .path("/security/1.0/principals/User:bob/roles/DeveloperRead/resources")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .method("POST", Entity.json(listScope));
    Assert.assertEquals(response.getStatus(), 200);
    response.close();

    // build("DELETE", entity).invoke() sends a DELETE with the same body as the POST; this depends
    // on the compliance suppression set in setUp.
    response = client.target(node)
        .path("/security/1.0/principals/User:bob/roles/DeveloperRead/bindings")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .build("DELETE", Entity.json(scope))
        .invoke();
    Assert.assertEquals(response.getStatus(), 204);
  }

  @AfterClass
  public void teardownClass() {
    // The client is closed first, then the LDAP server and the clusters are stopped, and last both
    // MDS ports are released.
    client.close();
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(node1MDSPort);
    MdsTestUtil.releasePort(node2MDSPort);
  }

}
