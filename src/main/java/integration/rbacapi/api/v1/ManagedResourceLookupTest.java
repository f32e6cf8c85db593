/*
 * Integration tests for the v1 RBAC REST lookup of role bindings that a principal manages within a
 * scope. setUp starts an LDAP server, adds the broker and admin users, starts the RBAC clusters
 * against it, and waits for the MDS endpoint to answer. Each test creates its own user and Kafka
 * scope, grants roles through the broker-user client, then queries as the test user. It checks the
 * returned cluster-role and resource-role maps, including the boolean carried by each binding. The
 * LDAP server, clusters, MDS port and broker client are set once in setUp and shared by all tests,
 * which may run in parallel.
 */
package integration.rbacapi.api.v1;

import static io.confluent.testing.TestIndependenceUtil.getUniqueInteger;
import static java.util.Arrays.asList;
import static org.apache.kafka.common.resource.PatternType.LITERAL;
import static org.apache.kafka.common.resource.PatternType.PREFIXED;
import static org.awaitility.Awaitility.await;
import static org.junit.Assert.assertEquals;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.RoleCrudUtil.assignClusterRole;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.ManagedRoleBindings.ManagedClusterBinding;
import io.confluent.rbacapi.entities.ManagedRoleBindings.ManagedResourceBinding;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.RoleCrudUtil;
import utils.ScopeBuilder;

/**
 * The class-level TestNG annotation puts every public test method here into this group.
 */
@Test(groups = "classParallelTests")
public class ManagedResourceLookupTest {

  /**
   * Passed to the cluster LDAP config and used as both credential arguments when building the
   * broker client. That client performs every role assignment in the tests.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * Created in LDAP during setUp. Tests give this principal roles so it appears as a second
   * principal whose bindings the test user may or may not be shown.
   */
  private static final KafkaPrincipal USER_ADMIN =
      RoleCrudUtil.userPrincipal("cross_cluster_user_admin");


  /**
   * These three instance fields are assigned in setUp and stopped or used by teardownClass and the
   * tests.
   */
  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;

  /**
   * Static so the static buildRestApi can read it. It stays unset until setUp has looked up the
   * port, so clients must only be built after setUp.
   */
  private static int actualMdsPort;
  private static V1RbacRestApi brokerUserClient;

  /**
   * Fixed scope with cluster id kafka1. Only the resource-type test uses it; every other test
   * builds a unique scope.
   */
  private static final MdsScope KAFKA_CLUSTER =
      ScopeBuilder.withKafka("kafka1").build();


  /**
   * Builds a client against the running MDS that passes the principal's name in both credential
   * positions, the same way the broker client is built.
   */
  private static V1RbacRestApi buildRestApi(KafkaPrincipal principal) {
    return V1RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, principal.getName(), principal.getName());
  }


  @BeforeClass
  public void setUp() throws Exception {
    // Starts with no users, so each user a test authenticates as must first be created through
    // ldapCrud.
    ldapServer = LdapServer
        .defaultServerNoUsers()
        .start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // Users are created before the clusters start, because the cluster config below is built from
    // this LDAP port and the broker user name.
    ldapCrud.createUsers(asList(BROKER_USER, USER_ADMIN.getName()));

    rbacClusters = new RbacClusters(KafkaConfigTool.justLDAP(actualLdapPort, BROKER_USER));
    // The port found here is released in teardownClass, so it is held for the whole class run.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    brokerUserClient = V1RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER, BROKER_USER);
    // Polls getRoleNames until it succeeds. Connection refusals while MDS is still starting are
    // ignored, and the setup fails if no success arrives within 30 seconds.
    await()
        .ignoreException(ConnectException.class)
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> brokerUserClient.getRoleNames().execute().isSuccessful());
  }

  @AfterClass
  public void teardownClass() {
    // Stops LDAP, then shuts down the clusters, then releases the MDS port.
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }


  /**
   * Each row is a cluster role and the boolean expected on every returned cluster binding. With
   * parallel=true the rows run concurrently, which is why each test run uses unique principals and
   * scopes.
   */
  @DataProvider(parallel = true)
  public static Object[][] clusterRolesWithDescribeAccessListManagedClusterBindings() {
    return new Object[][]{{"SystemAdmin", true},
        {"UserAdmin", true},
        {"SecurityAdmin", false}
    };
  }

  /**
   * For each row, USER_ADMIN gets UserAdmin and the test user gets the row's role in a fresh
   * scope. Both principals must then be listed with one binding each, and both carry the row's
   * flag. For example, the SecurityAdmin row expects false on USER_ADMIN's UserAdmin binding and
   * on the test user's SecurityAdmin binding.
   */
  @Test(dataProvider = "clusterRolesWithDescribeAccessListManagedClusterBindings")
  public void test_clusterRolesWithDescribeAccessListManagedClusterBindings(
      String role,
      boolean canAlterAccess) throws IOException {
    // A unique suffix keeps concurrent runs from sharing a user or scope, so no run's bindings
    // leak into another's result.
    KafkaPrincipal testUserPrincipal =
        RoleCrudUtil.userPrincipal("testUser-" + getUniqueInteger());
    MdsScope testScope =
        ScopeBuilder.withKafka("kafka-" + getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());
    // Both grants go through the broker client, not the test user, so the test user's own role is
    // the only thing shaping what it is shown.
    assignClusterRole(brokerUserClient, testScope, USER_ADMIN, "UserAdmin");
    assignClusterRole(brokerUserClient, testScope, testUserPrincipal, role);

    V1RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
    // The second argument is null here, whereas the last test passes "Topic" in this position.
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(testUserPrincipal, null,
            testScope).execute();
    assertEquals(200, response.code());
    Map<KafkaPrincipal, List<ManagedClusterBinding>> result = response.body()
        .getClusterRoleBindings();
    // Two keys: USER_ADMIN and the test user, both granted in the fresh scope above.
    assertEquals(2, result.size());
    List<ManagedClusterBinding> userAdminRoles =
        result.get(USER_ADMIN);
    assertEquals(1, userAdminRoles.size());
    assertEquals(new ManagedClusterBinding("UserAdmin", canAlterAccess),
        userAdminRoles.get(0));
    List<ManagedClusterBinding> testUserRoles =
        result.get(testUserPrincipal);
    assertEquals(1, testUserRoles.size());
    assertEquals(new ManagedClusterBinding(role, canAlterAccess),
        testUserRoles.get(0));
  }

  /**
   * Rows for cluster roles whose holder is expected to see no cluster bindings at all.
   */
  @DataProvider(parallel = true)
  public static Object[][]
      clusterRolesWithoutDescribeAccessDoNotListAnyManagedClusterBinding() {
    return new Object[][]{{"ClusterAdmin"}, {"Operator"}};
  }

  /**
   * Same setup as the previous test, but the cluster-binding map must be empty. This covers even
   * the test user's own binding and USER_ADMIN's UserAdmin binding in the same scope.
   */
  @Test(dataProvider = "clusterRolesWithoutDescribeAccessDoNotListAnyManagedClusterBinding")
  public void test_clusterRolesWithoutDescribeAccessDoNotListAnyManagedClusterBinding(String role)
      throws IOException {
    KafkaPrincipal testUserPrincipal =
        RoleCrudUtil.userPrincipal("testUser-" + getUniqueInteger());
    MdsScope testScope =
        ScopeBuilder.withKafka("kafka-" + getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());
    assignClusterRole(brokerUserClient, testScope, USER_ADMIN, "UserAdmin");
    assignClusterRole(brokerUserClient, testScope, testUserPrincipal, role);

    V1RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(testUserPrincipal, null,
            testScope).execute();
    assertEquals(200, response.code());
    Map<KafkaPrincipal, List<ManagedClusterBinding>> result = response.body()
        .getClusterRoleBindings();
    // Empty means zero principals listed, not principals with empty lists.
    assertEquals(0, result.size());
  }

  /**
   * ResourceOwner on a Cluster-type resource named kafka-cluster is a resource binding, and it
   * must not reveal USER_ADMIN's UserAdmin cluster binding in the same scope.
   */
  @Test
  public void test_resourceOwnerRoleOnClusterTypeShouldNotListClusterRoleBindings()
      throws IOException {
    KafkaPrincipal testUserPrincipal =
        RoleCrudUtil.userPrincipal("testUser-" + getUniqueInteger());
    MdsScope testScope =
        ScopeBuilder.withKafka("kafka-" + getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());

    assignClusterRole(brokerUserClient, testScope, USER_ADMIN, "UserAdmin");
    assignUserResourceRole(testScope, testUserPrincipal, "ResourceOwner",
        Arrays.asList(new ResourcePattern(
            "Cluster", "kafka-cluster", LITERAL)));

    V1RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(testUserPrincipal, null,
            testScope).execute();
    assertEquals(200, response.code());
    Map<KafkaPrincipal, List<ManagedClusterBinding>> result = response.body()
        .getClusterRoleBindings();
    assertEquals(0, result.size());
  }

  /**
   * The test user owns the Cluster resource and has DeveloperRead on t1 and t2, while USER_ADMIN
   * has DeveloperRead on t3 and t4. Only the test user's ResourceOwner binding is expected back,
   * with the flag true. Its own DeveloperRead topic bindings and USER_ADMIN's bindings are not
   * listed.
   */
  @Test
  public void test_resourceOwnerRoleOnClusterTypeListShouldNotManagedOtherResourceBindings()
      throws IOException {
    KafkaPrincipal testUserPrincipal =
        RoleCrudUtil.userPrincipal("testUser-" + getUniqueInteger());
    MdsScope testScope =
        ScopeBuilder.withKafka("kafka-" + getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());

    ResourcePattern kafkaCluster =
        new ResourcePattern(
            "Cluster", "kafka-cluster", LITERAL);
    // Each call is one addRoleResourcesForPrincipal request, so these three grants are three
    // separate requests asserted to return 204.
    assignUserResourceRole(testScope, testUserPrincipal, "ResourceOwner",
        Collections.singletonList(kafkaCluster));
    assignUserResourceRole(testScope, testUserPrincipal, "DeveloperRead",
        Arrays.asList(
            new ResourcePattern("Topic", "t2", LITERAL),
            new ResourcePattern("Topic", "t1", LITERAL)));
    assignUserResourceRole(testScope, USER_ADMIN, "DeveloperRead",
        Arrays.asList(
            new ResourcePattern("Topic", "t4", LITERAL),
            new ResourcePattern("Topic", "t3", LITERAL)));

    V1RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(testUserPrincipal, null,
            testScope).execute();
    assertEquals(200, response.code());
    Map<KafkaPrincipal,
        List<ManagedResourceBinding>> result = response.body()
        .getResourceRoleBindings();
    assertEquals(1, result.size());
    assertEquals(1, result.get(testUserPrincipal).size());
    assertEquals(
        new ManagedResourceBinding("ResourceOwner", kafkaCluster, true),
        result.get(testUserPrincipal).get(0));
  }

  @Test
  public void test_resourceOwnerRoleOnLiteralTopicListOtherUsersBindingsOnThatTopic()
      throws IOException {
    KafkaPrincipal testUserPrincipal = RoleCrudUtil
        .userPrincipal("testUser-" + getUniqueInteger());
    MdsScope testScope = ScopeBuilder.withKafka("kafka-" + getUniqueInteger())
        .build();
    ldapCrud.createUser(testUserPrincipal.getName());

    // The test user owns literal topic t1, and USER_ADMIN reads t1, t2 and t3. Only the overlap on
    // t1 should be visible, so t2 and t3 are absent from the expected map.
    Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> addRoleBindings =
        ImmutableMap.of(testUserPrincipal,
            ImmutableMap.of("ResourceOwner", asList(
                new ResourcePattern(
                    "Topic", "t1", LITERAL))),
            USER_ADMIN,
            ImmutableMap.of("DeveloperRead", asList(
                new ResourcePattern(
                    "Topic", "t1", LITERAL),
                new ResourcePattern("Topic", "t2", LITERAL),
                new ResourcePattern("Topic", "t3", LITERAL))));
    // Each principal and role pair becomes one request carrying that pair's full resource list.
    for (KafkaPrincipal principal : addRoleBindings.keySet()) {
      for (String role : addRoleBindings.get(principal).keySet()) {
        List<ResourcePattern> resources = addRoleBindings.get(principal)
            .get(role);
        assignUserResourceRole(testScope, principal, role, resources);
      }
    }
    // Expected bindings per principal and role. They are expanded below into
    // ManagedResourceBinding values, all with the flag true.
    Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> expectedResults =
        ImmutableMap.of(testUserPrincipal,
            ImmutableMap.of("ResourceOwner", asList(
                new ResourcePattern(
                    "Topic", "t1", LITERAL))),
            USER_ADMIN,
            ImmutableMap.of("DeveloperRead", asList(
                new ResourcePattern(
                    "Topic", "t1", LITERAL))));

    V1RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(testUserPrincipal, null,
            testScope).execute();
    assertEquals(200, response.code());
    Map<KafkaPrincipal,
        List<ManagedResourceBinding>> result = response.body()
        .getResourceRoleBindings();
    // Compares only how many principals are listed, here two. The bindings themselves are checked
    // per principal in the loop.
    assertEquals(expectedResults.keySet().size(), result.size());
    for (KafkaPrincipal principal : expectedResults.keySet()) {
      Map<String, List<ResourcePattern>> rolesAndResources =
          expectedResults.get(principal);
      List<ManagedResourceBinding> expectedRolesAndResources =
          new ArrayList<>();
      for (String role : rolesAndResources.keySet()) {
        rolesAndResources.get(role).forEach(resource ->
            expectedRolesAndResources.add(new ManagedResourceBinding(
                role, resource, true)));
      }
      // The assertion passes when every binding returned for the principal is in the expected
      // list, so the returned list must be a subset of the expected one.
      Assert.assertTrue(
          String.format("Expected: %s, \nbut got: %s ", expectedRolesAndResources,
              result.get(principal)),
          expectedRolesAndResources.containsAll(result.get(principal)));
    }
  }

  /**
   * The test user owns the prefixed pattern "stream". USER_ADMIN's bindings on stream1 and stream2
   * start with that prefix and are expected. Its ResourceOwner binding on s1 does not match and
   * must be excluded.
   */
  @Test
  public void test_resourceOwnerRoleOnPrefixedTopicListOtherUsersBindingsOnThosePrefixedTopics()
      throws IOException {
    KafkaPrincipal testUserPrincipal =
        RoleCrudUtil.userPrincipal("testUser-" + getUniqueInteger());
    MdsScope testScope =
        ScopeBuilder.withKafka("kafka-" + getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());
    Map<KafkaPrincipal,
        Map<String, List<ResourcePattern>>> addRoleBindings = ImmutableMap.of(
        testUserPrincipal,
        
        ImmutableMap.of("ResourceOwner", asList(
            new ResourcePattern(
                "Topic", "stream", PREFIXED))),
        USER_ADMIN,
        
        ImmutableMap.of("DeveloperRead",
            asList(
                new ResourcePattern(
                    "Topic", "stream1", LITERAL)),
            "DeveloperWrite",
            asList(
                new ResourcePattern(
                    "Topic", "stream2", LITERAL)),
            "ResourceOwner",
            asList(
                new ResourcePattern(
                    "Topic", "s1", LITERAL))
        ));

    // Grants USER_ADMIN three roles in three requests, one per role, each with a single literal
    // topic.
    for (KafkaPrincipal principal : addRoleBindings.keySet()) {
      for (String role : addRoleBindings.get(principal).keySet()) {
        List<ResourcePattern> resources =
            addRoleBindings.get(principal).get(role);
        assignUserResourceRole(testScope, principal, role,
            resources);
      }
    }

    // s1 is left out here, so if it were returned, the subset check below would fail for
    // USER_ADMIN.
    Map<KafkaPrincipal,
        Map<String, List<ResourcePattern>>> expectedResults = ImmutableMap.of(
        testUserPrincipal, ImmutableMap.of("ResourceOwner", asList(
        new ResourcePattern(
            "Topic", "stream", PREFIXED))),
        USER_ADMIN,
        ImmutableMap.of("DeveloperRead", asList(
            new ResourcePattern(
                "Topic", "stream1", LITERAL)),
            "DeveloperWrite", asList(
            new ResourcePattern(
                "Topic", "stream2", LITERAL))
        ));

    V1RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(testUserPrincipal,
            null, testScope).execute();

    assertEquals(200, response.code());
    Map<KafkaPrincipal,
        List<ManagedResourceBinding>> result = response.body()
        .getResourceRoleBindings();
    // Two principals are expected, the test user and USER_ADMIN.
    assertEquals(expectedResults.keySet().size(), result.size());
    for (KafkaPrincipal principal :
        expectedResults.keySet()) {
      Map<String, List<ResourcePattern>> rolesAndResources =
          expectedResults.get(principal);
      List<ManagedResourceBinding> expectedRolesAndResources =
          new ArrayList<>();
      for (String role : rolesAndResources.keySet()) {
        rolesAndResources.get(role).forEach(resource ->
            expectedRolesAndResources.add(new ManagedResourceBinding(
                role, resource, true)));
      }
      Assert.assertTrue(String.format("Expected: %s, \nbut got: %s ",
          expectedRolesAndResources,
          result.get(principal)),
          expectedRolesAndResources.containsAll(result.get(principal)));
    }
  }

  /**
   * One principal holding a cluster role and two resource roles, checking that the flag differs
   * per binding. SecurityAdmin and DeveloperRead on t1 come back false, while ResourceOwner on t2
   * comes back true.
   */
  @Test
  public void test_listRoleBindingsThatIncludeDifferentAlterAccess() throws IOException {
    KafkaPrincipal testUserPrincipal =
        RoleCrudUtil.userPrincipal("testUserPrincipal-" + getUniqueInteger());
    MdsScope testScope =
        ScopeBuilder.withKafka("kafka-" + getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());
    ResourcePattern t1 = new ResourcePattern("Topic", "t1", LITERAL);
    ResourcePattern t2 = new ResourcePattern("Topic", "t2", LITERAL);

    // No roles are given to USER_ADMIN in this scope, so each map is expected to have only the
    // test user as a key.
    assignClusterRole(brokerUserClient, testScope, testUserPrincipal, "SecurityAdmin");
    assignUserResourceRole(testScope, testUserPrincipal, "DeveloperRead", Arrays.asList(t1));
    assignUserResourceRole(testScope, testUserPrincipal, "ResourceOwner", Arrays.asList(t2));

    V1RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(testUserPrincipal,
            null, testScope).execute();
    assertEquals(200, response.code());

    Map<KafkaPrincipal,
        List<ManagedClusterBinding>> clusterRoleBindings = response.body()
        .getClusterRoleBindings();
    Map<KafkaPrincipal,
        List<ManagedResourceBinding>> resourceRoleBindings = response.body()
        .getResourceRoleBindings();
    Assert.assertEquals(1, clusterRoleBindings.keySet().size());
    Assert.assertEquals(1, clusterRoleBindings.get(testUserPrincipal).size());
    Assert.assertEquals(
        new ManagedClusterBinding("SecurityAdmin", false),
        clusterRoleBindings.get(testUserPrincipal).get(0));

    Assert.assertEquals(1, resourceRoleBindings.keySet().size());
    Assert.assertEquals(2, resourceRoleBindings.get(testUserPrincipal).size());
    // Keyed by role name. Collectors.toMap throws on a duplicate key, which cannot happen here
    // because the two roles differ.
    Map<String,
        ManagedResourceBinding> resourceBindingsByRole =
        resourceRoleBindings.get(testUserPrincipal).stream()
            .collect(Collectors.toMap(ManagedResourceBinding::getRole, r -> r));

    Assert.assertEquals(
        new ManagedResourceBinding("DeveloperRead", t1, false),
        resourceBindingsByRole.get("DeveloperRead"));
    Assert.assertEquals(
        new ManagedResourceBinding("ResourceOwner", t2, true),
        resourceBindingsByRole.get("ResourceOwner"));
  }

  /**
   * Queries with resource type "Topic". Cluster bindings must be empty, and only topic bindings
   * under the test user's "stream" prefix are expected: its own ResourceOwner on stream and
   * USER_ADMIN's DeveloperRead on stream1. Group bindings, prefixed or literal, are not listed.
   */
  @Test
  public void test_listManagedResourceRoleBindingsWithResourceType() throws IOException {
    KafkaPrincipal testUserPrincipal =
        RoleCrudUtil.userPrincipal("testUser-" + getUniqueInteger());
    MdsScope testScope =
        ScopeBuilder.withKafka("kafka-" + getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());
    // This UserAdmin grant is on the shared kafka1 scope, not on testScope, which is the scope
    // queried below.
    assignClusterRole(brokerUserClient, KAFKA_CLUSTER, testUserPrincipal,
        "UserAdmin");
    Map<KafkaPrincipal,
        Map<String, List<ResourcePattern>>> addRoleBindings =
        ImmutableMap.of(testUserPrincipal,
            ImmutableMap.of("ResourceOwner",
                asList(new ResourcePattern("Topic", "stream", PREFIXED),
                    new ResourcePattern(
                        "Group", "group", PREFIXED))), USER_ADMIN,
            
            ImmutableMap.of("DeveloperRead",
                asList(
                    new ResourcePattern(
                        "Topic", "stream1", LITERAL)),
                "DeveloperWrite",
                asList(
                    new ResourcePattern(
                        "Group", "group1", LITERAL))));

    for (KafkaPrincipal principal : addRoleBindings.keySet()) {
      for (String role : addRoleBindings.get(principal).keySet()) {
        List<ResourcePattern> resources =
            addRoleBindings.get(principal).get(role);
        assignUserResourceRole(testScope, principal, role,
            resources);
      }
    }

    // Lists no Group patterns, so any returned Group binding would fail the subset check.
    Map<KafkaPrincipal,
        Map<String, List<ResourcePattern>>> expectedResults = ImmutableMap.of(
        testUserPrincipal, ImmutableMap.of("ResourceOwner", asList(
        new ResourcePattern(
            "Topic", "stream", PREFIXED))),
        USER_ADMIN,
        ImmutableMap.of("DeveloperRead", asList(
            new ResourcePattern(
                "Topic", "stream1", LITERAL))));

    V1RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(testUserPrincipal,
            "Topic", testScope).execute();

    assertEquals(200, response.code());
    // An empty cluster map is required even though the test user holds UserAdmin, since that grant
    // is in a different scope.
    Assert.assertTrue(response.body()
        .getClusterRoleBindings().isEmpty());

    Map<KafkaPrincipal,
        List<ManagedResourceBinding>> result = response.body()
        .getResourceRoleBindings();
    assertEquals(expectedResults.keySet().size(), result.size());
    for (KafkaPrincipal principal :
        expectedResults.keySet()) {
      Map<String, List<ResourcePattern>> rolesAndResources =
          expectedResults.get(principal);
      List<ManagedResourceBinding> expectedRolesAndResources =
          new ArrayList<>();
      for (String role : rolesAndResources.keySet()) {
        rolesAndResources.get(role).forEach(resource ->
            expectedRolesAndResources.add(new ManagedResourceBinding(
                role, resource, true)));
      }
      Assert.assertTrue(
          String.format("Expected: %s, \nbut got: %s ", expectedRolesAndResources,
              result.get(principal)),
          expectedRolesAndResources.containsAll(result.get(principal)));
    }
  }


  /**
   * Grants the role on the given patterns in the given scope through the broker client and fails
   * the calling test unless MDS answers 204. The principal is sent as its toString form, which for
   * KafkaPrincipal is the type and name joined by a colon.
   */
  private void assignUserResourceRole(MdsScope assignedScope,
      KafkaPrincipal principal,
      String resourceRole,
      List<ResourcePattern> resourcePatterns) throws IOException {
    int responseCode = brokerUserClient.addRoleResourcesForPrincipal(principal.toString(),
        resourceRole,
        new ResourcesRequest(assignedScope, resourcePatterns)).execute().code();
    Assert.assertEquals(204, responseCode);
  }
}
