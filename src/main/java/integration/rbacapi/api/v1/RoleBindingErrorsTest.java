/*
 * Starts a single-node RBAC cluster and registers one named cluster in its registry. It then posts
 * scope and role-binding JSON bodies to three principal role endpoints and checks each status code
 * and an error substring. Each data-provider row holds the expected status, a JSON body written
 * with single quotes, and text that the response body must contain. Rows that expect success carry
 * an empty text, which any body contains. All three tests share one Jersey client and the same
 * Basic credentials, and rely on setUp having registered the cluster.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.entities.Protocol;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Base64;
import java.util.Collections;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

@Test(groups = "classParallelTests")
public class RoleBindingErrorsTest {
  /**
   * The cluster registered in setUp uses this name. The rows name 'pants' instead, so any row that
   * sets clusterName resolves to no registered cluster unless another scope check fails first.
   */
  private final String REGISTERED_CLUSTER_NAME = "registeredCluster";
  /**
   * Built when the instance is created and closed in tearDown; every row reuses it.
   */
  private final Client client = ClientBuilder.newClient();

  private RbacClusters rbacClusters;
  private int actualMdsPort;
  /**
   * Base64 of "mds:mds", sent as Basic credentials on every request.
   */
  private final String mdsUserBasicAuthStr =
      Base64.getEncoder().encodeToString("mds:mds".getBytes());

  @BeforeClass
  public void setUp() throws Throwable {
    rbacClusters = new RbacClusters(KafkaConfigTool.justHash("mds", "bob"));
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // Retrofit client for the single node, logged in as "mds", used only to register the cluster.
    V1RbacRestApi brokerUserClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "mds");
    // The registered cluster carries a kafka-cluster scope with id kafkaTest, one host and the
    // SASL_PLAINTEXT protocol.
    ClusterInfo testCluster = new ClusterInfo(
        REGISTERED_CLUSTER_NAME,
        ScopeBuilder.withKafka("kafkaTest").build().scope(),
        Collections.singletonList(new HostInfo("kafka.com", 10000)),
        Protocol.SASL_PLAINTEXT);
    // If the registry update is not successful, setUp fails here and none of the data rows is
    // sent.
    Assert.assertTrue(brokerUserClient
        .updateClusters(Collections.singletonList(testCluster)).execute().isSuccessful());
  }

  @AfterClass
  public void tearDown() {
    client.close();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Scope bodies for granting SystemAdmin to User:bob; the endpoint takes a bare scope object, not
   * one wrapped in 'scope'.
   */
  @DataProvider
  public Object[][] badMdsScopesForAddClusterRoleForPrincipal() {
    // The expected results show the order of checks. An empty body gives 400 "Empty Scope".
    // clusterName together with clusters gives 400 "not both", even with one key. Three cluster
    // keys exceed the limit of one or two. clusterName 'pants' with empty or missing clusters
    // gives 404, because only registeredCluster exists. A body wrapped in 'scope', empty clusters
    // or {} all count as "Scope is empty". One or two valid keys succeed with 204.
    return new Object[][]{
        {
            400,
            "",
            "Invalid Scope : Empty Scope. Check format."
        },
        {
            400,
            "{ "
                + "'clusterName' : 'pants', "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID', "
                + "'connect-cluster' : 'replicator' "
                + "}"
                + "}",
            "either 'clusters' map or 'clusterName' should be specified but not both. Check format."
        },
        {
            400,
            "{ "
                + "'clusterName' : 'pants', "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID' "
                + "}"
                + "}",
            "either 'clusters' map or 'clusterName' should "
                + "be specified but not both. Check format."
        },
        {
            400,
            "{"
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID' , "
                + "'connect-cluster' : 'replicator' , "
                + "'ksql-cluster' : 'ksqlClusterId' "
                + "}"
                + "}",
            "Invalid Scope : clusters should only contain one or two cluster id keys"
        },
        {
            404,
            "{"
                + " 'clusterName' : 'pants', "
                + "'clusters': {"
                + " }"
                + "}",
            "No cluster found for" },
        {
            404,
            "{"
                + " 'clusterName' : 'pants' "
                + "}",
            "No cluster found for" },
        {
            400,
            "{ "
                + "'scope' : { 'clusterName' : 'pants', "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID', "
                + "'connect-cluster' : 'replicator' "
                + "}"
                + "}"
                + "}",
            "Invalid Scope : Scope is empty. Check format."
        },
        {
            400,
            "{"
                + "  'clusters': {"
                + "  } "
                + "}",
            "Invalid Scope : Scope is empty. Check format."
        },
        {
            400,
            "{ "
                + "}",
            "Invalid Scope : Scope is empty. Check format."
        },
        {
            204,
            "{ "
                + "'clusters': { "
                + "'kafka-cluster': 'KGUID' "
                + "} "
                + "}",
            ""
        },
        {
            204,
            "{ "
                + "'clusters': { "
                + "'kafka-cluster': 'KGUID' , "
                + "'connect-cluster' : 'replicator' "
                + "} "
                + "}",
            ""
        },
    };
  }

  /**
   * Each row is a single POST whose status and body are both checked; success rows add a binding
   * that no row removes.
   */
  @Test(dataProvider = "badMdsScopesForAddClusterRoleForPrincipal")
  public void badMdsScopeTestForAddClusterRoleForPrincipal(
      int expectedStatus, String badMdsScopeJavason, String expectedErrorMessage) {
    // Only the body gets its quotes swapped; the expected messages keep their single quotes to
    // match server text such as 'clusters'.
    final String badMdsScopeJson = badMdsScopeJavason.replace("'", "\"");
    Response response =  client.target(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
        .path("/security/1.0/principals/User:bob/roles/SystemAdmin")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + mdsUserBasicAuthStr)
        .method("POST", Entity.json(badMdsScopeJson));
    // The failure message is the same for every row, including the 2xx rows.
    Assert.assertEquals(response.getStatus(), expectedStatus, "Expecting client error status code");
    // Reads the whole body as a string; with an empty expected message, the containsString check
    // that follows always passes.
    String messageBody = response.readEntity(String.class);
    MatcherAssert.assertThat(messageBody, CoreMatchers.containsString(expectedErrorMessage));
  }

  /**
   * The same scope bodies as for SystemAdmin, sent to the DeveloperRead resources lookup for
   * User:bob.
   */
  @DataProvider
  public Object[][] badMdsScopesForGetRoleResourcesForPrincipal() {
    // The error rows expect the same statuses and messages as the SystemAdmin rows, so scope
    // validation gives the same result on both endpoints; only the success status differs, 200
    // here because the lookup returns a body.
    return new Object[][]{
        {
            400,
            "",
            "Invalid Scope : Empty Scope. Check format."
        },
        {
            400,
            "{ "
                + "'clusterName' : 'pants', "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID', "
                + "'connect-cluster' : 'replicator' "
                + "}"
                + "}",
            "either 'clusters' map or 'clusterName' should be specified but not both. Check format."
        },
        {
            400,
            "{ "
                + "'clusterName' : 'pants', "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID' "
                + "}"
                + "}",
            "either 'clusters' map or 'clusterName' should "
                + "be specified but not both. Check format."
        },
        {
            400,
            "{"
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID' , "
                + "'connect-cluster' : 'replicator' , "
                + "'ksql-cluster' : 'ksqlClusterId' "
                + "}"
                + "}",
            "Invalid Scope : clusters should only contain one or two cluster id keys"
        },
        {
            404,
            "{"
                + " 'clusterName' : 'pants', "
                + "'clusters': {"
                + " }"
                + "}",
            "No cluster found for" },
        {
            404,
            "{"
                + " 'clusterName' : 'pants' "
                + "}",
            "No cluster found for" },
        {
            400,
            "{ "
                + "'scope' : { 'clusterName' : 'pants', "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID', "
                + "'connect-cluster' : 'replicator' "
                + "}"
                + "}"
                + "}",
            "Invalid Scope : Scope is empty. Check format."
        },
        {
            400,
            "{"
                + "  'clusters': {"
                + "  } "
                + "}",
            "Invalid Scope : Scope is empty. Check format."
        },
        {
            400,
            "{ "
                + "}",
            "Invalid Scope : Scope is empty. Check format."
        },
        {
            200,
            "{ "
                + "'clusters': { "
                + "'kafka-cluster': 'KGUID' "
                + "} "
                + "}",
            ""
        },
        {
            200,
            "{ "
                + "'clusters': { "
                + "'kafka-cluster': 'KGUID' , "
                + "'connect-cluster' : 'replicator' "
                + "} "
                + "}",
            ""
        },
    };
  }

  /**
   * Same request shape as the SystemAdmin test, aimed at the resources lookup path instead.
   */
  @Test(dataProvider = "badMdsScopesForGetRoleResourcesForPrincipal")
  public void badMdsScopeTestGetRoleResourcesForPrincipal(
      int expectedStatus, String badMdsScopeJavason, String expectedErrorMessage) {
    // Swaps single quotes for double quotes so that the row body becomes valid JSON.
    final String badMdsScopeJson = badMdsScopeJavason.replace("'", "\"");
    Response response =  client.target(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
        .path("/security/1.0/principals/User:bob/roles/DeveloperRead/resources")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + mdsUserBasicAuthStr)
        .method("POST", Entity.json(badMdsScopeJson));
    // For the two valid scopes this expects 200, not the 204 of the grant endpoint.
    Assert.assertEquals(response.getStatus(), expectedStatus, "Expecting client error status code");
    String messageBody = response.readEntity(String.class);
    // An empty expected message matches any lookup result.
    MatcherAssert.assertThat(messageBody, CoreMatchers.containsString(expectedErrorMessage));
  }

  /**
   * Bodies for adding DeveloperRead resource bindings to User:bob; each holds a 'scope' object and
   * a 'resourcePatterns' list.
   */
  @DataProvider
  public Object[][] badMdsScopesForIncrementallyRoleResourcesForPrincipal() {
    // The rows fix the order of checks. clusterName plus clusters fails on "not both" even with an
    // empty pattern list, and an empty list with a valid scope fails on "without any resources". A
    // pattern object missing fields fails in deserialization first, e.g. {} fails despite
    // clusterName plus clusters. A Topic paired with connect-, ksql- or schema-registry-cluster is
    // rejected. 'scope':{} gives "Scope is empty", while no 'scope' gives "Empty Scope". An empty
    // body, {}, or a scope with no patterns gives the request-body errors. A pattern with no
    // patternType still gives 204.
    return new Object[][]{
        {
            400,
            "{ "
                + "'scope' : { "
                + "'clusterName' : 'pants', "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID', "
                + "'connect-cluster' : 'replicator' "
                + "}"
                + "}, "
                + "'resourcePatterns' : [ { "
                + "'resourceType' : 'Topic', "
                + "'name' : 'Topic1', "
                + "'patternType' : 'LITERAL' "
                + "}] "
                + "}",
            "Invalid Scope : either 'clusters' map or 'clusterName' "
                + "should be specified but not both. Check format."
        },
        {
            400,
            "{ 'scope' : { "
                + "'clusterName' : 'pants', "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID', "
                + "'connect-cluster' : 'replicator' "
                + "}"
                + "}, "
                + "'resourcePatterns' : [ ] }",
            "Invalid Scope : either 'clusters' map or 'clusterName' "
                + "should be specified but not both. Check format."
        },
        {
            400,
            "{ 'scope' : { "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID', "
                + "'connect-cluster' : 'replicator' "
                + "}"
                + "}, "
                + "'resourcePatterns' : [ ] }",
            "Role binding update of resource-scope role without any resources"
        },
        {
            400,
            "{ "
                + "'scope' : { "
                + "'clusterName' : 'pants', "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID', "
                + "'connect-cluster' : 'replicator' "
                + "}"
                + "}, "
                + "'resourcePatterns' : [ { "
                + "} ] "
                + "}",
            "Cannot construct instance of `io.confluent.security.authorizer.ResourcePattern`"
        },
        {
            400,
            "{ "
                + "'scope' : { "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID' "
                + "}"
                + "}, "
                + "'resourcePatterns' : [ { "
                + "'resourceType' : 'Topic'"
                + "}] "
                + "}",
            "Cannot construct instance of `io.confluent.security.authorizer.ResourcePattern`"
        },
        {
            400,
            "{ "
                + "'scope' : { "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID' "
                + "}"
                + "}, "
                + "'resourcePatterns' : [ { "
                + "'name': 'Topic1'"
                + "}] "
                + "}",
            "Cannot construct instance of `io.confluent.security.authorizer.ResourcePattern`"
        },
        {
            400,
            "{ "
                + "'scope' : { "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID', "
                + "'connect-cluster' : 'replicator' "
                + "}"
                + "}, "
                + "'resourcePatterns' : [ { "
                + "'resourceType' : 'Topic', "
                + "'name' : 'Topic1', "
                + "'patternType' : 'LITERAL' "
                + "}] "
                + "}",
            "Invalid scope resource type binding with cluster type : "
                + "connect-cluster and resource type : Topic" },
        {
            400,
            "{ "
                + "'scope' : { "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID', "
                + "'ksql-cluster' : 'replicator' "
                + "}"
                + "}, "
                + "'resourcePatterns' : [ { "
                + "'resourceType' : 'Topic', "
                + "'name' : 'Topic1', "
                + "'patternType' : 'LITERAL' "
                + "}] "
                + "}",
            "Invalid scope resource type binding with cluster type : ksql-cluster"
                + " and resource type : Topic"
        },
        {
            400,
            "{ "
                + "'scope' : { "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID', "
                + "'schema-registry-cluster' : 'replicator' "
                + "}"
                + "}, "
                + "'resourcePatterns' : [ { "
                + "'resourceType' : 'Topic', "
                + "'name' : 'Topic1', "
                + "'patternType' : 'LITERAL' "
                + "}] "
                + "}",
            "Invalid scope resource type binding with cluster type : schema-registry-cluster"
                + " and resource type : Topic"
        },
        {
            404,
            "{ 'scope' : { "
                + "'clusterName' : 'pants'"
                + "}, "
                + "'resourcePatterns' : [ { "
                + "'resourceType' : 'Topic', "
                + "'name' : 'Topic1', "
                + "'patternType' : 'LITERAL' "
                + "}] "
                + "}",
            "No cluster found for" },
        {
            404,
            "{ 'scope' : { "
                + "'clusterName' : 'pants', "
                + "'clusters': { } "
                + "}, "
                + "'resourcePatterns' : [ { "
                + "'resourceType' : 'Topic', "
                + "'name' : 'Topic1', "
                + "'patternType' : 'LITERAL' "
                + "}] "
                + "}",
            "No cluster found for" },
        {
            400,
            "{ 'scope' : { "
                + "}, "
                + "'resourcePatterns' : [ { "
                + "'resourceType' : 'Topic', "
                + "'name' : 'Topic1', "
                + "'patternType' : 'LITERAL' "
                + "}] "
                + "}",
            "Invalid Scope : Scope is empty. Check format."
        },
        {
            400,
            "{ "
                + "'resourcePatterns' : [ { "
                + "'resourceType' : 'Topic', "
                + "'name' : 'Topic1', "
                + "'patternType' : 'LITERAL' "
                + "}] "
                + "}",
            "Invalid Scope : Empty Scope. Check format."
        },
        {
            400,
            "",
            "Adding a rolebinding for a resource role requires a Request body"
        },
        {
            400,
            "{  "
                + "}",
            "Adding a rolebinding for a resource role requires a Resource Request body"
        },
        {
            400,
            "{ "
                + "'scope' : {"
                + "'clusters': { "
                + "'kafka-cluster' : 'KGUID', "
                + "'connect-cluster' : 'replicator' "
                + "}"
                + "}"
                + "}",
            "Adding a rolebinding for a resource role requires a Resource Request body"
        },
        {
            400,
            "{ "
                + "'scope' : {"
                + "'clusters': { "
                + "'kafka-cluster' : 'KGUID'"
                + "}"
                + "}"
                + "}",
            "Adding a rolebinding for a resource role requires a Resource Request body"
        },
        {
            400,
            "{ "
                + "'scope' : {"
                + "'clusterName' : 'pants'"
                + "}"
                + "}",
            "Adding a rolebinding for a resource role requires a Resource Request body"
        },
        {
            204,
            "{ "
                + "'scope' : { "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID' "
                + "}"
                + "}, "
                + "'resourcePatterns' : [ { "
                + "'resourceType' : 'Topic', "
                + "'name' : 'Topic1', "
                + "'patternType' : 'LITERAL' "
                + "}] "
                + "}",
            ""
        },
        {
            204,
            "{ "
                + "'scope' : { "
                + "'clusters': {"
                + " 'kafka-cluster' : 'KGUID' "
                + "}"
                + "}, "
                + "'resourcePatterns' : [ { "
                + "'resourceType' : 'Topic', "
                + "'name' : 'Topic1'"
                + "}] "
                + "}",
            ""
        },
    };
  }

  /**
   * Success rows add bindings for Topic1 that remain for later rows, since no row deletes them.
   */
  @Test(dataProvider = "badMdsScopesForIncrementallyRoleResourcesForPrincipal")
  public void badMdsScopeTestIncrementallyAddRoleResourcesForPrincipal(
      int expectedStatus, String badMdsScopeJavason, String expectedErrorMessage) {
    // The swap makes each row body valid JSON; the expected messages keep their single quotes.
    final String badMdsScopeJson = badMdsScopeJavason.replace("'", "\"");
    // Posts to the bindings path, where the server wants both a scope and resource patterns for
    // this role.
    Response response =  client.target(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
        .path("/security/1.0/principals/User:bob/roles/DeveloperRead/bindings")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + mdsUserBasicAuthStr)
        .method("POST", Entity.json(badMdsScopeJson));
    // Checks the status first, so a wrong status is reported before any message mismatch.
    Assert.assertEquals(response.getStatus(), expectedStatus, "Expecting client error status code");
    String messageBody = response.readEntity(String.class);
    // For error rows, a substring such as the ResourcePattern construction text is enough to
    // match, so any extra detail the server adds does not fail the check.
    MatcherAssert.assertThat(messageBody, CoreMatchers.containsString(expectedErrorMessage));
  }

}
