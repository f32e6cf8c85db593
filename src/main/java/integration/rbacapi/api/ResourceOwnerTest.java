/*
 * Integration tests for the role-binding REST API of a metadata service, centred on what a
 * principal holding ResourceOwner bindings can see and grant. setUp starts an LDAP server with a
 * fixed user list. It then starts a Kafka and metadata-service pair that authenticates against
 * that server with "kafka" as super user, caches one REST client per user, and builds a chain of
 * grants: the super user makes root_user-admin a UserAdmin on the Kafka and KSQL scopes, and that
 * admin gives root_resource_owner ResourceOwner bindings on fixed patterns. Every test reads this
 * static state, so setUp must finish first and tearDown runs once after all tests. The tests call
 * authorize to check ALLOWED or DENIED results, and they attempt grants that must be accepted with
 * 204 or refused with 403 or 400.
 */
package integration.rbacapi.api;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_NO_CONTENT;
import static java.net.HttpURLConnection.HTTP_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.MdsTestUtil.lookupActualMdsPort;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.kafka.common.resource.PatternType;
import org.awaitility.Awaitility;
import org.junit.Assert;
import org.junit.experimental.categories.Category;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

/**
 * Tests share static clusters and clients and run in the classParallelTests group, and four of the
 * five data providers are marked parallel, so a test may not rely on another test's bindings
 * except where a provider runs its rows in order.
 */
@Category(IntegrationTest.class)
@Test(groups = {"classParallelTests"})
public class ResourceOwnerTest {

  // Principal passed to the cluster config as super user; setUp uses its client to grant the first
  // UserAdmin bindings.
  private static final String BROKER_SUPER_USER = "kafka";

  private static RbacClusters rbacClusters;
  private static int actualMdsPort;
  private static String kafkaClusterId;
  private static LdapServer ldapServer;
  // REST clients keyed by username, filled once in setUp and then only looked up by the tests.
  private static Map<String, RbacRestApi> retrofitClients = new HashMap<>();

  // Each of these names is created in LDAP and gets a cached client; the clone names are grant
  // targets in resourceOwnerCanCloneItself and the child name in resourceOwnerCanNarrowGrants.
  private static final String ROOT_USER_ADMIN = "root_user-admin";
  private static final String ROOT_RESOURCE_OWNER = "root_resource_owner";
  private static final String CHILD_RESOURCE_OWNER = "child_resource_owner";
  private static final String CLONE_DEVELOPER = "clone_developer";
  private static final String CLONE_RESOURCE_OWNER = "clone_resource_owner";
  private static final String CLONE_CLONE_RESOURCE_OWNER = "clone_of_clone_resource_owner";

  private static final ResourceType topicRT = new ResourceType("Topic");
  private static final ResourceType groupRT = new ResourceType("Group");
  private static final ResourceType clusterRT = new ResourceType("Cluster");
  private static final Operation readOp = new Operation("Read");
  private static final Operation describeConfigsOp = new Operation("DescribeConfigs");

  private static Scope kafkaClusterScope;
  private static Scope ksqlClusterScope;

  // Seven probe actions, assigned in setUp because their scope needs the cluster id, which is
  // known only after the clusters start. Indices 0 to 4 fall inside ROOT_KAFKA_PATTERNS; for
  // example "ramen-shoyu" matches prefix "ramen-" and group "SushiConsumer" matches the literal
  // "*". Index 5, "bentobox-salmon", matches no pattern, and index 6, "gyoza-veggie", differs from
  // the literal "gyoza-pork", so tests expect those two to be DENIED.
  private static List<Action> ROOT_KAFKA_ACTIONS;

  // Bindings given to the root resource owner on the Kafka scope: two topic prefixes, one literal
  // topic, every group through the literal wildcard, and the cluster resource. The overly broad
  // and narrower data providers are built relative to these patterns, and the clone test grants
  // this exact list again.
  private static final List<ResourcePattern> ROOT_KAFKA_PATTERNS = Arrays.asList(
      new ResourcePattern("Topic", "ramen-", PatternType.PREFIXED),
      new ResourcePattern("Topic", "sushi-", PatternType.PREFIXED),
      new ResourcePattern("Topic", "gyoza-pork", PatternType.LITERAL),
      new ResourcePattern("Group", "*", PatternType.LITERAL),
      new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)
  );

  // Single KSQL cluster pattern bound to the root resource owner under ksqlClusterScope; the KSQL
  // cluster-role tests probe it with a Contribute action.
  private static List<ResourcePattern> ROOT_KSQL_PATTERNS =
      Collections.singletonList(new ResourcePattern("KsqlCluster","ksql-cluster", PatternType.LITERAL));

  // Steps run in dependency order. Users must exist in LDAP before the clusters authenticate
  // against them, and the cluster id must be known before scopes and actions are built. The
  // service is then polled as the user admin for up to 30 seconds, ignoring ConnectException,
  // until getRoleNames succeeds, so the grant calls that follow don't reach a service that is
  // still starting. A timeout throws and fails the class.
  @BeforeClass
  public static void setUp() throws Exception {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    List<String> users = Arrays.asList(
        BROKER_SUPER_USER,
        ROOT_USER_ADMIN,
        ROOT_RESOURCE_OWNER,
        CHILD_RESOURCE_OWNER,
        CLONE_RESOURCE_OWNER,
        CLONE_DEVELOPER,
        CLONE_CLONE_RESOURCE_OWNER
    );
    // Every name in users becomes an LDAP account, the super user included; principals used later
    // such as Chuck or NoSoupForYou appear only as grant targets and have no client.
    ldapCrud.createUsers(users);

    // start rbac clusters instance (kafka and mds) with super user kafka..
    rbacClusters = new RbacClusters(KafkaConfigTool.justLDAP(actualLdapPort, BROKER_SUPER_USER));
    actualMdsPort = lookupActualMdsPort(rbacClusters);
    kafkaClusterId = rbacClusters.metadataClusterId();
    kafkaClusterScope = Scope.kafkaClusterScope(kafkaClusterId);
    // Nests the KSQL cluster "ksqlId" under the Kafka cluster id; both UserAdmin and ResourceOwner
    // are granted separately on this scope below.
    ksqlClusterScope = ScopeBuilder.withKafka(kafkaClusterId).withKSQL("ksqlId").build();

    ROOT_KAFKA_ACTIONS = Arrays.asList(
        new Action(kafkaClusterScope, topicRT, "ramen-shoyu", readOp),
        new Action(kafkaClusterScope, topicRT, "sushi-nigiri-tuna", readOp),
        new Action(kafkaClusterScope, topicRT, "gyoza-pork", readOp),
        new Action(kafkaClusterScope, groupRT, "SushiConsumer", readOp),
        new Action(kafkaClusterScope, clusterRT, "kafka-cluster", describeConfigsOp),
        new Action(kafkaClusterScope, topicRT, "bentobox-salmon", readOp),
        new Action(kafkaClusterScope, topicRT, "gyoza-veggie", readOp)
    );

    // Initialize and cache retrofit clients for each username
    for (String user : users) {
      // Each client sends the username as both user name and password.
      retrofitClients.put(user,
          RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user, user));
    }
    // Wait for the user admin to start, will throw exception if fails
    Awaitility.given().ignoreException(ConnectException.class).await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> retrofitClients.get(ROOT_USER_ADMIN).getRoleNames().execute().isSuccessful());

    // Setup base permissions
    // kafka is the _super-user_
    RbacRestApi suApiClient = retrofitClients.get(BROKER_SUPER_USER);

    // grant a user-admin
    Response response = suApiClient.addClusterRoleForPrincipal("User:"+ROOT_USER_ADMIN,
        "UserAdmin", kafkaClusterScope).execute();
    // Both UserAdmin grants must succeed before the ResourceOwner grants below, which run under
    // the user admin's client.
    assertTrue(response.isSuccessful());
    response = suApiClient.addClusterRoleForPrincipal("User:"+ROOT_USER_ADMIN,
        "UserAdmin", ksqlClusterScope).execute();
    assertTrue(response.isSuccessful());

    // grant our resourceOwner role bindings that allow us to do almost anything
    int responseCode =
        retrofitClients.get(ROOT_USER_ADMIN)
        .addRoleResourcesForPrincipal("User:"+ROOT_RESOURCE_OWNER, "ResourceOwner",
            new ResourcesRequest(kafkaClusterScope, ROOT_KAFKA_PATTERNS))
        .execute()
        .code();
    // Adding resource bindings answers 204 No Content on success, the same code that
    // resourceOwnerCanNarrowGrants and resourceOwnerCanCloneItself expect.
    assertEquals("Should have setup the ROOT_RESOURCE_OWNER", 204, responseCode);
    responseCode =
        retrofitClients.get(ROOT_USER_ADMIN)
            .addRoleResourcesForPrincipal("User:"+ROOT_RESOURCE_OWNER, "ResourceOwner",
                new ResourcesRequest(ksqlClusterScope, ROOT_KSQL_PATTERNS))
            .execute()
            .code();
    assertEquals("Should have setup the ROOT_RESOURCE_OWNER", 204, responseCode);
  }

  // Stops LDAP, shuts down the clusters and hands the looked-up metadata-service port back to
  // MdsTestUtil.
  @AfterClass
  public static void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Swagger and open api docs are hidden by default.
   */
  @Test
  public void verifySwaggerIsNOTNormallyAvailable() throws Throwable {
    // Plain unauthenticated GET that bypasses the retrofit clients; the Swagger UI path must
    // answer 404, so any other status, such as an auth challenge, fails.
    org.apache.http.client.fluent.Response res = Request.Get(DEFAULT_HTTP_ADVERTISED_HOST + ":" +
        actualMdsPort + "/security/openapi/swagger-ui/index.html").execute();
    HttpResponse httpResponse = res.returnResponse();
    int httpStatus = httpResponse.getStatusLine().getStatusCode();
    assertEquals(404, httpStatus);
  }

  @Test
  public void sanityTest_RetroFitBasicAuth() throws IOException {
    // Builds a fresh client rather than taking the cached one, so basic auth is exercised on its
    // own path; getRoles as the user admin must answer 200.
    RbacRestApi rbacRestApi =
        RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort, ROOT_USER_ADMIN, ROOT_USER_ADMIN);
    Response response =
        rbacRestApi.getRoles().execute();
    Assert.assertNotNull(response);
    Assert.assertEquals(HTTP_OK, response.code());
  }

  @Test
  public void sanityTest_ResourceOwnerAuthorization() throws Throwable {
    // Check the root resourceOwner permissions
    AuthorizeRequest rootResourceOwnerAuthRequest =
        new AuthorizeRequest("User:"+ROOT_RESOURCE_OWNER, ROOT_KAFKA_ACTIONS);
    // The root resource owner queries its own principal against ROOT_KAFKA_ACTIONS; the assertions
    // rely on one result per action in request order, so index i belongs to action i.
    Response<List<AuthorizeResult>> response =
        retrofitClients.get(ROOT_RESOURCE_OWNER).authorize(rootResourceOwnerAuthRequest)
            .execute();
    assertEquals(HTTP_OK, response.code());
    List<AuthorizeResult> results = response.body();
    assertEquals(7, results.size());
    assertEquals(AuthorizeResult.ALLOWED, results.get(0));
    assertEquals(AuthorizeResult.ALLOWED, results.get(1));
    assertEquals(AuthorizeResult.ALLOWED, results.get(2));
    assertEquals(AuthorizeResult.ALLOWED, results.get(3));
    assertEquals(AuthorizeResult.ALLOWED, results.get(4));
    assertEquals(AuthorizeResult.DENIED, results.get(5));
    assertEquals(AuthorizeResult.DENIED, results.get(6));
  }

  // Cluster-scoped role names fed to the four cluster-role tests; rows run in parallel, and each
  // attempt against User:Chuck is expected to be refused.
  @DataProvider(parallel = true)
  public static Object[][] clusterRoles() {
    return new Object[][]{
        { "SystemAdmin" },
        { "UserAdmin" },
        { "ClusterAdmin" },
        { "Operator" },
        { "SecurityAdmin" }
    };
  }

  @Test(dataProvider = "clusterRoles")
  public void resourceOwner_withClusterResource_CannotGrantClusterScopeRole_againstKafka(String clusterRole) throws Throwable {
    // First confirms that the caller really holds the cluster resource (DescribeConfigs on
    // kafka-cluster is ALLOWED), so the 403 below is tied to the role being cluster scoped rather
    // than to a missing resource binding.
    AuthorizeRequest rootResourceOwnerAuthRequest =
        new AuthorizeRequest("User:"+ROOT_RESOURCE_OWNER,
            Collections.singletonList(
              new Action(kafkaClusterScope, new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL),
                  new Operation("DescribeConfigs"))));
    Response<List<AuthorizeResult>> response =
        retrofitClients.get(ROOT_RESOURCE_OWNER).authorize(rootResourceOwnerAuthRequest)
            .execute();
    assertEquals(HTTP_OK, response.code());
    // sanity make sure we see our request as ALLOWED
    assertEquals(AuthorizeResult.ALLOWED, response.body().get(0));

    // Even with that resource binding, granting any cluster-scoped role to another principal must
    // fail with 403 and an error body containing "not permitted".
    Response response1 = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .addClusterRoleForPrincipal("User:Chuck", clusterRole, kafkaClusterScope)
        .execute();
    assertFalse(response1.isSuccessful());
    assertEquals(HTTP_FORBIDDEN, response1.code());
    assertTrue(response1.errorBody().string().contains(
        "not permitted"
    ));
  }

  @Test(dataProvider = "clusterRoles")
  public void resourceOwner_withClusterResource_CannotGrantClusterScopeRole_againstKsql(String clusterRole) throws Throwable {
    // KSQL counterpart: probes Contribute on the ksql-cluster resource that the root owner holds
    // through ROOT_KSQL_PATTERNS.
    AuthorizeRequest rootResourceOwnerAuthRequest =
        new AuthorizeRequest("User:"+ROOT_RESOURCE_OWNER,
            Collections.singletonList(
                new Action(ksqlClusterScope, new ResourcePattern("KsqlCluster", "ksql-cluster", PatternType.LITERAL),
                    new Operation("Contribute"))));
    Response<List<AuthorizeResult>> response =
        retrofitClients.get(ROOT_RESOURCE_OWNER).authorize(rootResourceOwnerAuthRequest)
            .execute();
    assertEquals(HTTP_OK, response.code());
    // sanity make sure we see our request as ALLOWED
    assertEquals(AuthorizeResult.ALLOWED, response.body().get(0));

    Response response1 = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .addClusterRoleForPrincipal("User:Chuck", clusterRole, ksqlClusterScope)
        .execute();
    assertFalse(response1.isSuccessful());
    assertEquals(HTTP_FORBIDDEN, response1.code());
    assertTrue(response1.errorBody().string().contains(
        "not permitted"
    ));
  }

  @Test(dataProvider = "clusterRoles")
  public void resourceOwnerCannotGrantClusterScopeRole_withResources_againstKafka(String clusterRole) throws Throwable {
    // Wrapping a cluster-scoped role in resource patterns is rejected with 400 rather than 403,
    // and the message says resource bindings cannot go to a cluster scoped role.
    Response response = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .addRoleResourcesForPrincipal("User:Chuck", clusterRole,
            new ResourcesRequest(kafkaClusterScope,
                Collections.singletonList(
                    new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)
                )))
        .execute();
    assertFalse(response.isSuccessful());
    assertEquals(HTTP_BAD_REQUEST, response.code());
    String errorBody = response.errorBody().string();
    assertTrue(errorBody.contains(
        "Cannot grant resource role bindings to a cluster scoped role"
    ));
  }

  @Test(dataProvider = "clusterRoles")
  public void resourceOwnerCannotGrantClusterScopeRole_withResources_againstKsql(String clusterRole) throws Throwable {
    // Same 400 and message when the pattern is the KsqlCluster resource under the KSQL scope.
    Response response = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .addRoleResourcesForPrincipal("User:Chuck", clusterRole,
            new ResourcesRequest(ksqlClusterScope,
                Collections.singletonList(
                    new ResourcePattern("KsqlCluster", "ksql-cluster", PatternType.LITERAL)
                )))
        .execute();
    assertFalse(response.isSuccessful());
    assertEquals(HTTP_BAD_REQUEST, response.code());
    String errorBody = response.errorBody().string();
    assertTrue(errorBody.contains(
        "Cannot grant resource role bindings to a cluster scoped role"
    ));
  }

  // Each pattern is broader than, or outside, the root owner's bindings. The literal "*" covers
  // every topic. Prefix "sushi" also covers a name like "sushiX" that "sushi-" does not. Prefix
  // "gyoza-pork" covers "gyoza-pork-x", beyond the literal grant. "gyoza-veggie" was never
  // granted. The first column is only a label.
  @DataProvider(parallel = true)
  public static Object[][] overlyBroadResourcePatterns() {
    return new Object[][] {
        { "Fail to go from prefix grant to *",
            new ResourcePattern("Topic", "*", PatternType.LITERAL)},
        { "Fail to prefix grant higher than allowed",
            new ResourcePattern("Topic", "sushi", PatternType.PREFIXED)},
        { "Fail to turn literal grant into prefix",
            new ResourcePattern("Topic", "gyoza-pork", PatternType.PREFIXED)},
        { "Fail to grant similar literal ",
            new ResourcePattern("Topic", "gyoza-veggie", PatternType.LITERAL)}
    };
  }

  @Test(dataProvider = "overlyBroadResourcePatterns")
  public void resourceOwnerCannotGrantOutsideItsGrants(String testName, ResourcePattern rp) throws Throwable {
    // Granting any of those patterns as ResourceOwner to User:NoSoupForYou must fail with 403.
    Response response = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .addRoleResourcesForPrincipal("User:NoSoupForYou", "ResourceOwner",
            new ResourcesRequest(Scope.kafkaClusterScope(kafkaClusterId),
                Collections.singletonList(rp)))
        .execute();
    assertFalse(response.isSuccessful());
    assertEquals(HTTP_FORBIDDEN, response.code());
  }

  // Each pattern lies inside one granted binding. The literal "ramen-" is a name under prefix
  // "ramen-". Prefix "sushi-nigiri-" and literal "sushi-roll-salmon" both start with "sushi-".
  // Prefix "Sushi" on groups falls within the group wildcard.
  @DataProvider(parallel = true)
  public static Object[][] narrowerResourcePatterns() {
    return new Object[][] {
        { "Narrow from prefix to literal",
            new ResourcePattern("Topic", "ramen-", PatternType.LITERAL)},
        { "Narrow a prefix",
            new ResourcePattern("Topic", "sushi-nigiri-", PatternType.PREFIXED)},
        { "Narrow a prefix to literal ",
            new ResourcePattern("Topic", "sushi-roll-salmon", PatternType.LITERAL)},
        { "Narrow * to prefix",
            new ResourcePattern("Group", "Sushi", PatternType.PREFIXED)}
    };
  }

  @Test(dataProvider = "narrowerResourcePatterns")
  public void resourceOwnerCanNarrowGrants(String testName, ResourcePattern rp) throws Throwable {
    // Root resource owner grants the child resource owner narrower role bindings
    Response response = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .addRoleResourcesForPrincipal("User:"+CHILD_RESOURCE_OWNER, "ResourceOwner",
            new ResourcesRequest(Scope.kafkaClusterScope(kafkaClusterId),
                Collections.singletonList(rp)))
        .execute();
    // Rows run in parallel and all add bindings to the same child principal, so bindings
    // accumulate and each row checks only its own pattern.
    assertTrue(response.isSuccessful());
    assertEquals(HTTP_NO_CONTENT, response.code());

    // Verify that the fine grained permission is working as expected
    AuthorizeRequest rootResourceOwnerAuthRequest =
        new AuthorizeRequest("User:"+CHILD_RESOURCE_OWNER,
            Collections.singletonList(
                // only do exactly the narrower perms
                new Action(kafkaClusterScope, rp.resourceType(), rp.name(), readOp)));
    // The root owner's client asks about the child principal. The action uses the pattern's own
    // name, so for a prefix row such as "sushi-nigiri-" the probed topic is exactly that string
    // and Read on it must be ALLOWED.
    Response<List<AuthorizeResult>> response1 = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .authorize(rootResourceOwnerAuthRequest).execute();
    assertEquals(HTTP_OK, response1.code());
    List<AuthorizeResult> results = response1.body();
    assertEquals(1, results.size());
    assertEquals(AuthorizeResult.ALLOWED, results.get(0));
  }

  // Granter, grantee and role for the clone test. Unlike the other providers this one is not
  // marked parallel, and the third row expects 204 only after the first row has made
  // clone_resource_owner a ResourceOwner, so the rows depend on running in order.
  @DataProvider
  public static Object[][] cloneUsersAndRoles() {
    return new Object[][] {
        {ROOT_RESOURCE_OWNER, CLONE_RESOURCE_OWNER, "ResourceOwner"},
        {ROOT_RESOURCE_OWNER, CLONE_DEVELOPER, "DeveloperRead"},
        {CLONE_RESOURCE_OWNER, CLONE_CLONE_RESOURCE_OWNER, "ResourceOwner"}
    };
  }

  @Test(dataProvider = "cloneUsersAndRoles")
  public void resourceOwnerCanCloneItself(String grantingRO, String cloneUsername, String cloneRole) throws Throwable {
    // The granter hands on the full ROOT_KAFKA_PATTERNS list unchanged, and the test requires 204.
    int responseCode =
        retrofitClients.get(grantingRO)
            .addRoleResourcesForPrincipal("User:" + cloneUsername, cloneRole,
                new ResourcesRequest(Scope.kafkaClusterScope(kafkaClusterId),
                    ROOT_KAFKA_PATTERNS))
            .execute()
            .code();
    assertEquals("Should have setup " + cloneUsername, 204, responseCode);
    // Check the clone's permissions using the clone's own client
    AuthorizeRequest rootResourceOwnerAuthRequest =
        new AuthorizeRequest("User:" + cloneUsername, ROOT_KAFKA_ACTIONS);
    // Unlike the narrowing test, the clone queries its own principal with its own cached client,
    // so every grantee must be in the LDAP user list built in setUp.
    Response<List<AuthorizeResult>> response =
        retrofitClients.get(cloneUsername).authorize(rootResourceOwnerAuthRequest)
            .execute();
    assertEquals(HTTP_OK, response.code());
    List<AuthorizeResult> results = response.body();
    assertEquals(7, results.size());
    assertEquals(AuthorizeResult.ALLOWED, results.get(0));
    assertEquals(AuthorizeResult.ALLOWED, results.get(1));
    assertEquals(AuthorizeResult.ALLOWED, results.get(2));
    assertEquals(AuthorizeResult.ALLOWED, results.get(3));
    // Index 4 is DescribeConfigs on the cluster: a ResourceOwner clone is allowed it, while a
    // DeveloperRead clone gets only the Read actions at indices 0 to 3.
    if ("ResourceOwner".equals(cloneRole)) {
      // DeveloperRead should not be able to describe configs
      assertEquals(AuthorizeResult.ALLOWED, results.get(4));
    } else {
      assertEquals(AuthorizeResult.DENIED, results.get(4));
    }
    // Indices 5 and 6 stay DENIED for every clone, because each clone received the same patterns
    // as the root owner.
    assertEquals(AuthorizeResult.DENIED, results.get(5));
    assertEquals(AuthorizeResult.DENIED, results.get(6));
  }
}
