/*
 * Integration tests for the principal-scoped managed role binding lookup of an RBAC REST service,
 * run against a live cluster that authenticates through an embedded LDAP server. The class setup
 * starts LDAP, creates the broker and cross-cluster admin users, starts the clusters, finds the
 * bound service port and polls until the service answers. Each test then makes its own uniquely
 * named user and Kafka scope and grants cluster or resource roles through the shared broker-user
 * client. It then queries the lookup as the test user and compares the cluster and resource
 * binding maps in the response with what that role should manage.
 */
package integration.rbacapi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.ManagedRoleBindings.ManagedClusterBinding;
import io.confluent.rbacapi.entities.ManagedRoleBindings.ManagedResourceBinding;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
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

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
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
 * Methods in this class may run concurrently, so the static fields are written only in setup, and
 * each test builds its bindings inside a scope with a unique cluster name.
 */
@Test(groups = "classParallelTests")
public class ManagedResourceLookupTest {
  /**
   * Identity of the client that performs every role grant; setUp creates an LDAP user with this
   * same name.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * Shared by all tests, but each test grants it roles only inside that test's fresh scope, so its
   * expected bindings are counted per scope.
   */
  private static final KafkaPrincipal USER_ADMIN = userPrincipal("cross_cluster_user_admin");

  private static RbacClusters rbacClusters;
  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;
  /**
   * Set in setUp and read by buildRestApi, so no client may be built before setup finishes;
   * teardown releases it.
   */
  private static int actualMdsPort;
  /**
   * Used by both assignment helpers, so every grant in every test is made as the broker user.
   */
  private static RbacRestApi brokerUserClient;
  /**
   * A fixed scope apart from the per-test scopes; only the resource-type test grants a role here.
   */
  private static Scope KAFKA_CLUSTER = ScopeBuilder.withKafka("kafka1").build();

  /**
   * Every principal in these tests uses the "User" principal type, so its toString form and
   * map-key equality are consistent across the helpers and the assertions.
   */
  private static KafkaPrincipal userPrincipal(String username) {
    return new KafkaPrincipal("User", username);
  }

  /**
   * Passes the principal's name for both of the factory's last two arguments, the same way the
   * broker-user client is built in setUp.
   */
  private static RbacRestApi buildRestApi(KafkaPrincipal principal) {
    return RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        principal.getName(),
        principal.getName());
  }

  @BeforeClass
  public static void setUp() throws Exception {
    // start some pre-set ldap users
    ldapServer = LdapServer.defaultServerNoUsers().start();
    // The port is read only after start, since the server chooses it when it binds.
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // These users must exist before the clusters start, because the cluster configuration points
    // at this LDAP port and names "kafka" as the broker user.
    ldapCrud.createUsers(Arrays.asList("kafka", USER_ADMIN.getName()));

    // start cluster services
    rbacClusters = new RbacClusters(KafkaConfigTool.justLDAP(actualLdapPort, "kafka"));
    // Read after the clusters start, since only then is the service bound to its actual port.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // Built before the wait below, because the wait polls through this client.
    brokerUserClient =
        RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER, BROKER_USER);
    // wait for server to come up
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(
            () -> {
              // Connection refusals are ignored while the service is still starting; if no
              // successful call happens within 30 seconds, Awaitility throws and setup fails.
              return brokerUserClient.getRoleNames().execute().isSuccessful();
            });
  }

  @AfterClass
  public static void teardownClass() {
    // LDAP is stopped first, then the clusters, and the service port is handed back last.
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * With parallel set, the rows run as concurrent test invocations, which is why each invocation
   * creates its own user and scope.
   */
  @DataProvider(parallel = true)
  public static Object[][] clusterRolesWithDescribeAccessListManagedClusterBindings() {
    // Each row holds the caller's cluster role and the expected alter flag. For example, the row
    // SecurityAdmin/false expects both listed bindings to carry false.
    return new Object[][]{{"SystemAdmin", true}, {"UserAdmin", true}, {"SecurityAdmin", false}};
  }

  /**
   * The same canAlterAccess value is expected on the admin's binding and on the caller's own
   * binding, so the flag tracks the caller's role rather than the role being listed.
   */
  @Test(dataProvider = "clusterRolesWithDescribeAccessListManagedClusterBindings")
  public void test_clusterRolesWithDescribeAccessListManagedClusterBindings(
      String role, boolean canAlterAccess
  ) throws IOException {
    // Unique suffixes keep the parallel invocations from seeing each other's users or bindings.
    KafkaPrincipal testUserPrincipal =
        userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    Scope testScope =
        ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    // The caller must exist in LDAP before it can make the lookup request below.
    ldapCrud.createUser(testUserPrincipal.getName());

    // Given some role bindings exist
    // UserAdmin role bindings for testScope
    assignUserClusterRole(testScope, USER_ADMIN, "UserAdmin");
    // RoleBindings on testScope for the testUserPrincipal
    assignUserClusterRole(testScope, testUserPrincipal, role);

    // When testUserPrincipal calls the lookup api on testScope
    RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
    // A null resource type is passed here, unlike the "Topic" filter in the resource-type test.
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(testUserPrincipal, null, testScope)
        .execute();

    // Then the lookup api should return appropriate role bindings
    Assert.assertEquals(200, response.code());
    // Keyed by principal; each value holds that principal's cluster-level bindings in the queried
    // scope.
    Map<KafkaPrincipal,
        List<ManagedRoleBindings.ManagedClusterBinding>> result =
        response.body().getClusterRoleBindings();

    //Both UserAdmin and testUserPrincipal should return bindings for Describe Access role
    Assert.assertEquals(2, result.size());
    // Exactly two keys are expected: the admin granted UserAdmin and the caller granted the row's
    // role.
    List<ManagedClusterBinding> userAdminRoles = result.get(USER_ADMIN);
    Assert.assertEquals(1, userAdminRoles.size());
    // Equality compares the role name and the alter flag. For the UserAdmin row, the expected
    // value is UserAdmin with true.
    Assert.assertEquals(
        new ManagedClusterBinding(
            "UserAdmin", canAlterAccess),
        userAdminRoles.get(0));

    List<ManagedClusterBinding> testUserRoles = result.get(testUserPrincipal);
    Assert.assertEquals(1, testUserRoles.size());
    Assert.assertEquals(
        new ManagedClusterBinding(
            role,
            canAlterAccess),
        testUserRoles.get(0));
  }

  @DataProvider(parallel = true)
  public static Object[][] clusterRolesWithoutDescribeAccessDoNotListAnyManagedClusterBinding() {
    // Each row holds only the caller's role; both rows expect an empty cluster binding map.
    return new Object[][]{{"ClusterAdmin"}, {"Operator"}};
  }

  @Test(dataProvider = "clusterRolesWithoutDescribeAccessDoNotListAnyManagedClusterBinding")
  public void test_clusterRolesWithoutDescribeAccessDoNotListAnyManagedClusterBinding(
      String role
  ) throws IOException {
    // Fresh names again, because these rows also run in parallel.
    KafkaPrincipal testUserPrincipal =
        userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    Scope testScope =
        ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());
    // Given some role bindings exist
    // UserAdmin role bindings for testScope
    assignUserClusterRole(testScope, USER_ADMIN, "UserAdmin");
    // RoleBindings on testScope for the testUserPrincipal
    assignUserClusterRole(testScope, testUserPrincipal, role);

    // When testUserPrincipal calls the lookup api on testScope
    RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
    // The lookup is still made within the caller's own scope, where UserAdmin was granted to the
    // admin principal.
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(testUserPrincipal, null, testScope)
        .execute();

    // Then the lookup api should not return any role bindings
    Assert.assertEquals(200, response.code());
    Map<KafkaPrincipal,
        List<ManagedRoleBindings.ManagedClusterBinding>> result =
        response.body().getClusterRoleBindings();

    // The map is present but empty; size is called on it, so a null map would fail here too.
    Assert.assertEquals(0, result.size());
  }

  @Test
  public void test_resourceOwnerRoleOnClusterTypeShouldNotListClusterRoleBindings()
      throws IOException {
    // The caller gets a resource-level ResourceOwner on the Cluster resource instead of a cluster
    // role.
    KafkaPrincipal testUserPrincipal =
        userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    Scope testScope =
        ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());

    // Given some role bindings exist
    // UserAdmin role bindings for testScope
    assignUserClusterRole(testScope, USER_ADMIN, "UserAdmin");
    // Cluster ResourceOwner role bindings for testScope for the testUserPrincipal
    assignUserResourceRole(testScope, testUserPrincipal,
        "ResourceOwner",
        Arrays.asList(
            new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)
        )
    );

    // When testUserPrincipal calls the lookup api on testScope
    RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
    // The grant above is a resource binding, so only the cluster binding map is checked here.
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(testUserPrincipal, null, testScope)
        .execute();

    // Then the lookup api should not return any cluster role bindings
    Assert.assertEquals(200, response.code());
    Map<KafkaPrincipal,
        List<ManagedRoleBindings.ManagedClusterBinding>> result =
        response.body().getClusterRoleBindings();
    // Even with the admin holding UserAdmin in this scope, owning the Cluster resource lists no
    // cluster bindings.
    Assert.assertEquals(0, result.size());
  }

  @Test
  public void test_resourceOwnerRoleOnClusterTypeListShouldNotManagedOtherResourceBindings()
      throws IOException {
    KafkaPrincipal testUserPrincipal =
        userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    Scope testScope =
        ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());

    // Given some role bindings exist
    // Cluster ResourceOwner role bindings for testScope for the testUserPrincipal
    ResourcePattern kafkaCluster = new ResourcePattern("Cluster", "kafka-cluster",
        PatternType.LITERAL);
    // Owner of the Cluster resource pattern in the test scope.
    assignUserResourceRole(testScope, testUserPrincipal,
        "ResourceOwner",
        Collections.singletonList(kafkaCluster));
    // The caller's own topic reads on t1 and t2; they are not expected in the result.
    assignUserResourceRole(testScope, testUserPrincipal,
        "DeveloperRead",
        Arrays.asList(
            new ResourcePattern("Topic", "t2", PatternType.LITERAL),
            new ResourcePattern("Topic", "t1", PatternType.LITERAL)
        )
    );
    // The admin's topic reads on t3 and t4, which the caller does not own.
    assignUserResourceRole(testScope, USER_ADMIN,
        "DeveloperRead",
        Arrays.asList(
            new ResourcePattern("Topic", "t4", PatternType.LITERAL),
            new ResourcePattern("Topic", "t3", PatternType.LITERAL)
        )
    );
    // When testUserPrincipal calls the lookup api on testScope
    RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(testUserPrincipal, null, testScope)
        .execute();

    // Then the lookup api should return appropriate role bindings
    Assert.assertEquals(200, response.code());
    Map<KafkaPrincipal,
        List<ManagedResourceBinding>> result =
        response.body().getResourceRoleBindings();
    // Only the caller's key is expected. Of its three bindings (ResourceOwner on the cluster plus
    // DeveloperRead on t1 and t2), only the cluster ownership is listed, with the alter flag true.
    Assert.assertEquals(1, result.size());
    Assert.assertEquals(1, result.get(testUserPrincipal).size());
    Assert.assertEquals(new ManagedResourceBinding("ResourceOwner", kafkaCluster, true),
        result.get(testUserPrincipal).get(0));
  }

  @Test
  public void test_resourceOwnerRoleOnLiteralTopicListOtherUsersBindingsOnThatTopic()
      throws IOException {
    KafkaPrincipal testUserPrincipal =
        userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    Scope testScope =
        ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());

    // Given some role bindings exist
    Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> addRoleBindings = ImmutableMap.of(
        testUserPrincipal,
        ImmutableMap.of(
            "ResourceOwner",
            Arrays.asList(
                new ResourcePattern("Topic", "t1", PatternType.LITERAL)
            )),
        USER_ADMIN,
        ImmutableMap.of(
            "DeveloperRead",
            Arrays.asList(
                new ResourcePattern("Topic", "t1", PatternType.LITERAL),
                new ResourcePattern("Topic", "t2", PatternType.LITERAL),
                new ResourcePattern("Topic", "t3", PatternType.LITERAL)
            ))
    );
    // ImmutableMap keeps insertion order, so grants go out caller first; each role is granted with
    // all of its patterns in one request.
    for (KafkaPrincipal principal : addRoleBindings.keySet()) {
      for (String role : addRoleBindings.get(principal).keySet()) {
        List<ResourcePattern> resources = addRoleBindings.get(principal).get(role);
        assignUserResourceRole(testScope, principal, role, resources);
      }
    }
    // These are the role bindings that should be listed
    Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> expectedResults = ImmutableMap.of(
        testUserPrincipal,
        ImmutableMap.of(
            "ResourceOwner",
            Arrays.asList(new ResourcePattern("Topic", "t1", PatternType.LITERAL))
        ),
        USER_ADMIN,
        ImmutableMap.of(
            "DeveloperRead",
            Arrays.asList(
                new ResourcePattern("Topic", "t1", PatternType.LITERAL)
            )));

    // When testUserPrincipal calls the lookup api on testScope
    RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
    // The caller owns literal topic t1, so only bindings on t1 are expected back.
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(testUserPrincipal, null, testScope)
        .execute();

    // Then the lookup api should return appropriate role bindings
    Assert.assertEquals(200, response.code());
    Map<KafkaPrincipal,
        List<ManagedResourceBinding>> result =
        response.body().getResourceRoleBindings();
    // Two keys are expected. The admin reads t1, t2 and t3, but only its t1 binding should be
    // listed, because that is the one topic the caller owns.
    Assert.assertEquals(expectedResults.keySet().size(), result.size());
    for (KafkaPrincipal principal : expectedResults.keySet()) {
      Map<String, List<ResourcePattern>> rolesAndResources = expectedResults.get(principal);
      // The expected list is flattened from role to pattern into bindings that all carry alter
      // true.
      List<ManagedRoleBindings.ManagedResourceBinding> expectedRolesAndResources = new ArrayList<>();
      for (String role : rolesAndResources.keySet()) {
        rolesAndResources.get(role).forEach(resource -> expectedRolesAndResources
            .add(new ManagedResourceBinding(role, resource, true)));
      }
      // Passes when every returned binding for the principal is among the expected ones; together
      // with the key count above, this limits what the lookup may return.
      assertTrue(
          String.format("Expected: %s, \nbut got: %s ",
              expectedRolesAndResources, result.get(principal)),
          expectedRolesAndResources.containsAll((result.get(principal)))
      );
    }
  }

  @Test
  public void test_resourceOwnerRoleOnPrefixedTopicListOtherUsersBindingsOnThosePrefixedTopics()
      throws IOException {
    KafkaPrincipal testUserPrincipal =
        userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    Scope testScope =
        ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());

    // Given some role bindings exist
    Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> addRoleBindings = ImmutableMap.of(
        testUserPrincipal,
        ImmutableMap.of(
            "ResourceOwner",
            Arrays.asList(
                new ResourcePattern("Topic", "stream", PatternType.PREFIXED)
            )),
        USER_ADMIN,
        ImmutableMap.of(
            "DeveloperRead",
            Arrays.asList(
                new ResourcePattern("Topic", "stream1", PatternType.LITERAL)
            ),
            "DeveloperWrite",
            Arrays.asList(
                new ResourcePattern("Topic", "stream2", PatternType.LITERAL)
            ),
            "ResourceOwner",
            Arrays.asList(
                new ResourcePattern("Topic", "s1", PatternType.LITERAL)
            ))
    );
    // Grants the admin three roles. The caller's prefixed owner pattern "stream" covers the
    // literal topics stream1 and stream2 but not s1, so the admin's s1 ownership is left out of
    // the expected results.
    for (KafkaPrincipal principal : addRoleBindings.keySet()) {
      for (String role : addRoleBindings.get(principal).keySet()) {
        List<ResourcePattern> resources = addRoleBindings.get(principal).get(role);
        assignUserResourceRole(testScope, principal, role, resources);
      }
    }
    // These are the role bindings that should be listed
    Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> expectedResults = ImmutableMap.of(
        testUserPrincipal,
        ImmutableMap.of(
            "ResourceOwner",
            Arrays.asList(new ResourcePattern("Topic", "stream", PatternType.PREFIXED))
        ),
        USER_ADMIN,
        ImmutableMap.of(
            "DeveloperRead",
            Arrays.asList(
                new ResourcePattern("Topic", "stream1", PatternType.LITERAL)
            ),
            "DeveloperWrite",
            Arrays.asList(
                new ResourcePattern("Topic", "stream2", PatternType.LITERAL)
            )));

    // When testUserPrincipal calls the lookup api on testScope
    RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
    // No resource-type filter is applied, so every resource type the caller manages is considered.
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(testUserPrincipal, null, testScope)
        .execute();

    // Then the lookup api should return appropriate role bindings
    Assert.assertEquals(200, response.code());
    Map<KafkaPrincipal,
        List<ManagedResourceBinding>> result =
        response.body().getResourceRoleBindings();
    // Both principals appear. The admin's two expected bindings are DeveloperRead on stream1 and
    // DeveloperWrite on stream2.
    Assert.assertEquals(expectedResults.keySet().size(), result.size());
    for (KafkaPrincipal principal : expectedResults.keySet()) {
      Map<String, List<ResourcePattern>> rolesAndResources = expectedResults.get(principal);
      List<ManagedRoleBindings.ManagedResourceBinding> expectedRolesAndResources = new ArrayList<>();
      for (String role : rolesAndResources.keySet()) {
        rolesAndResources.get(role).forEach(resource -> expectedRolesAndResources
            .add(new ManagedResourceBinding(role, resource, true)));
      }
      // The same subset check as the literal-topic test, applied to the prefixed-match bindings.
      assertTrue(
          String.format("Expected: %s, \nbut got: %s ",
              expectedRolesAndResources, result.get(principal)),
          expectedRolesAndResources.containsAll((result.get(principal)))
      );
    }
  }

  @Test
  public void test_listRoleBindingsThatIncludeDifferentAlterAccess() throws IOException {
    // A different name prefix from the other tests, still made unique by the counter.
    KafkaPrincipal testUserPrincipal =
        userPrincipal("testUserPrincipal-" + TestIndependenceUtil.getUniqueInteger());
    Scope testScope =
        ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());

    ResourcePattern t1 = new ResourcePattern("Topic", "t1", PatternType.LITERAL);
    ResourcePattern t2 = new ResourcePattern("Topic", "t2", PatternType.LITERAL);

    // Given some role bindings exist
    assignUserClusterRole(testScope, testUserPrincipal, "SecurityAdmin");
    // A read role on t1, expected back with alter false.
    assignUserResourceRole(testScope, testUserPrincipal, "DeveloperRead", Arrays.asList(t1));
    // Ownership of t2, expected back with alter true.
    assignUserResourceRole(testScope, testUserPrincipal, "ResourceOwner", Arrays.asList(t2));

    // When testUserPrincipal calls the lookup api on testScope
    RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(testUserPrincipal, null, testScope)
        .execute();
    // The same response carries both maps, so one lookup checks the cluster bindings and the
    // resource bindings.
    assertEquals(200, response.code());
    Map<KafkaPrincipal,
        List<ManagedClusterBinding>> clusterRoleBindings =
        response.body().getClusterRoleBindings();
    Map<KafkaPrincipal,
        List<ManagedResourceBinding>> resourceRoleBindings =
        response.body().getResourceRoleBindings();
    // SecurityAdmin is listed for the caller with alter false, matching the SecurityAdmin row in
    // the first data provider.
    assertEquals(1, clusterRoleBindings.keySet().size());
    assertEquals(1, clusterRoleBindings.get(testUserPrincipal).size());
    assertEquals(new ManagedClusterBinding("SecurityAdmin", false), clusterRoleBindings.get(testUserPrincipal).get(0));

    assertEquals(1, resourceRoleBindings.keySet().size());
    // Both of the caller's resource bindings are listed, even the read-only one, each with its own
    // alter flag.
    assertEquals(2, resourceRoleBindings.get(testUserPrincipal).size());
    // Verify the DeveloperRead and ResourceOwner bindings
    Map<String, ManagedResourceBinding> resourceBindingsByRole =
        resourceRoleBindings.get(testUserPrincipal).stream().collect(Collectors.toMap(
            ManagedResourceBinding::getRole,
            b -> b
        ));
    // toMap throws on a duplicate key, which works here because the two listed bindings have
    // different roles. DeveloperRead on t1 carries false and ResourceOwner on t2 carries true.
    assertEquals(
        new ManagedResourceBinding("DeveloperRead", t1, false),
        resourceBindingsByRole.get("DeveloperRead")
    );

    assertEquals(
        new ManagedResourceBinding("ResourceOwner", t2, true),
        resourceBindingsByRole.get("ResourceOwner")
    );
  }

  @Test
  public void test_listManagedResourceRoleBindingsWithResourceType() throws IOException {
    KafkaPrincipal testUserPrincipal =
        userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    Scope testScope =
        ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());

    // UserAdmin is granted on the fixed kafka1 scope, not on testScope, so the lookup below sees
    // no cluster binding for the caller.
    assignUserClusterRole(KAFKA_CLUSTER, testUserPrincipal, "UserAdmin");
    // Given some role bindings exist
    Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> addRoleBindings = ImmutableMap.of(
        testUserPrincipal,
        ImmutableMap.of(
            "ResourceOwner",
            Arrays.asList(
                new ResourcePattern("Topic", "stream", PatternType.PREFIXED),
                new ResourcePattern("Group", "group", PatternType.PREFIXED)
            )),
        USER_ADMIN,
        ImmutableMap.of(
            "DeveloperRead",
            Arrays.asList(
                new ResourcePattern("Topic", "stream1", PatternType.LITERAL)
            ),
            "DeveloperWrite",
            Arrays.asList(
                new ResourcePattern("Group", "group1", PatternType.LITERAL)
            )));
    // Grants owner patterns for Topic and Group to the caller, and a Topic read plus a Group write
    // to the admin.
    for (KafkaPrincipal principal : addRoleBindings.keySet()) {
      for (String role : addRoleBindings.get(principal).keySet()) {
        List<ResourcePattern> resources = addRoleBindings.get(principal).get(role);
        assignUserResourceRole(testScope, principal, role, resources);
      }
    }
    // These are the role bindings that should be listed
    Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> expectedResults = ImmutableMap.of(
        testUserPrincipal,
        ImmutableMap.of(
            "ResourceOwner",
            Arrays.asList(new ResourcePattern("Topic", "stream", PatternType.PREFIXED))
        ),
        USER_ADMIN,
        ImmutableMap.of(
            "DeveloperRead",
            Arrays.asList(
                new ResourcePattern("Topic", "stream1", PatternType.LITERAL)
            )));

    // When testUserPrincipal calls the lookup api on testScope
    RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
    // The "Topic" filter drops every Group binding, so the caller's group ownership and the
    // admin's group1 write are left out of the expected results.
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(testUserPrincipal, "Topic", testScope)
        .execute();

    // Then the lookup api should return appropriate role bindings
    Assert.assertEquals(200, response.code());
    // With a resource type given, the cluster binding map is expected to be empty.
    Assert.assertTrue(response.body().getClusterRoleBindings().isEmpty());
    Map<KafkaPrincipal,
        List<ManagedResourceBinding>> result =
        response.body().getResourceRoleBindings();
    // Two keys remain after filtering; each has only topic bindings covered by the prefix
    // "stream".
    Assert.assertEquals(expectedResults.keySet().size(), result.size());
    for (KafkaPrincipal principal : expectedResults.keySet()) {
      Map<String, List<ResourcePattern>> rolesAndResources = expectedResults.get(principal);
      List<ManagedRoleBindings.ManagedResourceBinding> expectedRolesAndResources = new ArrayList<>();
      for (String role : rolesAndResources.keySet()) {
        rolesAndResources.get(role).forEach(resource -> expectedRolesAndResources
            .add(new ManagedResourceBinding(role, resource, true)));
      }
      // The same subset check, now over the topic-filtered bindings.
      assertTrue(
          String.format("Expected: %s, \nbut got: %s ",
              expectedRolesAndResources, result.get(principal)),
          expectedRolesAndResources.containsAll((result.get(principal)))
      );
    }
  }

  /**
   * Grants a cluster role in the given scope as the broker user, passing the principal in its
   * toString form; the test fails at once unless the service answers 204.
   */
  private void assignUserClusterRole(
      Scope targetScope, KafkaPrincipal principal, String clusterRole
  ) throws IOException {
    int responseCode =
        brokerUserClient
            .addClusterRoleForPrincipal(principal.toString(), clusterRole, targetScope)
            .execute()
            .code();
    // A grant that fails stops the test here, before any lookup runs against missing bindings.
    Assert.assertEquals(204, responseCode);
  }

  /**
   * Grants one role on every given pattern in one request, made as the broker user.
   */
  private void assignUserResourceRole(
      Scope assignedScope,
      KafkaPrincipal principal,
      String resourceRole,
      List<ResourcePattern> resourcePatterns) throws IOException {
    // The scope and patterns travel together in the request body, while the principal and role go
    // as separate arguments.
    int responseCode = brokerUserClient
        .addRoleResourcesForPrincipal(
            principal.toString(),
            resourceRole,
            new ResourcesRequest(assignedScope, resourcePatterns))
        .execute()
        .code();
    // Any code other than 204, including an error status, fails the calling test at this point.
    Assert.assertEquals(204, responseCode);
  }
}
