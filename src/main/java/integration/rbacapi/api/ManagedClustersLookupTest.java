/*
 * Integration tests for the metadata service's managed-cluster lookup and cluster access-info
 * endpoints, run against live RBAC clusters backed by an LDAP server. The class setup creates a
 * broker user and a user-admin user in LDAP, then starts the clusters. The broker gets UserAdmin
 * on the Kafka cluster, and once the REST API answers, it grants the user-admin UserAdmin on four
 * scopes under kafka1: Kafka, ksql, Connect and Schema Registry. Each test creates its own LDAP
 * user and uses the shared userAdminClient helpers to bind roles to it. It then calls the API as
 * that user and compares the returned scopes or access lists with a data-provider row. All tests
 * depend on the static state that setUp builds, and tearDown stops the LDAP server and the
 * clusters and releases the service port.
 */
package integration.rbacapi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import functional.RbacStubsErrorsTest;

import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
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
 * Data providers here are marked parallel, so rows of one test may run at the same time; each
 * invocation creates a uniquely named user so that role bindings from concurrent rows never
 * overlap.
 */
@Test(groups = "classParallelTests")
public class ManagedClustersLookupTest {

  /**
   * Passed to the LDAP broker configuration and used as both login and password, as is every user
   * in this class, whose clients are built with the username repeated as the password.
   */
  private static final String BROKER_USER = "kafka";

  /**
   * Account through which every test assigns roles; setUp gives it UserAdmin on all four test
   * scopes so that it can bind roles on any of them.
   */
  private static final String USER_ADMIN = "cross_cluster_user_admin";

  /**
   * These statics are written once in setUp and only read afterwards, so parallel test invocations
   * share them without further coordination.
   */
  private static RbacClusters rbacClusters;
  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;
  private static int actualMdsPort;
  private static RbacRestApi userAdminClient;

  /**
   * All four scopes hang off the Kafka cluster named kafka1; the raw-response test relies on that
   * name appearing in the lookup body.
   */
  private static Scope KAFKA_CLUSTER = ScopeBuilder.withKafka("kafka1").build();
  private static Scope KSQL_CLUSTER = ScopeBuilder.withKafka("kafka1").withKSQL("ksql1").build();
  private static Scope CONNECT_CLUSTER = ScopeBuilder.withKafka("kafka1").withConnect("connect1").build();
  private static Scope SCHEMA_REGISTRY_CLUSTER = ScopeBuilder.withKafka("kafka1").withSR("sr1").build();

  /**
   * Iteration order for the access-info checks; each scope in it is queried separately.
   */
  private static List<Scope> ALL_TEST_SCOPES = Arrays.asList(KAFKA_CLUSTER, KSQL_CLUSTER, CONNECT_CLUSTER, SCHEMA_REGISTRY_CLUSTER);


  @BeforeClass
  public static void setUp() throws Exception {
    // Starting with no users means the only accounts that exist are the ones this class creates
    // explicitly.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    List<String> users = Arrays.asList(BROKER_USER, USER_ADMIN);
    ldapCrud.createUsers(users);

    rbacClusters =
        new RbacClusters(KafkaConfigTool.justLDAP(actualLdapPort, BROKER_USER));

    // Resolved from the running clusters rather than fixed, and handed back through releasePort in
    // tearDown.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // Give the broker user UserAdmin on the Kafka cluster
    rbacClusters.assignRole(
        "User",
        BROKER_USER,
        "UserAdmin",
        rbacClusters.kafkaClusterId(),
        Collections.emptySet());
    // Built only after the broker holds UserAdmin, because this client is what grants roles to
    // USER_ADMIN next.
    RbacRestApi brokerUserClient = RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER, BROKER_USER);
    // Polls until a role-name request succeeds; a ConnectException is ignored while the service is
    // not yet listening, and if 30 seconds pass without success, setUp fails.
    Awaitility.await().ignoreException(ConnectException.class).atMost(30, TimeUnit.SECONDS).until(
        () -> brokerUserClient.getRoleNames().execute().isSuccessful());
    // assign UserAdmin role to USER_ADMIN across all cluster types
    brokerUserClient.addClusterRoleForPrincipal(userPrincipalName(USER_ADMIN), "UserAdmin", KAFKA_CLUSTER).execute();
    brokerUserClient.addClusterRoleForPrincipal(userPrincipalName(USER_ADMIN), "UserAdmin", CONNECT_CLUSTER).execute();
    brokerUserClient.addClusterRoleForPrincipal(userPrincipalName(USER_ADMIN), "UserAdmin", KSQL_CLUSTER).execute();
    brokerUserClient.addClusterRoleForPrincipal(userPrincipalName(USER_ADMIN), "UserAdmin", SCHEMA_REGISTRY_CLUSTER).execute();

    // Built last; assignUserClusterRole and assignUserResourceRole both go through this client, so
    // it must exist before any test runs.
    userAdminClient = RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_ADMIN, USER_ADMIN);
  }

  @AfterClass
  public static void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Each row holds a role name, the scopes the lookup should list, and the access strings
   * expected; the list test ignores the third column and the access test ignores the second.
   * ClusterAdmin and Operator expect nothing at all.
   */
  @DataProvider(parallel = true)
  public static Object[][] clusterOnlyScopedRoleVisbilityAndAccess() {
    return new Object[][]{
        // ClusterAdmin and Operator should not return anything
        {"ClusterAdmin", Collections.emptyList(), Collections.emptyList()},
        {"Operator", Collections.emptyList(), Collections.emptyList()},
        // SecurityAdmin/SystemAdmin/UserAdmin should have visibility of all scopes.
        {"SecurityAdmin", Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER), Collections.singletonList("DescribeAccess")},
        {"SystemAdmin", Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER), Arrays.asList("AlterAccess", "DescribeAccess")},
        {"UserAdmin", Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER), Arrays.asList("AlterAccess", "DescribeAccess")},
    };
  }

  /**
   * Binds the row's role on all four scopes, then checks which clusters the lookup reports as
   * managed by that user.
   */
  @Test(dataProvider = "clusterOnlyScopedRoleVisbilityAndAccess")
  public void test_listManagedClustersOnRoleClusterScope(String roleName, List<Scope> expectedScopes, List<String> notUsedThisTest) throws IOException {
    // The unique suffix keeps concurrent rows from reusing an LDAP entry or its role bindings.
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // Each helper call asserts HTTP 204, so a rejected assignment fails the test here rather than
    // at the lookup.
    assignUserClusterRole(KAFKA_CLUSTER, testUser, roleName);
    assignUserClusterRole(CONNECT_CLUSTER, testUser, roleName);
    assignUserClusterRole(KSQL_CLUSTER, testUser, roleName);
    assignUserClusterRole(SCHEMA_REGISTRY_CLUSTER, testUser, roleName);

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, testUser, testUser);
    // The second argument is the cluster-type filter; null is passed here, and the result is
    // compared against every scope the role grants, unlike the filtered test further down.
    Response<List<Scope>> response = testUserClient.getManagedClustersForPrincipal(SecurityUtils.parseKafkaPrincipal(userPrincipalName(testUser)), null).execute();
    assertEquals(HttpURLConnection.HTTP_OK, response.code());
    List<Scope> result = response.body();
    // List equality is order-sensitive. For SystemAdmin the response must be exactly Kafka,
    // Connect, ksql, Schema Registry in that order; for Operator it must be an empty list, not
    // null.
    assertEquals(expectedScopes, result);
  }

  // Verifies that the raw lookup response lists the clusters but contains no path.
  @Test
  public void test_ReturnedScopesDoNoReturnPath() throws IOException {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    assignUserClusterRole(KAFKA_CLUSTER, testUser, "UserAdmin");
    assignUserClusterRole(CONNECT_CLUSTER, testUser, "UserAdmin");
    assignUserClusterRole(KSQL_CLUSTER, testUser, "UserAdmin");
    assignUserClusterRole(SCHEMA_REGISTRY_CLUSTER, testUser, "UserAdmin");

    // The URL is assembled by hand so that the body can be read as raw text, not deserialized into
    // Scope objects, which would hide fields such as path.
    String rawUrl = MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort + "/security/1.0/lookup/managed/clusters/principal/User:" + testUser;
    HttpHost targetHost = new HttpHost(rawUrl);

    CredentialsProvider credsProvider = new BasicCredentialsProvider();
    // AuthScope.ANY makes these basic-auth credentials apply whatever host and port the request
    // targets.
    credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(testUser, testUser));

    // Create AuthCache instance
    AuthCache authCache = new BasicAuthCache();
    authCache.put(targetHost, new BasicScheme());

    // The context carries the credentials provider and auth cache into the execute call below; the
    // client itself is built without them.
    HttpClientContext context = HttpClientContext.create();
    context.setCredentialsProvider(credsProvider);
    context.setAuthCache(authCache);

    // Try-with-resources closes the response and then the client, even when an assertion inside
    // fails.
    try (CloseableHttpClient client = HttpClientBuilder.create().build();
        CloseableHttpResponse httpResponse = client.execute(new HttpGet(rawUrl), context)) {
      HttpEntity httpEntity = httpResponse.getEntity();

      // The substring checks below run against the full body text, so "path" must not occur
      // anywhere in it, including inside any name or value.
      String responseStr = RbacStubsErrorsTest.getStringFromHttpResponse(httpEntity);
      assertTrue(responseStr.contains("clusters"));
      assertTrue(responseStr.contains("kafka1"));
      assertFalse(responseStr.contains("path"));
    }
  }

  /**
   * Uses the third column only. With SecurityAdmin, every scope must report cluster access
   * ["DescribeAccess"], and every resource type listed must carry that same list.
   */
  @Test(dataProvider = "clusterOnlyScopedRoleVisbilityAndAccess")
  public void test_clusterRoleAccess(String roleName, List<Scope> notUsedThisTest, List<String> expectedAccess) throws IOException {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    assignUserClusterRole(KAFKA_CLUSTER, testUser, roleName);
    assignUserClusterRole(CONNECT_CLUSTER, testUser, roleName);
    assignUserClusterRole(KSQL_CLUSTER, testUser, roleName);
    assignUserClusterRole(SCHEMA_REGISTRY_CLUSTER, testUser, roleName);

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, testUser, testUser);
    // Each scope is queried separately, and all four must satisfy the same expected access because
    // the role was bound identically on each.
    for (Scope testScope:ALL_TEST_SCOPES) {
      Response<ClusterAccessInfo> response = testUserClient
          .getClustersAccessInfoForPrincipal(SecurityUtils.parseKafkaPrincipal(userPrincipalName(testUser)), testScope).execute();
      assertEquals(HttpURLConnection.HTTP_OK, response.code());
      ClusterAccessInfo cli = response.body();
      assertEquals(expectedAccess, cli.getClusterAccess());
      // An empty resource map makes this loop a no-op, so only the cluster-level list is checked
      // in that case.
      for (List<String> resourceAccess: cli.getResourcesAccess().values()) {
        assertEquals(expectedAccess, resourceAccess);
      }
    }
  }

  /**
   * Rows for resource-scoped roles. Developer roles are expected to make no cluster visible and
   * yield no access, while ResourceOwner sees all four scopes with alter and describe access.
   */
  @DataProvider(parallel = true)
  public static Object[][] listManagedClustersOnRoleResourceScope() {
    return new Object[][]{
        // Developer roles return nothing
        {"DeveloperRead", Collections.emptyList(), Collections.emptyList()},
        {"DeveloperWrite", Collections.emptyList(), Collections.emptyList()},
        {"DeveloperManage", Collections.emptyList(), Collections.emptyList()},
        // ResourceOwner roles have visibility/access to all scopes.
        {"ResourceOwner", Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER), Arrays.asList("AlterAccess", "DescribeAccess")},
    };
  }

  /**
   * Binds the role on literal resources across the scopes, then checks both the managed-cluster
   * list and the per-scope access info.
   */
  @Test(dataProvider = "listManagedClustersOnRoleResourceScope")
  public void test_listManagedClustersOnRoleResourceScope(String roleName, List<Scope> expectedScopes, List<String> expectedResourceAccess) throws IOException {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // One request per resource pattern; each call asserts 204 independently, so the first rejected
    // pattern stops the test.
    assignUserResourceRole(KAFKA_CLUSTER, testUser, roleName, Collections.singletonList(newResource("Topic", "t1", PatternType.LITERAL)));
    assignUserResourceRole(KAFKA_CLUSTER, testUser, roleName, Collections.singletonList(newResource("Group", "g1", PatternType.LITERAL)));
    assignUserResourceRole(KAFKA_CLUSTER, testUser, roleName, Collections.singletonList(newResource("TransactionalId", "TransactionId1", PatternType.LITERAL)));
    assignUserResourceRole(KAFKA_CLUSTER, testUser, roleName, Collections.singletonList(newResource("Cluster", "kafka-cluster", PatternType.LITERAL)));
    assignUserResourceRole(CONNECT_CLUSTER, testUser, roleName, Collections.singletonList(newResource("Connector", "c1", PatternType.LITERAL)));
    assignUserResourceRole(SCHEMA_REGISTRY_CLUSTER, testUser, roleName, Collections.singletonList(newResource("Subject", "s1", PatternType.LITERAL)));
    // DeveloperRead is not assigned on the KsqlCluster resource type
    if (!"DeveloperRead".equals(roleName)) {
      assignUserResourceRole(KSQL_CLUSTER, testUser, roleName, Collections.singletonList(newResource("KsqlCluster", "ksql-cluster", PatternType.LITERAL)));
    }

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, testUser, testUser);
    // No cluster-type filter is passed, so for ResourceOwner all four scopes are expected in the
    // provider's order.
    Response<List<Scope>> response = testUserClient.getManagedClustersForPrincipal(SecurityUtils.parseKafkaPrincipal(userPrincipalName(testUser)), null).execute();
    assertEquals(HttpURLConnection.HTTP_OK, response.code());
    List<Scope> result = response.body();
    assertEquals(expectedScopes, result);
    for (Scope testScope:ALL_TEST_SCOPES) {
      Response<ClusterAccessInfo> response1 = testUserClient
          .getClustersAccessInfoForPrincipal(SecurityUtils.parseKafkaPrincipal(userPrincipalName(testUser)), testScope).execute();

      assertEquals(HttpURLConnection.HTTP_OK, response1.code());
      ClusterAccessInfo cli = response1.body();
      // Only resource-level roles were bound, so no scope may report any cluster-level access.
      assertEquals(0, cli.getClusterAccess().size());
      // Every resource type the server returns must carry the row's list; for Developer roles the
      // expected list is empty.
      for (String resourceType:cli.getResourcesAccess().keySet()) {
        List<String> resourceAccess = cli.getResourcesAccess().get(resourceType);
        // All resource access is expected access on all resources.
        Assert.assertEquals("Access for " + resourceType, expectedResourceAccess, resourceAccess);
      }
    }
  }

  /**
   * Each row pairs a cluster-type filter with the single scope of that type that should come back.
   */
  @DataProvider(parallel = true)
  public static Object[][] listManagedClustersWithClusterTypeFilter() {
    return new Object[][]{
        {ClusterType.KAFKA_CLUSTER, KAFKA_CLUSTER},
        {ClusterType.KSQL_CLUSTER, KSQL_CLUSTER},
        {ClusterType.CONNECT_CLUSTER, CONNECT_CLUSTER},
        {ClusterType.SCHEMA_REGISTRY_CLUSTER, SCHEMA_REGISTRY_CLUSTER},
    };
  }

  @Test(dataProvider = "listManagedClustersWithClusterTypeFilter")
  public void test_listManagedClustersWithClusterTypeFilter(ClusterType clusterType, Scope expectedScope) throws IOException {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // SystemAdmin on all four scopes means an unfiltered lookup would list all of them, so any
    // narrowing in the result comes from the filter alone.
    assignUserClusterRole(KAFKA_CLUSTER, testUser, "SystemAdmin");
    assignUserClusterRole(CONNECT_CLUSTER, testUser, "SystemAdmin");
    assignUserClusterRole(KSQL_CLUSTER, testUser, "SystemAdmin");
    assignUserClusterRole(SCHEMA_REGISTRY_CLUSTER, testUser, "SystemAdmin");

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, testUser, testUser);
    Response<List<Scope>> response = testUserClient.getManagedClustersForPrincipal(SecurityUtils.parseKafkaPrincipal(userPrincipalName(testUser)), clusterType).execute();
    assertEquals(HttpURLConnection.HTTP_OK, response.code());
    List<Scope> result = response.body();
    // For example, the KSQL_CLUSTER filter must return exactly one element, the kafka1/ksql1
    // scope.
    assertEquals(Collections.singletonList(expectedScope), result);
  }

  /**
   * This provider is not marked parallel; each row gives a scope, a resource type valid on it, and
   * a literal resource name.
   */
  @DataProvider
  public static Object[][] securityAdminAndResourceOwnerSpecificData() {
    return new Object[][]{
        {KAFKA_CLUSTER, "Topic", "t1"},
        {KAFKA_CLUSTER, "Group", "g1"},
        {KAFKA_CLUSTER, "TransactionalId", "tranId"},
        {KAFKA_CLUSTER, "Cluster", "kafka-cluster"},
        {KSQL_CLUSTER, "KsqlCluster", "ksql-cluster"},
        {CONNECT_CLUSTER, "Connector", "c1"},
        {SCHEMA_REGISTRY_CLUSTER, "Subject", "s1"}
    };
  }

  // Assign SecurityAdmin cluster level role and ResourceOwner role on a custom resource for each cluster type
  // and verify that the user gets describe access at all cluster level resources,
  // describe and alter access on the resource assigned to it.
  @Test(dataProvider = "securityAdminAndResourceOwnerSpecificData")
  public void testSecurityAdminAndResourceOwner(Scope scope, String resourceType, String resourceName) throws IOException {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    // The cluster role is bound on the row's scope only, and the access query below also targets
    // only that scope.
    assignUserClusterRole(scope, testUser, "SecurityAdmin");
    assignUserResourceRole(scope, testUser, "ResourceOwner", Collections.singletonList(newResource(resourceType, resourceName, PatternType.LITERAL)));
    RbacRestApi testUserClient = RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, testUser, testUser);
    Response<ClusterAccessInfo> response = testUserClient
        .getClustersAccessInfoForPrincipal(SecurityUtils.parseKafkaPrincipal(userPrincipalName(testUser)), scope).execute();
    assertEquals(HttpURLConnection.HTTP_OK, response.code());
    ClusterAccessInfo cli = response.body();
    // SecurityAdmin alone yields describe-only access at cluster level; the ResourceOwner binding
    // must not widen it.
    assertEquals(Collections.singletonList("DescribeAccess"), cli.getClusterAccess());
    for (String actualResourceType:cli.getResourcesAccess().keySet()) {
      List<String> resourceAccess = cli.getResourcesAccess().get(actualResourceType);
      // Only the assigned resource type gets alter plus describe access; every other type returned
      // must show describe only.
      if (StringUtils.equals(actualResourceType, resourceType)) {
        assertEquals(Arrays.asList("AlterAccess", "DescribeAccess"), resourceAccess);
      } else {
        assertEquals(Collections.singletonList("DescribeAccess"), resourceAccess);
      }
    }
  }

  /**
   * Produces the "User:name" form that the REST calls accept as a principal string; tests turn it
   * back into a KafkaPrincipal with SecurityUtils.parseKafkaPrincipal when querying.
   */
  private static String userPrincipalName(String username) {
    return new KafkaPrincipal(KafkaPrincipal.USER_TYPE, username).toString();
  }

  /**
   * The pattern type is passed through unchanged; every caller here uses LITERAL.
   */
  private static ResourcePattern newResource(String type, String name, PatternType patternType) {
    return new ResourcePattern(type, name, patternType);
  }

  /**
   * Sends one cluster-role binding as USER_ADMIN and requires HTTP 204. Any other status,
   * including an error from a scope USER_ADMIN cannot manage, fails the calling test.
   */
  private void  assignUserClusterRole(Scope targetScope, String testUser, String clusterRole) throws IOException {
    int responseCode = userAdminClient.addClusterRoleForPrincipal(userPrincipalName(testUser), clusterRole, targetScope).execute().code();
    assertEquals(HttpURLConnection.HTTP_NO_CONTENT, responseCode);
  }

  /**
   * The scope and all patterns go together in one ResourcesRequest, and anything other than HTTP
   * 204 fails the calling test.
   */
  private void assignUserResourceRole(Scope assignedScope, String testUser, String resourceRole, List<ResourcePattern> resourcePatterns) throws IOException {
    int responseCode = userAdminClient.addRoleResourcesForPrincipal(userPrincipalName(testUser), resourceRole,
        new ResourcesRequest(assignedScope, resourcePatterns)).execute().code();
    assertEquals(HttpURLConnection.HTTP_NO_CONTENT, responseCode);
  }
}
