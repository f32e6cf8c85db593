/*
 * Checks which registry clusters each kind of role binding lets a user see through the MDS cluster
 * listing, and whether each one comes back in full or redacted. setUp starts an LDAP server and
 * RBAC clusters whose MDS registry is preloaded with the stub clusters, and builds a super-user
 * client that every test uses to grant roles. Each test creates a uniquely named LDAP user,
 * sometimes with a group, and binds cluster or resource roles on chosen scopes. It then calls
 * validateClusterRegistry, which lists clusters as that user and compares them with the expected
 * full and redacted sets. The LDAP server, clusters, port and super-user client are created once
 * and shared by tests that may run in parallel.
 */
package integration.rbacapi.api;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;

import com.google.common.collect.Sets;

import functional.stubs.StubApplicationUtil;

import integration.rbacapi.api.v1.ClusterRegistryReconfigureTest;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.common.resource.PatternType;
import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Call;
import retrofit2.Response;

import utils.ClusterInfoUtil;
import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.RoleCrudUtil;
import utils.ScopeBuilder;

/** Auth flow tests focused on comprehensively exercising the matrix of sys admin / user based role
 * bindings and mapping to legitimate vs. redacted access. */
@Test(groups = "classParallelTests")
public class ClusterRegistryVisibilityTest {

  /**
   * Principal created in LDAP before the clusters start and passed to KafkaConfigTool.justLDAP;
   * the client built for it is the one that assigns every role and sees every cluster unredacted.
   */
  private static final String BROKER_USER = "kafka";

  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;

  private V1RbacRestApi brokerSuperUserClient;
  private int actualMdsPort;

  /**
   * Expected listing result for a binding: NO_ACCESS means the cluster is absent, REDACTED_ACCESS
   * means it appears only in its redact() form, FULL_ACCESS means it appears unchanged.
   */
  private enum ReadLevel {
    NO_ACCESS,
    REDACTED_ACCESS,
    FULL_ACCESS
  }

  @BeforeClass
  public void setUp() throws Exception {
    // The server starts without users, so every principal, including the broker user, must be
    // created explicitly before use.
    this.ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    this.ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // Must run before the RbacClusters are built, because their LDAP config names this user.
    this.ldapCrud.createUser(BROKER_USER);
    RbacClusters.Config rbacClustersConfig =
        KafkaConfigTool.justLDAP(actualLdapPort, BROKER_USER);
    // Seeds the MDS cluster registry with the stub JSON, so the clusters the server lists match
    // StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS, which the tests use as expected
    // values.
    rbacClustersConfig.overrideMetadataBrokerConfig(
        "confluent.metadata.server.cluster.registry.clusters",
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);
    this.rbacClusters = new RbacClusters(rbacClustersConfig);
    // The MDS port is resolved only after the clusters are up; it is handed back in tearDown.
    this.actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    this.brokerSuperUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER);
  }

  @AfterClass
  public void tearDown() {
    // Stops LDAP, shuts the clusters down and releases the MDS port looked up in setUp.
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @DataProvider
  public Object[][] superUser_FilterClustersByType() {
    // The registry holds one cluster of each of the four types, so a typed filter returns 1 and
    // NOT_SPECIFIED returns all 4.
    return new Object[][] {
        { ClusterType.CONNECT_CLUSTER,         1 },
        { ClusterType.KAFKA_CLUSTER,           1 },
        { ClusterType.KSQL_CLUSTER,            1 },
        { ClusterType.SCHEMA_REGISTRY_CLUSTER, 1 },
        { ClusterType.NOT_SPECIFIED,           4 }};
  }

  @Test(dataProvider = "superUser_FilterClustersByType")
  public void brokerAdmin_FilterClustersByTypeTest(
      ClusterType clusterType,
      int expectedNumClusters) throws Throwable {
    // execute() runs the call synchronously; body() can be null on an error response, which the
    // notNullValue check catches.
    List<ClusterInfo> clusters = brokerSuperUserClient.getClusters(clusterType).execute().body();
    assertThat(clusters, notNullValue());
    assertThat(clusters.size(), is(expectedNumClusters));
    // Uses the Java assert keyword, which is evaluated only when the JVM runs with assertions
    // enabled.
    for (ClusterInfo cluster : clusters) {assert !ClusterInfoUtil.isRedacted(cluster);}
  }

  /** Parallel-safe DataProvider to supply list of MDS level cluster roles and the access level
   * to _all_ clusters they should be granted. */
  @DataProvider(parallel = true)
  public static Object[][] clusterRolesOnMdsReadAllAbility() {
    // A role on the metadata cluster itself: only SystemAdmin reveals the registry clusters, in
    // full; the other admin roles reveal none of them.
    return new Object[][] {
        {"SystemAdmin",   ReadLevel.FULL_ACCESS},
        {"ClusterAdmin",  ReadLevel.NO_ACCESS},
        {"Operator",      ReadLevel.NO_ACCESS},
        {"SecurityAdmin", ReadLevel.NO_ACCESS},
        {"UserAdmin",     ReadLevel.NO_ACCESS}};
  }

  @Test(dataProvider = "clusterRolesOnMdsReadAllAbility")
  public void otherMdsAdmins_ReadTest(String clusterRole, ReadLevel level) throws Throwable {
    // A unique suffix keeps parallel invocations from sharing a user and seeing each other's
    // bindings.
    final String testMdsClusterRoleUser =
        "mdsAdminUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testMdsClusterRoleUser);

    // Bind the user to targeted cluster role for MDS
    MdsScope mdsKafkaScope = new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()));
    RoleCrudUtil.assignClusterRole(brokerSuperUserClient,
        mdsKafkaScope, testMdsClusterRoleUser, clusterRole);

    // The expected full set for SystemAdmin is every stub cluster.
    Set<ClusterInfo> allClusters = new HashSet<>(
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.values());
    // NO_ACCESS falls to the default branch, where the user must see an empty list.
    switch (level) {
      case FULL_ACCESS: {
        validateClusterRegistry(allClusters, Collections.EMPTY_SET, testMdsClusterRoleUser);
        break;
      }
      case REDACTED_ACCESS: {
        validateClusterRegistry(Collections.EMPTY_SET, allClusters, testMdsClusterRoleUser);
        break;
      }
      default: {
        validateClusterRegistry(Collections.EMPTY_SET, Collections.EMPTY_SET, testMdsClusterRoleUser);
        break;
      }
    }
  }

  /** Parallel-safe DataProvider to supply list of cluster roles and the access level
   * to _only_ the cluster they are granted to. */
  @DataProvider(parallel = true)
  public static Object[][] clusterRolesOnOtherClustersCanSeeOnlyThose() {
    // A role on one registry cluster: SystemAdmin, ClusterAdmin and Operator reveal it in full,
    // UserAdmin and SecurityAdmin only redacted, and no other cluster is revealed either way.
    return new Object[][] {
        {"SystemAdmin",   ReadLevel.FULL_ACCESS},
        {"ClusterAdmin",  ReadLevel.FULL_ACCESS},
        {"Operator",      ReadLevel.FULL_ACCESS},
        {"UserAdmin",     ReadLevel.REDACTED_ACCESS},
        {"SecurityAdmin", ReadLevel.REDACTED_ACCESS}};
  }

  @Test(dataProvider = "clusterRolesOnOtherClustersCanSeeOnlyThose")
  public void testUserClusterRoleVisibility(
      String clusterRole, ReadLevel level) throws IOException {
    final String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    ClusterInfo testCluster =
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.CONNECT_CLUSTER);
    MdsScope testScope = new MdsScope(testCluster.getScope());
    RoleCrudUtil.assignClusterRole(brokerSuperUserClient, testScope, testUser, clusterRole);
    switch (level) {
      case FULL_ACCESS: {
        validateClusterRegistry(Collections.singleton(testCluster), Collections.EMPTY_SET, testUser);
        break;
      }
      case REDACTED_ACCESS: {
        validateClusterRegistry(Collections.EMPTY_SET, Collections.singleton(testCluster), testUser);
        break;
      }
      default: {
        validateClusterRegistry(Collections.EMPTY_SET, Collections.EMPTY_SET, testUser);
        break;
      }
    }
  }

  @Test(dataProvider = "clusterRolesOnOtherClustersCanSeeOnlyThose")
  public void testGroupClusterRoleVisibility(
      String clusterRole, ReadLevel level) throws IOException {
    final String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    final String testGroup = "testGroup-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createGroup(testGroup);
    // Membership is created in LDAP before the binding, so the user's access comes only through
    // the group.
    ldapCrud.addUserToGroup(testUser, testGroup);
    ClusterInfo testCluster =
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.KAFKA_CLUSTER);
    MdsScope testScope = new MdsScope(testCluster.getScope());
    // The "Group:" prefix makes the binding a group principal; the listing is then checked as the
    // member user, not as the group.
    RoleCrudUtil.assignClusterRole(brokerSuperUserClient, testScope,"Group:" + testGroup, clusterRole);
    switch (level) {
      case FULL_ACCESS: {
        validateClusterRegistry(Collections.singleton(testCluster), Collections.EMPTY_SET, testUser);
        break;
      }
      case REDACTED_ACCESS: {
        validateClusterRegistry(Collections.EMPTY_SET, Collections.singleton(testCluster), testUser);
        break;
      }
      default: {
        validateClusterRegistry(Collections.EMPTY_SET, Collections.EMPTY_SET, testUser);
        break;
      }
    }
  }

  /**
   * Any of these resource roles grants only redacted visibility of the cluster that contains the
   * resource.
   */
  @DataProvider(parallel = true)
  public static Object[][] resourceRoles() {
    return new Object[][] {
        {"ResourceOwner",    ReadLevel.REDACTED_ACCESS},
        {"DeveloperRead",    ReadLevel.REDACTED_ACCESS},
        {"DeveloperWrite",   ReadLevel.REDACTED_ACCESS},
        {"DeveloperManage",  ReadLevel.REDACTED_ACCESS}};
  }

  @Test(dataProvider = "resourceRoles")
  public void testUserResourceRoleVisibility(String resourceRole, ReadLevel level) throws IOException {
    final String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    ClusterInfo testCluster =
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.KAFKA_CLUSTER);
    MdsScope testScope = new MdsScope(testCluster.getScope());
    // A single literal topic t1 is enough for the Kafka cluster to show up, redacted.
    RoleCrudUtil.assignResourceRole(brokerSuperUserClient, testScope, testUser, resourceRole,
        RoleCrudUtil.newSingletonResource("Topic", "t1", PatternType.LITERAL));
    switch (level) {
      case FULL_ACCESS: {
        validateClusterRegistry(Collections.singleton(testCluster), Collections.EMPTY_SET, testUser);
        break;
      }
      case REDACTED_ACCESS: {
        validateClusterRegistry(Collections.EMPTY_SET, Collections.singleton(testCluster), testUser);
        break;
      }
      default: {
        validateClusterRegistry(Collections.EMPTY_SET, Collections.EMPTY_SET, testUser);
        break;
      }
    }
  }

  @Test(dataProvider = "resourceRoles")
  public void testGroupResourceRoleVisibility(String resourceRole, ReadLevel level) throws IOException {
    final String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    final String testGroup = "testGroup-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createGroup(testGroup);
    ldapCrud.addUserToGroup(testUser, testGroup);
    ClusterInfo testCluster =
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.KAFKA_CLUSTER);
    MdsScope testScope = new MdsScope(testCluster.getScope());
    // Same as the user variant, but the topic binding t2 goes to the group principal.
    RoleCrudUtil.assignResourceRole(brokerSuperUserClient, testScope,"Group:" + testGroup,
        resourceRole, RoleCrudUtil.newSingletonResource("Topic", "t2", PatternType.LITERAL));
    switch (level) {
      case FULL_ACCESS: {
        validateClusterRegistry(Collections.singleton(testCluster), Collections.EMPTY_SET, testUser);
        break;
      }
      case REDACTED_ACCESS: {
        validateClusterRegistry(Collections.EMPTY_SET, Collections.singleton(testCluster), testUser);
        break;
      }
      default: {
        validateClusterRegistry(Collections.EMPTY_SET, Collections.EMPTY_SET, testUser);
        break;
      }
    }
  }

  /**
   * Roles on two different clusters are judged per cluster: SystemAdmin on Connect yields Connect
   * in full, while DeveloperRead on a Kafka topic yields Kafka redacted, so both appear at
   * different levels.
   */
  @Test
  public void testUserWithMixedRolesOnDifferentClusters() throws IOException {
    final String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    ClusterInfo kafkaCluster =
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.KAFKA_CLUSTER);
    MdsScope kafkaScope = new MdsScope(kafkaCluster.getScope());
    ClusterInfo connectCluster =
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.CONNECT_CLUSTER);
    MdsScope connectScope = new MdsScope(connectCluster.getScope());
    RoleCrudUtil.assignResourceRole(brokerSuperUserClient, kafkaScope, testUser, "DeveloperRead",
        RoleCrudUtil.newSingletonResource("Topic", "t1", PatternType.LITERAL));
    RoleCrudUtil.assignClusterRole(brokerSuperUserClient, connectScope, testUser, "SystemAdmin");
    validateClusterRegistry(
        Collections.singleton(connectCluster),
        Collections.singleton(kafkaCluster),
        testUser);
  }

  @Test
  public void testUserWithMixedRolesOnSameCluster() throws IOException {
    final String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    ClusterInfo kafkaCluster =
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.KAFKA_CLUSTER);
    MdsScope kafkaScope = new MdsScope(kafkaCluster.getScope());
    RoleCrudUtil.assignResourceRole(brokerSuperUserClient, kafkaScope, testUser, "DeveloperRead",
        RoleCrudUtil.newSingletonResource("Topic", "t1", PatternType.LITERAL));
    // With a resource role and SystemAdmin on the same Kafka cluster, the expected listing holds
    // only the full entry and no redacted copy of it.
    RoleCrudUtil.assignClusterRole(brokerSuperUserClient, kafkaScope, testUser, "SystemAdmin");
    validateClusterRegistry(
        Collections.singleton(kafkaCluster), Collections.EMPTY_SET, testUser);
  }

  /**
   * SystemAdmin on Kafka and Schema Registry gives two full clusters, SecurityAdmin on Connect and
   * KSQL gives two redacted ones, four in all.
   */
  @Test
  public void testSortedFullClustersFollowedByRedactedFullClusters() throws IOException {
    final String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    List<ClusterInfo> fullAccessClusters = Arrays.asList(
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.KAFKA_CLUSTER),
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.SCHEMA_REGISTRY_CLUSTER));
    List<ClusterInfo> redactedAccessClusters = Arrays.asList(
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.CONNECT_CLUSTER),
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.KSQL_CLUSTER));
    for (ClusterInfo cluster : fullAccessClusters) {
      RoleCrudUtil.assignClusterRole(brokerSuperUserClient,
          new MdsScope(cluster.getScope()), testUser, "SystemAdmin");
    }
    for (ClusterInfo cluster : redactedAccessClusters) {
      RoleCrudUtil.assignClusterRole(brokerSuperUserClient,
          new MdsScope(cluster.getScope()), testUser, "SecurityAdmin");
    }
    // This set comparison ignores order, so the order of the list is checked separately below.
    validateClusterRegistry(
        new HashSet<>(fullAccessClusters),
        new HashSet<>(redactedAccessClusters),
        testUser);
    // Exercise the ordering requirement
    ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(
        V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, testUser),
        4);
  }

  /**
   * The user has a binding, but on a Kafka cluster id that is not in the registry, so no registry
   * cluster should be revealed.
   */
  @Test
  public void userWithNoRolesOnCRClustersSeesNothing() throws IOException {
    final String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // Assign cluster role for an unknown cluster to ensure the user has roles so that they can
    // query /security/1.0/roles
    RoleCrudUtil.assignClusterRole(
        brokerSuperUserClient,
        ScopeBuilder.withKafka("unknown").build(),
        testUser, "SystemAdmin");

    // Requests are authenticated as testUser, so the listing reflects only that user's bindings.
    V1RbacRestApi restApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, testUser);

    // Check that testUser has some roles so it can call GET /security/1.0/roles successfully.
    Call<List<String>> call = restApi.getRoleNames();
    Response<List<String>> response = call.execute();
    Assert.assertEquals(200, response.code());
    List<String> roleNames = response.body();
    Assert.assertNotNull(roleNames);
    // The role-name list covers defined roles, not the user's own bindings, so it is non-empty
    // while the cluster list below is empty.
    Assert.assertTrue(roleNames.size() > 3); // smoke test to check that it's not 0.

    // But testUser should see no clusters.
    List<ClusterInfo> clusters =
        restApi.getClusters().execute().body();
    assertThat(clusters, notNullValue());
    // No visible clusters yields an empty list, not a null body.
    assertThat(clusters.size(), is(0));
  }

  @Test
  public void noRoleUserSeesNothing() throws IOException {
    // Unlike userWithNoRolesOnCRClustersSeesNothing, this user has no binding anywhere.
    final String testUser = "userWithNoRoles-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // Don't assign any roles to the testUser.

    V1RbacRestApi noRoleClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, testUser);

    // Check that testUser can still call GET /security/1.0/roles successfully.
    Call<List<String>> call = noRoleClient.getRoleNames();
    Response<List<String>> response = call.execute();
    // The role-name endpoint answers 200 even for a user with no bindings.
    Assert.assertEquals(200, response.code());
    List<String> roleNames = response.body();
    Assert.assertNotNull(roleNames);
    Assert.assertTrue(roleNames.size() > 3); // smoke test to check that it's not 0.

    // But testUser should see no clusters.
    List<ClusterInfo> clusters = noRoleClient.getClusters().execute().body();
    assertThat(clusters, notNullValue());
    assertThat(clusters.size(), is(0));
  }

  // Private APIs

  private void validateClusterRegistry(
      Set<ClusterInfo> clustersExpectedFull,
      Set<ClusterInfo> clustersExpectedRedacted,
      String testUser) {
    // A separate client per call authenticates as testUser, so the listing is computed from that
    // user's bindings rather than the super user's.
    V1RbacRestApi testRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, testUser);
    // Redact the expected redacted clusters (to match what is returned by MDS) before joining
    // with full access clusters
    Set<ClusterInfo> redactedVersion =
        clustersExpectedRedacted.stream().map(clusterInfo -> clusterInfo.redact()).collect(Collectors.toSet());
    // Expected listing is the union of the full clusters and the redacted forms; for example
    // Connect full and Kafka redacted gives {connect, kafka.redact()}.
    Set<ClusterInfo> allClusters = Sets.union(clustersExpectedFull, redactedVersion);
    // Retries the assertion for up to five seconds, so the check tolerates a delay before new role
    // bindings affect the listing; after that the last assertion failure is reported.
    Awaitility.await().atMost(5, TimeUnit.SECONDS).untilAsserted(
        () -> {
          List<ClusterInfo> clusters = testRestApi.getClusters().execute().body();
          assertThat(clusters, notNullValue());
          // Comparing as sets ignores order and relies on ClusterInfo equality, so a redacted
          // entry matches only redact() of the same cluster.
          assertThat(new HashSet<>(clusters), is(allClusters));
        }
    );
  }
}
