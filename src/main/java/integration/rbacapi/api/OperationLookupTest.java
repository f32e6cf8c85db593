/*
 * Integration tests for the RBAC metadata service's operation-guidelines lookup, checked against
 * its authorize endpoint. setUp starts an LDAP server and RBAC clusters, waits for the service,
 * and grants a user-admin principal UserAdmin on every scope in scopeMap; all of that shared
 * static state must exist before any test runs. Each test creates a fresh LDAP user with a unique
 * name, grants it cluster or resource roles through the user-admin client, and then calls
 * getGuidelines. It asserts the operationsResult (ANY, SOME or NONE) and the returned resource
 * patterns, and usually cross-checks a Create authorization for a chosen resource name.
 */
package integration.rbacapi.api;

import static io.confluent.testing.TestIndependenceUtil.getUniqueInteger;
import static org.apache.kafka.common.resource.PatternType.LITERAL;
import static org.apache.kafka.common.resource.PatternType.PREFIXED;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.MdsTestUtil.releasePort;

import com.google.common.collect.ImmutableSet;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.rbacapi.services.RoleBindingProcessing.OperationGuidelines;
import io.confluent.rbacapi.services.RoleBindingProcessing.OperationsResult;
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

import org.awaitility.Awaitility;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

/**
 * The data providers are marked parallel, so rows can run concurrently against the shared
 * clusters. Each test therefore works only with its own uniquely named user and never changes
 * bindings other tests rely on.
 */
@Test(groups = "classParallelTests")
public class OperationLookupTest {

  /**
   * This LDAP user is also passed into the cluster configuration. setUp uses it to make the first
   * UserAdmin grants, before any other principal holds a role.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * Holds UserAdmin on every scope in scopeMap once setUp finishes, and is the principal behind
   * every grant that the helper methods make.
   */
  private static final String USER_ADMIN = "cross_cluster_user_admin";

  /**
   * Started in setUp and shut down in tearDown; it supplies the cluster id and the service port.
   */
  private static RbacClusters rbacClusters;
  /**
   * The port the service actually bound to, looked up from rbacClusters and released again in
   * tearDown.
   */
  private static int actualMdsPort;
  /**
   * Id of the running Kafka cluster, which serves as the root of all the MDS_* scopes.
   */
  private static String mdsClusterId;

  /**
   * Backs both the LDAP user and group lookups that the clusters authenticate against.
   */
  private static LdapServer ldapServer;
  /**
   * Creates users and groups on ldapServer; tests call it before granting roles to a new
   * principal.
   */
  private static LdapCrud ldapCrud;

  /**
   * Cluster-level scope of the running Kafka cluster, also stored in scopeMap under MDS_KAFKA_KEY.
   */
  private static Scope mdsKafkaClusterScope;
  /**
   * Client authenticated as USER_ADMIN, built last in setUp after that user has UserAdmin on every
   * scope.
   */
  private static RbacRestApi userAdminClient;

  /**
   * There are clusters created with different scope and are tested with each scope.
   * These are used to filter the tests based on the Scope
   * Note: add all the clusters to this map only after the cluster is created
   */
  private static final Map<String, Scope> scopeMap = new HashMap<>();

  /**
   * Data-provider rows name scopes by these keys, and each test resolves them through scopeMap at
   * run time. MDS_* scopes sit under the running cluster's id, while MANAGED_* scopes sit under an
   * id generated in setUp.
   */
  private static String MDS_KAFKA_KEY = "mdsCluster";
  private static String MDS_CONNECT_KEY = "mdsConnectCluster";
  private static String MDS_SR_KEY = "mdsSRCluster";
  private static String MDS_KSQL_KEY = "mdsKsqlCluster";
  private static String MANAGED_KAFKA_KEY = "managedKafkaCluster";
  private static String MANAGED_CONNECT_KEY = "managedConnectCluster";

  /**
   * Operation names sent to getGuidelines. onlyCreateAndAlterAccessOperationsAreValid shows that
   * only these two are answered with 200.
   */
  private static String CREATE = "Create";
  private static String ALTER_ACCESS = "AlterAccess";

  /**
   * Steps must run in this order: LDAP users first, then the clusters that authenticate against
   * LDAP, then a wait until the service answers, then the UserAdmin grants, and finally the admin
   * client.
   */
  @BeforeClass
  public static void setUp() throws Exception {
    // Starts with no users, so the loop below must create every principal the clusters and tests
    // log in as.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    // Both users must exist in LDAP before the clusters start, because the broker and the REST
    // clients authenticate against this directory.
    List<String> users = Arrays.asList(BROKER_USER, USER_ADMIN);
    ldapCrud.createUsers(users);

    // The cluster configuration points at the LDAP port just started and names BROKER_USER as the
    // broker principal.
    rbacClusters = new RbacClusters(
            KafkaConfigTool.justLDAP(actualLdapPort, BROKER_USER));
    // The service port is only known after the clusters start, so it is read back from
    // rbacClusters rather than fixed.
    actualMdsPort =
            MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // This id anchors mdsKafkaClusterScope and the nested Connect, Schema Registry and KSQL scopes
    // below.
    mdsClusterId = rbacClusters.kafkaClusterId();
    mdsKafkaClusterScope = Scope.kafkaClusterScope(mdsClusterId);

    // Each nested scope pairs the real Kafka id with a unique sub-cluster name, for example
    // "mdsConnect" followed by a number from getUniqueInteger. This keeps repeated runs from
    // colliding.
    scopeMap.put(MDS_KAFKA_KEY, mdsKafkaClusterScope);
    scopeMap.put(MDS_CONNECT_KEY, ScopeBuilder
            .withKafka(mdsClusterId).withConnect("mdsConnect" + getUniqueInteger()).build());
    scopeMap.put(MDS_SR_KEY, ScopeBuilder
            .withKafka(mdsClusterId).withSR("mdsSR" + getUniqueInteger()).build());
    scopeMap.put(MDS_KSQL_KEY, ScopeBuilder
            .withKafka(mdsClusterId).withKSQL("mdsKsql" + getUniqueInteger()).build());

    // This Kafka id is generated here rather than read from rbacClusters. Role bindings are stored
    // against it like any other scope, which lets tests compare two unrelated clusters.
    String managedKafkaId = "managedKafka" + getUniqueInteger();
    scopeMap.put(MANAGED_KAFKA_KEY, Scope.kafkaClusterScope(managedKafkaId));
    scopeMap.put(MANAGED_CONNECT_KEY,
            ScopeBuilder
                    .withKafka(managedKafkaId)
                    .withConnect("managedConnect" + TestIndependenceUtil.getUniqueInteger())
                    .build());

    // Client logged in as BROKER_USER, used only in setUp to wait for readiness and to make the
    // initial grants.
    RbacRestApi brokerUserClient = RbacRetrofitFactory.build(
            DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            BROKER_USER, BROKER_USER);

    // Until the service is listening, calls fail with ConnectException, which is ignored. The wait
    // ends once getRoleNames returns a success status, or fails after 30 seconds.
    Awaitility.given().ignoreException(ConnectException.class)
            .await().atMost(30, TimeUnit.SECONDS)
            .until(() -> brokerUserClient.getRoleNames().execute().isSuccessful());

    // Grant UserAdmin to the user admin on every scope
    for (Scope scope : scopeMap.values()) {
      // Grants UserAdmin on every scope already in scopeMap and requires 204 for each. A scope
      // added to the map after this loop would leave userAdminClient unable to grant roles there.
      int responseCode = brokerUserClient.addClusterRoleForPrincipal(
              "User:" + USER_ADMIN,
              "UserAdmin",
              scope).execute().code();
      assertEquals(204L, responseCode);
    }

    // Built only after the grants, so its first requests already carry the UserAdmin rights.
    userAdminClient = RbacRetrofitFactory.build(
            DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            USER_ADMIN, USER_ADMIN);
  }

  /**
   * Stops LDAP, shuts down the clusters and releases the port found in setUp.
   */
  @AfterClass
  public static void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    releasePort(actualMdsPort);
  }

  /**
   * Confirms basic-auth login as USER_ADMIN works and that the UserAdmin grant from setUp is
   * visible for the Kafka cluster scope.
   */
  @Test
  public void sanityTest_RetroFitBasicAuth() throws IOException {
    Response response = userAdminClient.getRoles().execute();
    assertNotNull(response);
    assertEquals(200L, response.code());

    Response<List<String>> response1 = userAdminClient.getRoleNamesForPrincipal(
            "User:" + USER_ADMIN,
            mdsKafkaClusterScope).execute();
    assertNotNull(response1);
    assertEquals(200L, response1.code());
    assertTrue(response1.body().contains("UserAdmin"));
  }

  /**
   * Each row is target scope key, negative scope key, cluster role and resource type. Row pairs
   * swap target and negative so that both directions are checked, for example MDS to MANAGED and
   * MANAGED to MDS.
   */
  @DataProvider(parallel = true)
  public static Object[][] clusterRoleTestData() {
    return new Object[][] {
            // user will get positive guidelines for 'targetScopeKey' and negative result for 'negativeScopeKey'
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
  
  // Test users with strong roles

  /**
   * - User is granted a role scoped to cluster, and ResourceOwner on a literal resource.
   * - The cluster role grants access to all resources, so resources specified are ignored, operation wise ANY
   * - User is not granted access to the other cluster via some cluster scoped role, thus result is negative.
   */
  @Test(dataProvider = "clusterRoleTestData")
  public void clusterRoleTests(String targetScopeKey, String negativeScopeKey, String clusterRole, String resourceType) throws IOException {

    // Resolved from scopeMap, so the row's key must be one that setUp filled in.
    Scope assignedScope = scopeMap.get(targetScopeKey);

    // getUniqueInteger keeps parallel rows from sharing a user and seeing each other's bindings.
    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);
    assignUserClusterRole(assignedScope, testUser, clusterRole);
    // The extra ResourceOwner grant on the literal name "clicks" checks that a cluster role
    // overrides resource grants: the guidelines below must list no patterns at all.
    assignUserResourceRole(assignedScope, testUser,
            "ResourceOwner", Collections.singletonList(new ResourcePattern(resourceType, "clicks", LITERAL)));

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
            DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            testUser,
            testUser);

    // Guidelines are queried both by the admin on behalf of testUser and by testUser for itself,
    // and both must give the same answer.
    for (RbacRestApi restClient: Arrays.asList(userAdminClient, testUserClient)) {
      Response<OperationGuidelines> guidelinesResponse =
              restClient.getGuidelines(resourceType, "User:" + testUser, CREATE, assignedScope).execute();
      OperationGuidelines operationGuidelines = guidelinesResponse.body();
      assertNotNull(operationGuidelines);
      // ANY with an empty pattern list means every resource name of this type is allowed, so no
      // pattern needs to be returned.
      assertThat(operationGuidelines.operationsResult, is(OperationsResult.ANY));
      assertEquals(0, operationGuidelines.resourcePatterns.size());

      // "PANTS!" matches no granted pattern, yet Create is allowed because the cluster role covers
      // every name in the assigned scope.
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "PANTS!", AuthorizeResult.ALLOWED);

      // The negative scope has no grant for testUser, so both the guidelines and the authorize
      // check must come back empty or denied.
      Scope negativeScope = scopeMap.get(negativeScopeKey);
      guidelinesResponse =
              restClient.getGuidelines(resourceType, "User:" + testUser, CREATE, negativeScope).execute();
      operationGuidelines = guidelinesResponse.body();
      assertNotNull(operationGuidelines);
      assertThat(operationGuidelines.operationsResult, is(OperationsResult.NONE));
      assertEquals(0, operationGuidelines.resourcePatterns.size());

      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);
    }
  }

  /**
   * Same row layout as clusterRoleTestData, but the third column is a resource-level role granted
   * on patterns rather than on the cluster.
   */
  @DataProvider(parallel = true)
  public static Object[][] resourceRoleTestData() {
    return new Object[][] {
            // user will get positive guidelines for 'targetScopeKey' and negative result for 'negativeScopeKey'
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
   * - User is granted a resource role for all resources (e.g. *), a prefix and a literal.
   * - The wildcard makes the other resources specified irrelevant, operation wise ANY
   * - User is not granted access to the other cluster, thus result is negative.
   */
  @Test(dataProvider = "resourceRoleTestData")
  public void wildcardResourceRoleTests(String targetScopeKey, String negativeScopeKey, String resourceRole, String resourceType) throws IOException {
    Scope assignedScope = scopeMap.get(targetScopeKey);

    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);
    // The literal name "*" acts as a wildcard. Granting it together with a prefix and a literal
    // shows that the wildcard absorbs the narrower patterns.
    ResourcePattern wildcard = new ResourcePattern(resourceType, "*", LITERAL);
    ResourcePattern prefix = new ResourcePattern(resourceType, "sushi", PREFIXED);
    ResourcePattern literal = new ResourcePattern(resourceType, "clicks", LITERAL);
    assignUserResourceRole(assignedScope, testUser,
            resourceRole, Arrays.asList(wildcard, prefix, literal));

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
            DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            testUser,
            testUser);

    for (RbacRestApi restClient: Arrays.asList(userAdminClient, testUserClient)) {
      Response<OperationGuidelines> guidelinesResponse =
              restClient.getGuidelines(resourceType, "User:" + testUser, CREATE, assignedScope).execute();
      OperationGuidelines operationGuidelines = guidelinesResponse.body();
      assertNotNull(operationGuidelines);
      // The wildcard collapses the result to ANY, so neither "sushi" nor "clicks" is listed.
      assertThat(operationGuidelines.operationsResult, is(OperationsResult.ANY));
      assertEquals(0, operationGuidelines.resourcePatterns.size());

      // Allowed despite matching neither "sushi" nor "clicks", because the "*" grant covers every
      // name.
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "PANTS!", AuthorizeResult.ALLOWED);

      Scope negativeScope = scopeMap.get(negativeScopeKey);
      guidelinesResponse =
              restClient.getGuidelines(resourceType, "User:" + testUser, CREATE, negativeScope).execute();
      operationGuidelines = guidelinesResponse.body();
      assertNotNull(operationGuidelines);
      assertThat(operationGuidelines.operationsResult, is(OperationsResult.NONE));
      assertEquals(0, operationGuidelines.resourcePatterns.size());

      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);
    }
  }

  /**
   * - User is granted the resource role for a literal, and prefix, operation wise SOME
   * - Positive guidance for the exact resource, prefix, anything underneath that prefix
   * - Not for anything outside them
   */
  @Test(dataProvider = "resourceRoleTestData")
  public void limitedResourceRoleTests(String targetScopeKey, String negativeScopeKey, String resourceRole, String resourceType) throws IOException {
    Scope assignedScope = scopeMap.get(targetScopeKey);

    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);
    // Worked example: "salmon" as a literal and "sushi" as a prefix. Create on "salmon", "sushi"
    // and "sushi-2020" must be allowed, and "PANTS!" must be denied.
    ResourcePattern literal = new ResourcePattern(resourceType, "salmon", LITERAL);
    ResourcePattern prefixed = new ResourcePattern(resourceType, "sushi", PREFIXED);
    assignUserResourceRole(assignedScope, testUser, resourceRole, Arrays.asList(literal, prefixed));

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
            DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            testUser,
            testUser);

    for (RbacRestApi restClient: Arrays.asList(userAdminClient, testUserClient)) {
      Response<OperationGuidelines> guidelinesResponse =
          restClient.getGuidelines(resourceType, "User:" + testUser, CREATE, assignedScope).execute();
      OperationGuidelines operationGuidelines = guidelinesResponse.body();
      assertNotNull(operationGuidelines);
      // SOME means access is limited to the listed patterns.
      assertThat(operationGuidelines.operationsResult, is(OperationsResult.SOME));

      // contains checks only that these two are present; the list size is not asserted here.
      assertTrue(operationGuidelines.resourcePatterns.contains(literal));
      assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));

      // Can do stuff down to the literal name
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "salmon", AuthorizeResult.ALLOWED);
      // If the name is extended with prefixed, it's allowed
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "sushi", AuthorizeResult.ALLOWED);
      // Allowed because "sushi-2020" begins with the granted prefix "sushi".
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "sushi-2020", AuthorizeResult.ALLOWED);
      // Denied because "PANTS!" neither equals "salmon" nor begins with "sushi".
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);

      // Test the user has no access at the negative scope
      Scope negativeScope = scopeMap.get(negativeScopeKey);
      guidelinesResponse =
              restClient.getGuidelines(resourceType, "User:" + testUser, CREATE, negativeScope).execute();
      operationGuidelines = guidelinesResponse.body();
      assertNotNull(operationGuidelines);
      assertThat(operationGuidelines.operationsResult, is(OperationsResult.NONE));
      assertEquals(0, operationGuidelines.resourcePatterns.size());

      // Every name is denied here, including those allowed in the assigned scope, because grants
      // do not carry across scopes.
      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "salmon", AuthorizeResult.DENIED);
      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "sushi", AuthorizeResult.DENIED);
      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "sushi-2020", AuthorizeResult.DENIED);
      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);
    }
  }

  /**
   * - User in granted ResourceOwner for some topics
   * - User is in a group that has ClusterAdmin.
   * - For the topic operation list we need to return operationsResult=ANY
   */
  @Test
  public void groupInheritance() throws IOException {
    // Direct grants start at SOME; after ClusterAdmin reaches the user through a group, the result
    // must widen to ANY.
    Scope assignedScope = mdsKafkaClusterScope;

    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);
    ResourcePattern literal = new ResourcePattern("Topic", "salmon", LITERAL);
    ResourcePattern prefixed = new ResourcePattern("Topic", "sushi", PREFIXED);
    assignUserResourceRole(assignedScope, testUser, "ResourceOwner", Arrays.asList(literal, prefixed));

    // Test that user access is as expected
    Response<OperationGuidelines> guidelinesResponse =
        userAdminClient.getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope).execute();
    OperationGuidelines operationGuidelines = guidelinesResponse.body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(OperationsResult.SOME));

    assertTrue(operationGuidelines.resourcePatterns.contains(literal));
    assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));

    // The group is created and given ClusterAdmin before testUser joins it, so access changes only
    // when membership changes.
    String testAdminsGroup = "testAdmins-" + getUniqueInteger();
    ldapCrud.createGroup(testAdminsGroup);
    // Cluster admin for some group
    int responseCode = userAdminClient.addClusterRoleForPrincipal(
        "Group:" + testAdminsGroup,
            "ClusterAdmin",
        assignedScope).execute().code();
    assertEquals(204, responseCode);

    // From here on, testUser's only new access comes from group membership in LDAP.
    ldapCrud.addUserToGroup(testUser, testAdminsGroup);

    // The new membership may not be reflected right away, so the check is retried for up to 30
    // seconds. untilAsserted retries while the assertion fails and reports the given message on
    // timeout.
    Awaitility
        .await().atMost(30, TimeUnit.SECONDS)
        .untilAsserted(() -> assertEquals("Adding a user to a group to grant new access timeout",
            OperationsResult.ANY,
            userAdminClient.getGuidelines("Topic",
                "User:" + testUser, CREATE,
                assignedScope)
                .execute().body().operationsResult));
  }

  /**
   * - Grants from several resource roles are merged.
   * - The same pattern granted by more than one role shows only once.
   * - Literals and Prefix
   */
  @Test
  public void resourceRoleGrantsMergeAndDedup() throws IOException {
    // Three steps: ResourceOwner on literal "salmon" gives 1 pattern; DeveloperManage on prefix
    // "sushi" gives 2; DeveloperManage on the same "salmon" literal still gives 2, because
    // duplicates across roles are merged.
    Scope assignedScope = mdsKafkaClusterScope;

    final String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);
    final ResourcePattern literal = new ResourcePattern("Topic", "salmon", LITERAL);
    final ResourcePattern prefixed = new ResourcePattern("Topic", "sushi", PREFIXED);
    assignUserResourceRole(assignedScope, testUser, "ResourceOwner", Collections.singletonList(literal));

    Response<OperationGuidelines> guidelinesResponse =
        userAdminClient.getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope).execute();
    OperationGuidelines operationGuidelines = guidelinesResponse.body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(OperationsResult.SOME));
    // Exactly one pattern, so the grant is reported once and unchanged.
    assertThat(operationGuidelines.resourcePatterns.size(), is(1));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal));

    // Now add Developer for a prefix - and make sure that both pieces show
    assignUserResourceRole(assignedScope, testUser, "DeveloperManage", Collections.singletonList(prefixed));
    guidelinesResponse = userAdminClient.getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope).execute();
    operationGuidelines = guidelinesResponse.body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(OperationsResult.SOME));
    // Patterns from two different roles are combined into one list.
    assertThat(operationGuidelines.resourcePatterns.size(), is(2));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal));
    assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));

    // Now add same as Ownership - no change
    assignUserResourceRole(assignedScope, testUser, "DeveloperManage", Collections.singletonList(literal));
    guidelinesResponse = userAdminClient.getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope).execute();
    operationGuidelines = guidelinesResponse.body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(OperationsResult.SOME));
    // The repeated "salmon" grant under a second role adds no entry.
    assertThat(operationGuidelines.resourcePatterns.size(), is(2));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal));
    assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));

  }

  /**
   * - Patterns covered by a broader prefix are dropped, only the broader prefix remains
   * - Patterns not covered by any prefix are kept
   */
  @Test
  public void resourceSquashLogic() throws IOException {
    // Seven patterns are granted. Prefix "sushi" covers prefix "sushi-roll", literal "sushi" and
    // literal "sushi-2020", so those three are dropped. "ramen", "tuna" and "suuushi" remain
    // ("suuushi" does not begin with "sushi"), which gives 4 in total.
    Scope assignedScope = mdsKafkaClusterScope;

    final String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);
    final ResourcePattern prefixed = new ResourcePattern("Topic", "sushi", PREFIXED);
    final ResourcePattern prefixShadow1 = new ResourcePattern("Topic", "sushi-roll", PREFIXED);
    final ResourcePattern literalShadow1 = new ResourcePattern("Topic", "sushi", LITERAL);
    final ResourcePattern literalShadow2 = new ResourcePattern("Topic", "sushi-2020", LITERAL);
    final ResourcePattern literal1 = new ResourcePattern("Topic", "ramen", LITERAL);
    final ResourcePattern literal2 = new ResourcePattern("Topic", "suuushi", LITERAL);
    final ResourcePattern literal3 = new ResourcePattern("Topic", "tuna", LITERAL);
    assignUserResourceRole(assignedScope, testUser, "ResourceOwner", Arrays.asList(prefixed,
            prefixShadow1, literalShadow1, literalShadow2, literal1, literal2, literal3));

    Response<OperationGuidelines> guidelinesResponse =
        userAdminClient.getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope).execute();
    OperationGuidelines operationGuidelines = guidelinesResponse.body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(OperationsResult.SOME));
    // 4 = prefix "sushi" plus the three literals it does not cover; the covered patterns are not
    // checked one by one beyond this size.
    assertThat(operationGuidelines.resourcePatterns.size(), is(4));
    assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));

    assertTrue(operationGuidelines.resourcePatterns.contains(literal1));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal2));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal3));
  }

  /**
   * Each row is scope key, cluster role and the resource type queried. Every role here is expected
   * to give NONE and a denied Create.
   */
  @DataProvider(parallel = true)
  public static Object[][]  weakClusterScopedRoles() {
    return new Object[][] {
            // target scope/cluster,  role (if this then we get no operations), r-type that we could query for
            // UserAdmin, Operator and SecurityAdmin at a broker/connect should not give operation guidance
            {MDS_KAFKA_KEY, "UserAdmin", "Topic"},
            {MDS_KAFKA_KEY, "Operator", "Topic"},
            {MDS_KAFKA_KEY, "SecurityAdmin", "Topic"},
            {MDS_CONNECT_KEY, "UserAdmin", "Connector"},
            {MDS_CONNECT_KEY, "Operator", "Connector"},
            {MDS_CONNECT_KEY, "SecurityAdmin", "Connector"}
    };
  }

  /**
   * Verify that cluster scoped roles that don't directly access resources do not pick up operation guidance.
   */
  @Test(dataProvider = "weakClusterScopedRoles")
  public void weakClusterRoleTests(String targetScopeKey, String clusterRole, String resourceType) throws IOException {
    // Only one scope is involved; no negative scope is needed because the expected result is
    // already NONE.
    final Scope targetScope = scopeMap.get(targetScopeKey);

    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);
    // Only a cluster role is granted, with no resource grants, so any access would have to come
    // from the role itself.
    assignUserClusterRole(targetScope, testUser, clusterRole);

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
            DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
        testUser,
        testUser);

    for (RbacRestApi restClient: Arrays.asList(userAdminClient, testUserClient)) {
      Response<OperationGuidelines> guidelinesResponse =
              restClient.getGuidelines(resourceType, "User:" + testUser, CREATE, targetScope).execute();
      OperationGuidelines operationGuidelines = guidelinesResponse.body();
      assertNotNull(operationGuidelines);
      // NONE with no patterns: these cluster roles give no Create access to resources of this
      // type.
      assertThat(operationGuidelines.operationsResult, is(OperationsResult.NONE));
      assertEquals(0, operationGuidelines.resourcePatterns.size());

      // Denied even for an arbitrary name, which agrees with the NONE guidelines.
      verifyAuthorizeForCreate(restClient, targetScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);
    }
  }

  /**
   * Each row is scope key, role, the resource type granted, and the resource type queried. The
   * last two rows grant on Group but query Topic, so grants on another resource type must not
   * count.
   */
  @DataProvider(parallel = true)
  public static Object[][]  weakResourceScopedRoles() {
    return new Object[][] {
            // cluster name, role (if this then we get no operations), grant r-type, operation r-type that we could query for
            {MDS_KAFKA_KEY, "DeveloperRead", "Topic", "Topic"},
            {MDS_KAFKA_KEY, "DeveloperWrite", "Topic", "Topic"},
            {MDS_CONNECT_KEY, "DeveloperRead", "Connector", "Connector"},
            {MDS_CONNECT_KEY, "DeveloperWrite", "Connector", "Connector"},
            {MDS_KAFKA_KEY, "DeveloperManage", "Group", "Topic"},
            {MDS_KAFKA_KEY, "ResourceOwner", "Group", "Topic"}
    };
  }

  /**
   * Verify that certain resource scoped roles don't get followed through on. And it happens even if there are said
   * scoped role grants.
   */
  @Test(dataProvider = "weakResourceScopedRoles")
  public void weakResourceRoleTests(String targetScopeKey, String resourceRole, String grantRT, String lookupRT) throws IOException {
    final Scope targetScope = scopeMap.get(targetScopeKey);

    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);
    // Patterns use the grant type, while the guidelines query and authorize check use the lookup
    // type. For the Developer rows the two are equal.
    ResourcePattern literal = new ResourcePattern(grantRT, "salmon", LITERAL);
    ResourcePattern prefixed = new ResourcePattern(grantRT, "sushi", PREFIXED);
    assignUserResourceRole(targetScope, testUser, resourceRole, Arrays.asList(literal, prefixed));

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
            DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            testUser,
            testUser);

    for (RbacRestApi restClient: Arrays.asList(userAdminClient, testUserClient)) {
      Response<OperationGuidelines> guidelinesResponse =
              restClient.getGuidelines(lookupRT, "User:" + testUser, CREATE, targetScope).execute();
      OperationGuidelines operationGuidelines = guidelinesResponse.body();
      assertNotNull(operationGuidelines);
      // NONE for every row: read/write roles grant no Create, and Group grants do not carry over
      // to Topic.
      assertThat(operationGuidelines.operationsResult, is(OperationsResult.NONE));
      assertEquals(0, operationGuidelines.resourcePatterns.size());

      // For the rows where grant type equals lookup type, "salmon" is granted, yet Create is still
      // denied by these roles.
      verifyAuthorizeForCreate(restClient, targetScope, testUser, lookupRT, "salmon", AuthorizeResult.DENIED);
    }
  }

  /**
   * Assert that both the cluster resource, and the requested resource show for a create operation.
   */
  @Test
  public void resourcesWithCreateOperation() throws IOException {
    // Grants span two scopes and several roles, then each resource type is queried in its own
    // scope as testUser.
    final Scope kafkaScope = mdsKafkaClusterScope;
    final Scope connectScope = scopeMap.get(MDS_CONNECT_KEY);

    final String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);

    // DeveloperManage on "t1" is the Topic grant expected to show for Create in the Kafka scope.
    assignUserResourceRole(kafkaScope, testUser, "DeveloperManage", Arrays.asList(
        new ResourcePattern("Topic", "t1", LITERAL)));
    assignUserResourceRole(connectScope, testUser, "DeveloperManage", Arrays.asList(
        new ResourcePattern("Connector", "c1", LITERAL)));
    // ResourceOwner on the Cluster resource "kafka-cluster" is what should make Cluster guidance
    // SOME.
    assignUserResourceRole(kafkaScope, testUser, "ResourceOwner", Arrays.asList(
        new ResourcePattern("Cluster", "kafka-cluster", LITERAL)));
    // The DeveloperRead grants give read access only. The assertions below check only that the
    // expected patterns are present, using containsAll, and do not test whether "r1" or "r2" are
    // listed.
    assignUserResourceRole(kafkaScope, testUser, "DeveloperRead", Arrays.asList(
        new ResourcePattern("Topic", "r1", LITERAL),
        new ResourcePattern("Cluster", "kafka-cluster", LITERAL)));
    assignUserResourceRole(connectScope, testUser, "DeveloperRead", Arrays.asList(
        new ResourcePattern("Connector", "r2", LITERAL)));

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
            DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            testUser,
            testUser);

    // get operation guidance for connector and assert results
    Response<OperationGuidelines> guidelinesResponse =
        testUserClient.getGuidelines("Connector", "User:" + testUser, CREATE, connectScope).execute();
    // Connector guidance comes from connectScope only; the Kafka-scope grants play no part here.
    OperationGuidelines connectorGuidelines = guidelinesResponse.body();
    assertThat(connectorGuidelines.operationsResult, is(OperationsResult.SOME));
    assertTrue(connectorGuidelines.resourcePatterns.containsAll(
        ImmutableSet.of(new ResourcePattern("Connector", "c1", LITERAL))));

    // get operation guidance for cluster and assert results
    guidelinesResponse =
        testUserClient.getGuidelines("Cluster", "User:" + testUser, CREATE, kafkaScope).execute();
    OperationGuidelines clusterGuidelines = guidelinesResponse.body();
    assertThat(clusterGuidelines.operationsResult, is(OperationsResult.SOME));
    assertTrue(clusterGuidelines.resourcePatterns.containsAll(
        ImmutableSet.of(new ResourcePattern("Cluster", "kafka-cluster", LITERAL))));

    // get operation guidance for topic and assert results
    guidelinesResponse =
        testUserClient.getGuidelines("Topic", "User:" + testUser, CREATE, kafkaScope).execute();
    OperationGuidelines topicGuidelines = guidelinesResponse.body();
    assertThat(topicGuidelines.operationsResult, is(OperationsResult.SOME));
    assertTrue(topicGuidelines.resourcePatterns.containsAll(
        ImmutableSet.of(new ResourcePattern("Topic", "t1", LITERAL))));
  }

  /**
   * Each row is scope key, resource type, and an optional name. A null name grants several literal
   * and prefix patterns, while a non-null name grants one literal pattern on a single named
   * resource.
   */
  @DataProvider(parallel = true)
  public static Object[][] dataForResourcesWithAlterAccessOperation() {
    return new Object[][]{
        {MDS_KAFKA_KEY, "Topic", null},
        {MDS_KAFKA_KEY, "Group", null},
        {MDS_KAFKA_KEY, "TransactionalId", null},
        {MDS_KAFKA_KEY, "Cluster", "kafka-cluster"},
        {MDS_SR_KEY, "Subject", null},
        {MDS_CONNECT_KEY, "Connector", null},
        {MDS_KSQL_KEY, "KsqlCluster", "ksql-cluster"}
    };
  }

  @Test(dataProvider = "dataForResourcesWithAlterAccessOperation")
  public void resourcesWithAlterAccessOperation(String scopeKey, String testResourceType, String testResourceName) throws IOException {
    // scopeKey selects Kafka, Schema Registry, Connect or KSQL scope, matching the resource type
    // in the same row.
    final Scope targetScope = scopeMap.get(scopeKey);

    final String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);

    // Left null for the single-name rows, and only assigned in the else branch that the size-3
    // assertion relies on.
    ResourcePattern t1 = null;
    ResourcePattern t2 = null;
    ResourcePattern pre = null;

    // Add a single resource pattern if provided, else use default values
    if (testResourceName != null) {
      // One literal pattern, so the result below must hold exactly one pattern.
      assignUserResourceRole(targetScope, testUser, "ResourceOwner", Arrays.asList(
          new ResourcePattern(testResourceType, testResourceName, LITERAL)));
    } else {
      t1 = new ResourcePattern(testResourceType, "t1", LITERAL);
      t2 = new ResourcePattern(testResourceType, "t2", LITERAL);
      pre = new ResourcePattern(testResourceType, "pre", PREFIXED);
      // Four ResourceOwner patterns. Prefix "prefix" begins with prefix "pre", so it is squashed
      // away, leaving t1, t2 and pre, as asserted below.
      assignUserResourceRole(targetScope, testUser, "ResourceOwner", Arrays.asList(t1, t2, pre,
          new ResourcePattern(testResourceType, "prefix", PREFIXED)));
    }

    // No DeveloperRead grant for KsqlCluster
    if (!"KsqlCluster".equals(testResourceType)) {
      if (testResourceName != null) {
        assignUserResourceRole(targetScope, testUser, "DeveloperRead", Arrays.asList(
            new ResourcePattern(testResourceType, testResourceName, LITERAL)));
      } else {
        // These DeveloperRead patterns (r1, r2 and prefix "st") must not appear: the asserted size
        // of 3 holds only if AlterAccess guidance leaves them out.
        assignUserResourceRole(targetScope, testUser, "DeveloperRead", Arrays.asList(
            new ResourcePattern(testResourceType, "r1", LITERAL),
            new ResourcePattern(testResourceType, "r2", LITERAL),
            new ResourcePattern(testResourceType, "st", PREFIXED)));
      }
    }

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        testUser,
        testUser);

    // get operation guidance for testResourceType and assert results
    Response<OperationGuidelines> guidelinesResponse =
        testUserClient.getGuidelines(testResourceType, "User:" + testUser, ALTER_ACCESS, targetScope).execute();
    OperationGuidelines operationGuidelines = guidelinesResponse.body();
    assertNotNull(operationGuidelines);
    // SOME for every row, because access comes only from the listed ResourceOwner patterns.
    assertThat(operationGuidelines.operationsResult, is(OperationsResult.SOME));
    // test for single resource pattern or the owned values squashed under the broader prefix
    if (testResourceName != null) {
      // For single-name rows, ResourceOwner and DeveloperRead both grant the same literal, and the
      // result still holds one pattern.
      assertThat(operationGuidelines.resourcePatterns.size(), is(1));
    } else {
      // 3 = t1 + t2 + pre; "prefix" is covered by "pre", and no DeveloperRead pattern is counted.
      assertThat(operationGuidelines.resourcePatterns.size(), is(3));
      assertTrue(operationGuidelines.resourcePatterns.containsAll(ImmutableSet.of(t1, t2, pre)));
    }
  }

  /**
   * The user gets ClusterAdmin so that any failure comes from the resource type "All" rather than
   * from missing rights. The server answers 500.
   */
  @Test
  public void onlyResourceTypeAllIsNotValid() throws IOException {
    final Scope assignedScope = mdsKafkaClusterScope;

    final String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);

    assignUserClusterRole(assignedScope, testUser, "ClusterAdmin");

    // Resource type All is rejected by the server
    Response<OperationGuidelines> response =
        userAdminClient.getGuidelines("All", "User:" + testUser, CREATE, assignedScope).execute();

    assertEquals(500, response.code());
  }

  /**
   * With ClusterAdmin granted, Create and AlterAccess must return 200, and the five other
   * operation names must each return 404.
   */
  @Test
  public void onlyCreateAndAlterAccessOperationsAreValid() throws IOException {
    final Scope assignedScope = mdsKafkaClusterScope;

    final String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);

    assignUserClusterRole(assignedScope, testUser, "ClusterAdmin");

    for (String operation: new String[]{"Create", "AlterAccess"}) {
      Response<OperationGuidelines> response =
          userAdminClient.getGuidelines("Topic", "User:" + testUser, operation, assignedScope).execute();
      assertEquals(200, response.code());
    }
    for (String operation: new String[]{"Read", "Write", "Describe", "Alter", "Delete"}) {
      Response<OperationGuidelines> response =
          userAdminClient.getGuidelines("Topic", "User:" + testUser, operation, assignedScope).execute();
      assertEquals(404, response.code());
    }
  }

  /**
   * Grants a cluster-scoped role through userAdminClient, so it works only after setUp has given
   * USER_ADMIN UserAdmin on targetScope. It fails the test unless the response is 204.
   */
  private static void assignUserClusterRole(Scope targetScope,
                                            String testUser,
                                            String clusterRole) throws IOException {
    int responseCode = userAdminClient.addClusterRoleForPrincipal(
            "User:" + testUser,
        clusterRole,
        targetScope).execute().code();
    assertEquals(204, responseCode);
  }

  /**
   * Binds the role to all given patterns in a single request within assignedScope, and fails the
   * test unless the response is 204. Repeated calls for the same user add bindings;
   * resourceRoleGrantsMergeAndDedup relies on this.
   */
  private static void assignUserResourceRole(Scope assignedScope,
                                             String testUser,
                                             String resourceRole,
                                             List<ResourcePattern> resourcePatterns) throws IOException {
    int responseCode = userAdminClient.addRoleResourcesForPrincipal(
            "User:" + testUser,
        resourceRole,
        new ResourcesRequest(assignedScope, resourcePatterns)).execute().code();
    assertEquals(204, responseCode);
  }

  /**
   * Sends one Create action for resource type rt and name rn in scope sc on behalf of testUser. It
   * requires 200, exactly one result, and that this result equals expectedResult. The caller's
   * client decides whether the check is made by the admin or by the user itself.
   */
  private static void verifyAuthorizeForCreate(RbacRestApi restClient,
                                                Scope sc,
                                                String testUser,
                                                String rt,
                                                String rn,
                                                AuthorizeResult expectedResult) throws IOException {
    AuthorizeRequest authorizeRequest = new AuthorizeRequest("User:" + testUser, Collections.singletonList(
        new Action(sc,
            new ResourceType(rt),
            rn,
            new Operation("Create"))));

    Response<List<AuthorizeResult>> response = restClient.authorize(authorizeRequest).execute();
    assertEquals(200L, response.code());

    List<AuthorizeResult> results = response.body();
    // One action was sent, so exactly one result must come back, and it is compared by position.
    assertEquals(1, results.size());
    assertEquals(expectedResult, results.get(0));
  }

}
