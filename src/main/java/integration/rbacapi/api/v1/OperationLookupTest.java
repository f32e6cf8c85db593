/*
 * Integration tests for the RBAC REST API's operation-guideline lookup and authorize endpoints,
 * run against an embedded LDAP server and the clusters started by RbacClusters. setUp builds
 * shared static state once: LDAP users, a map of named scopes hanging off either the MDS Kafka
 * cluster id or a separately generated managed Kafka id, and a client for a user granted UserAdmin
 * on every scope. Each test creates its own uniquely named LDAP user and grants it roles through
 * that client. It then calls getGuidelines for Create or AlterAccess and checks the result
 * category (ANY, SOME or NONE) and the returned patterns, often cross-checked with
 * verifyAuthorizeForCreate. After setUp the tests only read the shared map and clients, which lets
 * the group and the parallel data providers run invocations concurrently.
 */
package integration.rbacapi.api.v1;

import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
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

import org.apache.kafka.common.resource.PatternType;
import org.awaitility.Awaitility;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

/**
 * The class-level group applies to every public method, so each test and each data-provider row
 * may run alongside others; per-invocation users keep their role bindings from interfering.
 */
@Test(groups = "classParallelTests")
public class OperationLookupTest {

  /**
   * Passed to KafkaConfigTool.justLDAP when the clusters start, and used to build the client that
   * hands out the initial UserAdmin grants; the name doubles as the password.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * Holds UserAdmin on every scope in scopeMap after setUp, so its client performs all grants in
   * the tests and can query guidelines for other principals.
   */
  private static final String USER_ADMIN = "cross_cluster_user_admin";
  /**
   * Every static field below is written only in setUp and read by tests and tearDown afterwards.
   */
  private static RbacClusters rbacClusters;
  /**
   * The port MDS actually bound, looked up after start-up and released again in tearDown.
   */
  private static int actualMdsPort;
  private static String mdsClusterId;
  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;
  private static MdsScope mdsKafkaClusterScope;
  private static V1RbacRestApi userAdminClient;
  /**
   * Maps the *_KEY names to scopes built in setUp with generated ids; data-provider rows carry
   * keys rather than scopes, and each test resolves them here because the scopes do not exist
   * until setUp runs.
   */
  private static final Map<String, MdsScope> scopeMap = new HashMap<>();
  /**
   * Keys prefixed MDS sit on the MDS Kafka cluster id; keys prefixed MANAGED sit on a different
   * generated Kafka id, giving each positive scope a sibling scope where the same grants must not
   * apply.
   */
  private static String MDS_KAFKA_KEY = "mdsCluster";
  private static String MDS_CONNECT_KEY = "mdsConnectCluster";
  private static String MDS_SR_KEY = "mdsSRCluster";
  private static String MDS_KSQL_KEY = "mdsKsqlCluster";
  private static String MANAGED_KAFKA_KEY = "managedKafkaCluster";
  private static String MANAGED_CONNECT_KEY = "managedConnectCluster";
  /**
   * Operation names sent to getGuidelines; onlyCreateAndAlterAccessOperationsAreValid shows these
   * are the two names the lookup accepts.
   */
  private static String CREATE = "Create";
  private static String ALTER_ACCESS = "AlterAccess";


  /**
   * The order matters: LDAP must run first because its port feeds both the LDAP client and the
   * cluster config, the cluster id is needed to build scopes, and MDS must answer before any grant
   * is made.
   */
  @BeforeClass
  public static void setUp() throws Exception {
    // Starts with no users, so every principal the tests use is created explicitly through
    // ldapCrud.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    // define some users that we can make assertions on.
    List<String> users = Arrays.asList(BROKER_USER, USER_ADMIN);
    // Each user name is also its password in the V1RbacRetrofitFactory.build calls below.
    ldapCrud.createUsers(users);

    rbacClusters = new RbacClusters(KafkaConfigTool.justLDAP(actualLdapPort, BROKER_USER));
    // The MDS port is discovered from the running clusters rather than fixed.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    mdsClusterId = rbacClusters.kafkaClusterId();
    // Stored in the map and also used directly by the tests that only need the MDS Kafka cluster.
    mdsKafkaClusterScope = new MdsScope(Scope.kafkaClusterScope(mdsClusterId));
    scopeMap.put(MDS_KAFKA_KEY, mdsKafkaClusterScope);

    // add some other clusters to our scope.
    scopeMap.put(MDS_CONNECT_KEY, ScopeBuilder.withKafka(mdsClusterId).withConnect("mdsConnect" + TestIndependenceUtil.getUniqueInteger()).build());
    // Each nested cluster gets a fresh numeric suffix from getUniqueInteger.
    scopeMap.put(MDS_SR_KEY, ScopeBuilder.withKafka(mdsClusterId).withSR("mdsSR" + TestIndependenceUtil.getUniqueInteger()).build());
    scopeMap.put(MDS_KSQL_KEY, ScopeBuilder.withKafka(mdsClusterId).withKSQL("mdsKsql" + TestIndependenceUtil.getUniqueInteger()).build());
    // The same managed id is reused for the managed Connect scope, so it nests under the managed
    // Kafka cluster the way the MDS Connect scope nests under the MDS cluster.
    String managedKafkaId = "managedKafka" + TestIndependenceUtil.getUniqueInteger();
    scopeMap.put(MANAGED_KAFKA_KEY, new MdsScope(Scope.kafkaClusterScope(managedKafkaId)));
    scopeMap.put(MANAGED_CONNECT_KEY, ScopeBuilder.withKafka(managedKafkaId).withConnect("managedConnect" + TestIndependenceUtil.getUniqueInteger()).build());

    // set up some role bindings we can to exercise the API
    // super-user to grant role bindings
    final V1RbacRestApi brokerUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, BROKER_USER, BROKER_USER);
    // Polls getRoleNames for up to 30 seconds, ignoring ConnectException while MDS is still coming
    // up; any other exception, or no success within the limit, fails setUp.
    Awaitility.given().ignoreException(ConnectException.class)
        .await().atMost(30, TimeUnit.SECONDS)
        .until(() -> brokerUserClient.getRoleNames().execute().isSuccessful());

    //grant the user-admin the user-admin role across all clusters
    for (MdsScope scope : scopeMap.values()) {
      // Loops over all six scopes; an unexpected status fails setUp at the first scope it occurs
      // on.
      int responseCode = brokerUserClient.addClusterRoleForPrincipal("User:" + USER_ADMIN, "UserAdmin", scope).execute().code();
      Assert.assertEquals(204, responseCode);
    }

    // Built only after the grants succeed, so every test using this client starts with UserAdmin
    // in place.
    userAdminClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, USER_ADMIN, USER_ADMIN);

  }

  /**
   * Stops LDAP, shuts the clusters down, then returns the MDS port obtained in setUp.
   */
  @AfterClass
  public static void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }


  /**
   * Confirms basic-auth access works for the user admin and that the UserAdmin grant from setUp is
   * visible on the MDS Kafka scope.
   */
  @Test
  public void sanityTest_RetroFitBasicAuth() throws IOException {
    Response response = userAdminClient.getRoles().execute();
    Assert.assertNotNull(response);
    Assert.assertEquals(200, response.code());

    Response<List<String>> response1 = userAdminClient.getRoleNamesForPrincipal("User:" + USER_ADMIN, mdsKafkaClusterScope).execute();
    Assert.assertNotNull(response1);
    Assert.assertEquals(200, response1.code());
    Assert.assertTrue(response1.body().contains("UserAdmin"));
  }

  /**
   * Rows are (target scope key, negative scope key, cluster role, resource type); each pair of
   * scopes is tried in both directions for Kafka and for Connect, and rows may run concurrently.
   */
  @DataProvider(parallel = true)
  public static Object[][] clusterRoleTestData() {
    return new Object[][] {
        {MDS_KAFKA_KEY, MANAGED_KAFKA_KEY, "SystemAdmin", "Topic"},
        {MDS_KAFKA_KEY, MANAGED_KAFKA_KEY, "ClusterAdmin", "Topic"},
        {MANAGED_KAFKA_KEY, MDS_KAFKA_KEY, "SystemAdmin", "Topic"},
        {MANAGED_KAFKA_KEY, MDS_KAFKA_KEY, "ClusterAdmin", "Topic"},

        {MDS_CONNECT_KEY, MANAGED_CONNECT_KEY, "SystemAdmin", "Connector"},
        {MDS_CONNECT_KEY, MANAGED_CONNECT_KEY, "ClusterAdmin", "Connector"},
        {MANAGED_CONNECT_KEY, MDS_CONNECT_KEY, "SystemAdmin", "Connector"},
        {MANAGED_CONNECT_KEY, MDS_CONNECT_KEY, "ClusterAdmin", "Connector"}
    };
  }

  /**
   * A cluster role on the target scope must yield ANY with no patterns, even though a
   * ResourceOwner grant on the literal "clicks" is added too, while the sibling scope must yield
   * NONE.
   */
  @Test(dataProvider = "clusterRoleTestData")
  public void clusterRoleTests(String targetScopeKey, String negativeScopeKey, String clusterRole, String resourceType)
      throws IOException {
    MdsScope assignedScope = scopeMap.get(targetScopeKey);

    // A fresh user per invocation keeps bindings from parallel rows apart.
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    assignUserClusterRole(assignedScope, testUser, clusterRole);
    // This literal grant checks that the broad cluster role decides the result: the expected
    // answer stays ANY rather than SOME.
    assignUserResourceRole(assignedScope, testUser, "ResourceOwner", Collections.singletonList(new ResourcePattern(resourceType, "clicks", PatternType.LITERAL)));

    final V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, testUser, testUser);

    // The user admin asking about another principal and the test user asking about itself must get
    // identical answers.
    for (V1RbacRestApi restClient : Arrays.asList(userAdminClient, testUserClient)) {
      // positive test case
      RoleBindingProcessing.OperationGuidelines operationGuidelines = restClient
              .getGuidelines(resourceType, "User:" + testUser, CREATE, assignedScope).execute().body();
      Assert.assertNotNull(operationGuidelines);
      Assert.assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.ANY));
      // ANY is reported with an empty pattern list; patterns are only listed for SOME.
      Assert.assertEquals(0, operationGuidelines.resourcePatterns.size());

      // "PANTS!" matches no granted pattern, so ALLOWED here can only come from the cluster-wide
      // role.
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "PANTS!", AuthorizeResult.ALLOWED);

      // negative test cases
      MdsScope negativeScope = scopeMap.get(negativeScopeKey);
      operationGuidelines = restClient
              .getGuidelines(resourceType, "User:" + testUser, CREATE, negativeScope).execute().body();
      Assert.assertNotNull(operationGuidelines);
      Assert.assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.NONE));
      Assert.assertEquals(0, operationGuidelines.resourcePatterns.size());

      // The same name is denied on the sibling scope, showing grants do not leak across clusters.
      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);
    }

  }

  /**
   * Rows are (target scope key, negative scope key, resource role, resource type), pairing the MDS
   * and managed scopes both ways for Topic and Connector.
   */
  @DataProvider(parallel = true)
  public static Object[][] resourceRoleTestData() {
    return new Object[][] {
        {MDS_KAFKA_KEY, MANAGED_KAFKA_KEY, "DeveloperManage", "Topic"},
        {MDS_KAFKA_KEY, MANAGED_KAFKA_KEY, "ResourceOwner", "Topic"},
        {MANAGED_KAFKA_KEY, MDS_KAFKA_KEY, "DeveloperManage", "Topic"},
        {MANAGED_KAFKA_KEY, MDS_KAFKA_KEY, "ResourceOwner", "Topic"},

        {MDS_CONNECT_KEY, MANAGED_CONNECT_KEY, "DeveloperManage", "Connector"},
        {MDS_CONNECT_KEY, MANAGED_CONNECT_KEY, "ResourceOwner", "Connector"},
        {MANAGED_CONNECT_KEY, MDS_CONNECT_KEY, "DeveloperManage", "Connector"},
        {MANAGED_CONNECT_KEY, MDS_CONNECT_KEY, "ResourceOwner", "Connector"}
    };
  }

  /**
   * A literal "*" pattern counts as every resource of the type, so the result is ANY with no
   * patterns, even though a prefix and a literal are granted with it.
   */
  @Test(dataProvider = "resourceRoleTestData")
  public void wildcardResourceRoleTests(String targetScopeKey, String negativeScopeKey, String resourceRole, String resourceType)
      throws IOException {
    MdsScope assignedScope = scopeMap.get(targetScopeKey);

    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // grant the test role to our user on multiple resource patterns.
    ResourcePattern wildcard = new ResourcePattern(resourceType, "*", PatternType.LITERAL);
    ResourcePattern prefix = new ResourcePattern(resourceType, "sushi", PatternType.PREFIXED);
    ResourcePattern literal = new ResourcePattern(resourceType, "clicks", PatternType.LITERAL);
    // All three patterns go in one grant; the "*" entry alone decides the expected outcome.
    assignUserResourceRole(assignedScope, testUser, resourceRole, Arrays.asList(wildcard, prefix,literal));

    final V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, testUser, testUser);

    for (V1RbacRestApi restClient : Arrays.asList(userAdminClient, testUserClient)) {

      // positive test case
      RoleBindingProcessing.OperationGuidelines operationGuidelines = restClient
              .getGuidelines(resourceType, "User:" + testUser, CREATE, assignedScope).execute().body();
      Assert.assertNotNull(operationGuidelines);
      Assert.assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.ANY));
      Assert.assertEquals(0, operationGuidelines.resourcePatterns.size());

      // "PANTS!" is covered only by the "*" pattern, so ALLOWED confirms it is treated as a
      // wildcard when authorizing.
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "PANTS!", AuthorizeResult.ALLOWED);

      // negative test cases
      MdsScope negativeScope = scopeMap.get(negativeScopeKey);
      operationGuidelines = restClient
          .getGuidelines(resourceType, "User:" + testUser, CREATE, negativeScope).execute().body();
      Assert.assertNotNull(operationGuidelines);
      Assert.assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.NONE));
      Assert.assertEquals(0, operationGuidelines.resourcePatterns.size());

      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);

    }
  }

  /**
   * Without a wildcard, the same resource roles must yield SOME and list the granted patterns;
   * authorize results must follow those patterns name by name.
   */
  @Test(dataProvider = "resourceRoleTestData")
  public void limitedResourceRoleTests(String targetScopeKey, String negativeScopeKey, String resourceRole, String resourceType)
      throws IOException {
    MdsScope assignedScope = scopeMap.get(targetScopeKey);

    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // grant the test role to our user on multiple resource patterns.
    ResourcePattern literal = new ResourcePattern(resourceType, "salmon", PatternType.LITERAL);
    ResourcePattern prefixed = new ResourcePattern(resourceType, "sushi", PatternType.PREFIXED);
    assignUserResourceRole(assignedScope, testUser, resourceRole, Arrays.asList(literal, prefixed));

    final V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, testUser, testUser);

    for (V1RbacRestApi restClient : Arrays.asList(userAdminClient, testUserClient)) {

      // positive test case
      RoleBindingProcessing.OperationGuidelines operationGuidelines = restClient
              .getGuidelines(resourceType, "User:" + testUser, CREATE, assignedScope).execute().body();
      Assert.assertNotNull(operationGuidelines);
      Assert.assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
      // Only inclusion of the two patterns is checked, not the list size.
      Assert.assertTrue(operationGuidelines.resourcePatterns.contains(literal));
      Assert.assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));

      // "salmon" matches the literal; "sushi" and "sushi-2020" both start with the prefix "sushi";
      // "PANTS!" matches neither, so it alone is denied.
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "salmon", AuthorizeResult.ALLOWED);
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "sushi", AuthorizeResult.ALLOWED);
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "sushi-2020", AuthorizeResult.ALLOWED);
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);

      // negative test cases
      MdsScope negativeScope = scopeMap.get(negativeScopeKey);
      operationGuidelines = restClient
          .getGuidelines(resourceType, "User:" + testUser, CREATE, negativeScope).execute().body();
      Assert.assertNotNull(operationGuidelines);
      Assert.assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.NONE));
      Assert.assertEquals(0, operationGuidelines.resourcePatterns.size());

      // On the sibling scope every name is denied, including those the patterns would match.
      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "salmon", AuthorizeResult.DENIED);
      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "sushi", AuthorizeResult.DENIED);
      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "sushi-2020", AuthorizeResult.DENIED);
      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);

    }
  }

  /**
   * Granting a cluster role to an LDAP group must raise a member's result from SOME to ANY once
   * the user joins the group.
   */
  @Test
  public void groupInheritance() throws IOException {
    MdsScope assignedScope = mdsKafkaClusterScope;

    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // grant the test role to our user on multiple resource patterns.
    ResourcePattern literal = new ResourcePattern("Topic", "salmon", PatternType.LITERAL);
    ResourcePattern prefixed = new ResourcePattern("Topic", "sushi", PatternType.PREFIXED);
    // This gives the starting state of SOME, so the later change to ANY can only come from the
    // group.
    assignUserResourceRole(assignedScope, testUser, "ResourceOwner", Arrays.asList(literal, prefixed));

    // positive test case - precondition to test if we can view the guidelines before we grant access
    RoleBindingProcessing.OperationGuidelines operationGuidelines = userAdminClient
        .getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope).execute().body();
    Assert.assertNotNull(operationGuidelines);
    Assert.assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    Assert.assertTrue(operationGuidelines.resourcePatterns.contains(literal));
    Assert.assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));

    // define a new group
    String testAdminsGroup = "testAdmins-" + TestIndependenceUtil.getUniqueInteger();
    // The group is created and bound to ClusterAdmin before the user is added, so membership is
    // the last change made.
    ldapCrud.createGroup(testAdminsGroup);

    // grant the newly defined group admin access to test-cluster-scope
    int responseCode = userAdminClient.addClusterRoleForPrincipal("Group:" + testAdminsGroup, "ClusterAdmin", assignedScope).execute().code();
    Assert.assertEquals(204, responseCode);

    // grant the test-user access to be in the newly defined group
    ldapCrud.addUserToGroup(testUser, testAdminsGroup);

    // test the new access
    Awaitility.await().atMost(30, TimeUnit.SECONDS).untilAsserted(() ->
        Assert.assertEquals(
            "Adding a user to a group to grant new access timeout",
            RoleBindingProcessing.OperationsResult.ANY,
            userAdminClient.getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope)
                .execute()
                .body().operationsResult
        ));
  }

  /**
   * Patterns from separate role grants for one user are merged into one list, and a pattern
   * granted again under another role is not listed twice.
   */
  @Test
  public void resourceRoleGrantsMergeAndDedup() throws IOException {
    MdsScope assignedScope = mdsKafkaClusterScope;

    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // grant the test role to our user on a single resource pattern.
    ResourcePattern literal = new ResourcePattern("Topic", "salmon", PatternType.LITERAL);
    ResourcePattern prefixed = new ResourcePattern("Topic", "sushi", PatternType.PREFIXED);
    assignUserResourceRole(assignedScope, testUser, "ResourceOwner", Collections.singletonList(literal));

    RoleBindingProcessing.OperationGuidelines operationGuidelines = userAdminClient
        .getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope).execute().body();
    Assert.assertNotNull(operationGuidelines);
    Assert.assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    // One ResourceOwner literal gives exactly one pattern.
    Assert.assertThat(operationGuidelines.resourcePatterns.size(), is(1));
    Assert.assertTrue(operationGuidelines.resourcePatterns.contains(literal));

    // assign a second role with different grants
    assignUserResourceRole(assignedScope, testUser, "DeveloperManage", Collections.singletonList(prefixed));
    operationGuidelines = userAdminClient
        .getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope).execute().body();
    Assert.assertNotNull(operationGuidelines);
    Assert.assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    // After DeveloperManage adds the prefix, both roles' patterns appear: the count goes from one
    // to two.
    Assert.assertThat(operationGuidelines.resourcePatterns.size(), is(2));
    Assert.assertTrue(operationGuidelines.resourcePatterns.contains(literal));
    Assert.assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));

    // assign the second role again with a grant from the first role
    assignUserResourceRole(assignedScope, testUser, "DeveloperManage", Collections.singletonList(literal));
    operationGuidelines = userAdminClient
        .getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope).execute().body();
    Assert.assertNotNull(operationGuidelines);
    Assert.assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    Assert.assertThat(operationGuidelines.resourcePatterns.size(), is(2));
    Assert.assertTrue(operationGuidelines.resourcePatterns.contains(literal));
    Assert.assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));
  }

  /**
   * Patterns already covered by a broader prefix grant are dropped from the result.
   */
  @Test
  public void resourceSquashLogic() throws IOException {
    MdsScope assignedScope = mdsKafkaClusterScope;

    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // grant the test role to our user
    ResourcePattern prefixed = new ResourcePattern("Topic", "sushi", PatternType.PREFIXED);
    ResourcePattern prefixShadow1 = new ResourcePattern("Topic", "sushi-roll", PatternType.PREFIXED);
    ResourcePattern literalShadow1 = new ResourcePattern("Topic", "sushi", PatternType.LITERAL);
    ResourcePattern literalShadow2 = new ResourcePattern("Topic", "sushi-2020", PatternType.LITERAL);
    ResourcePattern literal1 = new ResourcePattern("Topic", "ramen", PatternType.LITERAL);
    ResourcePattern literal2 = new ResourcePattern("Topic", "suuushi", PatternType.LITERAL);
    ResourcePattern literal3 = new ResourcePattern("Topic", "tuna", PatternType.LITERAL);
    // Seven patterns are granted: the prefix "sushi" covers the prefix "sushi-roll" and the
    // literals "sushi" and "sushi-2020", so those three drop out. "suuushi" does not start with
    // "sushi", so it stays with "ramen" and "tuna", which leaves four.
    assignUserResourceRole(assignedScope, testUser, "ResourceOwner",
        Arrays.asList(prefixed, prefixShadow1, literalShadow1, literalShadow2, literal1, literal2, literal3));

    // patterns shadowed by the "sushi" prefix are squashed away
    RoleBindingProcessing.OperationGuidelines operationGuidelines = userAdminClient
        .getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope).execute().body();
    Assert.assertNotNull(operationGuidelines);
    Assert.assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    Assert.assertThat(operationGuidelines.resourcePatterns.size(), is(4));
    Assert.assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));
    Assert.assertTrue(operationGuidelines.resourcePatterns.contains(literal1));
    Assert.assertTrue(operationGuidelines.resourcePatterns.contains(literal2));
    Assert.assertTrue(operationGuidelines.resourcePatterns.contains(literal3));
  }

  /**
   * Rows are (scope key, cluster role, resource type) for cluster roles that must not confer
   * Create, checked on both Kafka and Connect scopes.
   */
  @DataProvider(parallel = true)
  public static Object[][] weakClusterScopedRoles() {
    return new Object[][] {
        {MDS_KAFKA_KEY, "UserAdmin", "Topic"},
        {MDS_KAFKA_KEY, "Operator", "Topic"},
        {MDS_KAFKA_KEY, "SecurityAdmin", "Topic"},
        {MDS_CONNECT_KEY, "UserAdmin", "Connector"},
        {MDS_CONNECT_KEY, "Operator", "Connector"},
        {MDS_CONNECT_KEY, "SecurityAdmin", "Connector"}
    };
  }

  /**
   * Holding one of these cluster roles must give NONE with no patterns and a denied Create
   * authorization; no negative scope is needed.
   */
  @Test(dataProvider = "weakClusterScopedRoles")
  public void weakClusterRoleTests(String targetScopeKey, String clusterRole, String resourceType) throws IOException {
    MdsScope targetScope = scopeMap.get(targetScopeKey);

    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();

    ldapCrud.createUser(testUser);
    assignUserClusterRole(targetScope, testUser, clusterRole);

    final V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, testUser, testUser);

    // these roles must not grant create access
    for (V1RbacRestApi restClient : Arrays.asList(userAdminClient, testUserClient)) {
      RoleBindingProcessing.OperationGuidelines operationGuidelines = restClient
              .getGuidelines(resourceType, "User:" + testUser, CREATE, targetScope).execute().body();
      Assert.assertNotNull(operationGuidelines);
      Assert.assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.NONE));
      Assert.assertEquals(0, operationGuidelines.resourcePatterns.size());

      verifyAuthorizeForCreate(restClient, targetScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);
    }
  }

  /**
   * Rows are (scope key, resource role, granted resource type, looked-up resource type); the last
   * two rows grant on Group but look up Topic, so even strong roles must not carry over to a
   * different resource type.
   */
  @DataProvider(parallel = true)
  public static Object[][] weakResourceScopedRoles() {
    return new Object[][] {
        {MDS_KAFKA_KEY, "DeveloperRead", "Topic", "Topic"},
        {MDS_KAFKA_KEY, "DeveloperWrite", "Topic", "Topic"},
        {MDS_CONNECT_KEY, "DeveloperRead", "Connector", "Connector"},
        {MDS_CONNECT_KEY, "DeveloperWrite", "Connector", "Connector"},
        {MDS_KAFKA_KEY, "DeveloperManage", "Group", "Topic"},
        {MDS_KAFKA_KEY, "ResourceOwner", "Group", "Topic"}
    };
  }

  /**
   * Grants on "salmon" and the prefix "sushi" must give no Create guidelines for the looked-up
   * type.
   */
  @Test(dataProvider = "weakResourceScopedRoles")
  public void weakResourceRoleTests(String targetScopeKey, String resourceRole, String grantRT, String lookupRT) throws IOException {
    MdsScope targetScope = scopeMap.get(targetScopeKey);

    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // grant the test role to our user on multiple resource patterns.
    ResourcePattern literal = new ResourcePattern(grantRT, "salmon", PatternType.LITERAL);
    ResourcePattern prefixed = new ResourcePattern(grantRT, "sushi", PatternType.PREFIXED);

    assignUserResourceRole(targetScope, testUser, resourceRole, Arrays.asList(literal, prefixed));

    final V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, testUser, testUser);

    RoleBindingProcessing.OperationGuidelines operationGuidelines;

    // these grants must not give create access on the looked-up resource type
    for (V1RbacRestApi restClient : Arrays.asList(userAdminClient, testUserClient)) {
      operationGuidelines = restClient
          .getGuidelines(lookupRT, "User:" + testUser, CREATE, targetScope).execute().body();
      Assert.assertNotNull(operationGuidelines);
      Assert.assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.NONE));
      Assert.assertEquals(0, operationGuidelines.resourcePatterns.size());

      // Create on "salmon" is denied even when the grant names "salmon" on the same type, as with
      // DeveloperRead and DeveloperWrite.
      verifyAuthorizeForCreate(restClient, targetScope, testUser, lookupRT, "salmon", AuthorizeResult.DENIED);
    }
  }

  /**
   * Each lookup covers a single resource type within a single scope: Connect grants are queried on
   * the Connect scope, Cluster and Topic grants on the Kafka scope.
   */
  @Test
  public void resourcesWithCreateOperation() throws IOException  {
    MdsScope kafkaScope = mdsKafkaClusterScope;
    MdsScope connectScope = scopeMap.get(MDS_CONNECT_KEY);

    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    assignUserResourceRole(kafkaScope, testUser, "DeveloperManage",
        Arrays.asList(
                new ResourcePattern("Topic", "t1", PatternType.LITERAL)
        ));
    assignUserResourceRole(connectScope, testUser, "DeveloperManage",
            Arrays.asList(
                    new ResourcePattern("Connector", "c1", PatternType.LITERAL)
            ));
    // ResourceOwner on the cluster resource is the grant expected to give Create on
    // "kafka-cluster"; the DeveloperRead grant on the same pattern is added alongside it.
    assignUserResourceRole(kafkaScope, testUser, "ResourceOwner",
            Arrays.asList(
                    new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)
            ));

    // These read grants are mixed in with the others; the checks below use containsAll, so they
    // confirm the expected patterns are present without ruling out extra ones.
    assignUserResourceRole(kafkaScope, testUser, "DeveloperRead",
            Arrays.asList(
                    new ResourcePattern("Topic", "r1", PatternType.LITERAL),
                    new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)
            ));
    assignUserResourceRole(connectScope, testUser, "DeveloperRead",
            Arrays.asList(
                    new ResourcePattern("Connector", "r2", PatternType.LITERAL)
            ));

    final V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort, testUser, testUser);
    // The test user queries its own guidelines; each expected set holds the one pattern granted by
    // DeveloperManage or ResourceOwner.
    RoleBindingProcessing.OperationGuidelines connectorGuidelines = testUserClient.getGuidelines("Connector", "User:" + testUser, CREATE, connectScope).execute().body();
    assertThat(connectorGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    assertTrue(connectorGuidelines.resourcePatterns.containsAll(ImmutableSet.of(
            new ResourcePattern("Connector", "c1", PatternType.LITERAL)
    )));

    RoleBindingProcessing.OperationGuidelines clusterGuidelines = testUserClient.getGuidelines("Cluster", "User:" + testUser, CREATE, kafkaScope).execute().body();
    assertThat(clusterGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    assertTrue(clusterGuidelines.resourcePatterns.containsAll(ImmutableSet.of(
            new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)
    )));

    RoleBindingProcessing.OperationGuidelines topicGuidelines = testUserClient.getGuidelines("Topic", "User:" + testUser, CREATE, kafkaScope).execute().body();
    assertThat(topicGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    assertTrue(topicGuidelines.resourcePatterns.containsAll(ImmutableSet.of(
            new ResourcePattern("Topic", "t1", PatternType.LITERAL)
    )));
  }

  /**
   * Rows are (scope key, resource type, resource name); a non-null name is granted as a single
   * literal, while null selects the generic set of literal and prefixed patterns.
   */
  @DataProvider(parallel = true)
  public static Object[][] dataForResourcesWithAlterAccessOperation() {
    return new Object[][] {
      {MDS_KAFKA_KEY, "Topic", null},
      {MDS_KAFKA_KEY, "Group", null},
      {MDS_KAFKA_KEY, "TransactionalId", null},
      {MDS_KAFKA_KEY, "Cluster", "kafka-cluster"},
      {MDS_SR_KEY, "Subject", null},
      {MDS_CONNECT_KEY, "Connector", null},
      {MDS_KSQL_KEY, "KsqlCluster", "ksql-cluster"}
    };
  }

  /**
   * Only ResourceOwner grants should count toward AlterAccess, and overlapping prefixes are
   * squashed.
   */
  @Test(dataProvider = "dataForResourcesWithAlterAccessOperation")
  public void resourcesWithAlterAccessOperation(String scopeKey, String testResourceType, String testResourceName) throws IOException {
    MdsScope targetScope = scopeMap.get(scopeKey);

    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // These stay null in the named branch and are read only in the unnamed branch of the final
    // check.
    ResourcePattern t1 = null;
    ResourcePattern t2 = null;
    ResourcePattern pre = null;

    if (testResourceName != null) {
      assignUserResourceRole(targetScope, testUser, "ResourceOwner",
        Arrays.asList(
          new  ResourcePattern(testResourceType, testResourceName, PatternType.LITERAL)
        ));
    } else {
      // "prefix" starts with "pre", so the prefixed "prefix" pattern is covered by "pre" and
      // should not appear in the result.
      t1 = new ResourcePattern(testResourceType, "t1", PatternType.LITERAL);
      t2 = new ResourcePattern(testResourceType, "t2", PatternType.LITERAL);
      pre = new ResourcePattern(testResourceType, "pre", PatternType.PREFIXED);
      assignUserResourceRole(targetScope, testUser, "ResourceOwner",
        Arrays.asList(
          t1,
          t2,
          pre,
          new ResourcePattern(testResourceType, "prefix", PatternType.PREFIXED)
      ));
    }

    /*
      Define resource-role grant which only grants access to certain aspects of the resource. Skipped for
      KsqlCluster, which doesn't lend itself to this test.
    */
    if (!"KsqlCluster".equals(testResourceType)) {
      if (testResourceName != null) {
        assignUserResourceRole(targetScope, testUser, "DeveloperRead",
        Arrays.asList(
          new  ResourcePattern(testResourceType, testResourceName, PatternType.LITERAL)
        ));
      } else {
        // These DeveloperRead patterns must not show up; the exact size of three below depends on
        // that.
        assignUserResourceRole(targetScope, testUser, "DeveloperRead",
          Arrays.asList(
            new ResourcePattern(testResourceType, "r1", PatternType.LITERAL),
            new ResourcePattern(testResourceType, "r2", PatternType.LITERAL),
            new ResourcePattern(testResourceType, "st", PatternType.PREFIXED)
          ));
      }
    }

    final V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, testUser, testUser);

    // The test user looks up its own AlterAccess guidelines on the scope where it was granted.
    RoleBindingProcessing.OperationGuidelines operationGuidelines = testUserClient
          .getGuidelines(testResourceType, "User:" + testUser, ALTER_ACCESS, targetScope).execute().body();
    Assert.assertNotNull(operationGuidelines);
    Assert.assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));

    if (testResourceName != null) {
      // Exactly one pattern, even though ResourceOwner and, except for KsqlCluster, DeveloperRead
      // both name the same literal.
      Assert.assertThat(operationGuidelines.resourcePatterns.size(), is(1));
    } else {
      // Three patterns, t1, t2 and "pre": "prefix" is squashed under "pre", and r1, r2 and "st"
      // from DeveloperRead are absent.
      Assert.assertThat(operationGuidelines.resourcePatterns.size(), is(3));
      assertTrue(operationGuidelines.resourcePatterns.containsAll(ImmutableSet.of(t1, t2, pre)));
    }
  }

  /**
   * Asking for the resource type "All" is rejected; the test pins the status to 500.
   */
  @Test
  public void onlyResourceTypeAllIsNotValid() throws IOException {
    MdsScope assignedScope = mdsKafkaClusterScope;

    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    assignUserClusterRole(assignedScope, testUser, "ClusterAdmin");

    Response<RoleBindingProcessing.OperationGuidelines> response = userAdminClient
            .getGuidelines("All", "User:" + testUser, CREATE, assignedScope).execute();
    Assert.assertEquals(500, response.code());
  }

  /**
   * The lookup accepts only the Create and AlterAccess operation names; Read, Write, Describe,
   * Alter and Delete must each return 404.
   */
  @Test
  public void onlyCreateAndAlterAccessOperationsAreValid() throws IOException {
    MdsScope assignedScope = mdsKafkaClusterScope;
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    assignUserClusterRole(assignedScope, testUser, "ClusterAdmin");

    for (String operation : new String[]{CREATE, ALTER_ACCESS}) {
      Response<RoleBindingProcessing.OperationGuidelines> response = userAdminClient
              .getGuidelines("Topic", "User:" + testUser, operation, assignedScope).execute();
      Assert.assertEquals(200, response.code());
    }

    for (String operation : new String[]{"Read", "Write", "Describe", "Alter", "Delete"}) {
      Response<RoleBindingProcessing.OperationGuidelines> response = userAdminClient
              .getGuidelines("Topic", "User:" + testUser, operation, assignedScope).execute();
      Assert.assertEquals(404, response.code());
    }
  }

  /**
   * Asserting 204 here makes a failed grant stop the calling test at the grant rather than surface
   * later as a wrong lookup result.
   */
  private static void assignUserClusterRole(MdsScope targetScope, String testUser, String clusterRole) throws IOException {
    int responseCode = userAdminClient.addClusterRoleForPrincipal("User:" + testUser, clusterRole, targetScope).execute().code();
    Assert.assertEquals(204, responseCode);
  }

  /**
   * Sends one scope and its patterns as a ResourcesRequest; repeated calls for the same user add
   * bindings, as resourceRoleGrantsMergeAndDedup relies on.
   */
  private static void assignUserResourceRole(MdsScope assignedScope, String testUser, String resourceRole,
                                             List<ResourcePattern> resourcePatterns) throws IOException {
    int responseCode = userAdminClient
        .addRoleResourcesForPrincipal("User:" + testUser, resourceRole, new ResourcesRequest(assignedScope, resourcePatterns)).execute().code();
    Assert.assertEquals(204, responseCode);
  }

  /**
   * Builds a single Create action on the named resource in the given scope for the test user's
   * principal, then requires status 200, exactly one result, and that it equals the expected
   * result; the user admin's client asks on the test user's behalf.
   */
  private static void verifyAuthorizeForCreate(V1RbacRestApi restClient,
                                                MdsScope scope, String testUser, String resourceType,
                                                String resourceName, AuthorizeResult expectedResult)
      throws IOException {
    AuthorizeRequest authorizeRequest = new AuthorizeRequest("User:" + testUser,
        Collections.singletonList(
            new Action(scope.scope(), new ResourceType(resourceType), resourceName, new Operation("Create"))
        ));
    Response<List<AuthorizeResult>> response = restClient.authorize(authorizeRequest).execute();
    Assert.assertEquals(200, response.code());

    List<AuthorizeResult> results = response.body();
    Assert.assertEquals(1, results.size());
    Assert.assertEquals(expectedResult, results.get(0));
  }

}
