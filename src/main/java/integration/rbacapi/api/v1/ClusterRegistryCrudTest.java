/*
 * Integration tests for the metadata service's cluster registry REST API, run against real RBAC
 * clusters backed by an LDAP server that the class starts once. Each test talks to the registry
 * through Retrofit clients: one authenticated as the broker superuser, and others built per test
 * for fresh LDAP users given one role on one scope. Every test method is preceded by a hook that
 * deletes all registered clusters, so each test starts from an empty registry. The tests then
 * check status codes and the visible cluster count after create, read, delete, bulk, conflicting,
 * malformed and under-privileged requests.
 */
package integration.rbacapi.api.v1;

import static integration.rbacapi.api.v1.ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.CoreMatchers.everyItem;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.testng.Assert.assertTrue;
import static utils.ClusterInfoUtil.isRedacted;
import static utils.RoleCrudUtil.assignClusterRole;
import static utils.RoleCrudUtil.assignResourceRole;
import static utils.RoleCrudUtil.newSingletonResource;
import static utils.RolesTestUtils.isClusterRole;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.Protocol;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.resource.PatternType;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

/**
 * The group name is used by the TestNG suite configuration to choose how this class is scheduled;
 * all methods here share one registry and rely on the per-method reset.
 */
@Test(groups = "classParallelTests")
public class ClusterRegistryCrudTest {

  /**
   * Created in LDAP and passed to the cluster config in setUp; the superuser client authenticates
   * as this name.
   */
  private static final String BROKER_USER = "kafka";

  /**
   * The cluster whose scope the secondary-scope role tests use; tests grant roles on its scope and
   * then try to register or delete this cluster.
   */
  private static final ClusterInfo SECONDARY_KAFKA_CLUSTER_INFO = new ClusterInfo(
      "secondaryCluster",
      ScopeBuilder.withKafka("secondaryClusterId").build().scope(),
      Collections.singletonList(new HostInfo("secondary.com", 10000)),
      Protocol.SASL_SSL);

  private static final MdsScope SECONDARY_KAFKA_SCOPE =
      new MdsScope(SECONDARY_KAFKA_CLUSTER_INFO.getScope());

  /**
   * The target that roles on other scopes should fail to alter; its name and scope match the
   * parisParis value built in the duplicates test.
   */
  private static final ClusterInfo OTHER_KAFKA_CLUSTER_INFO = new ClusterInfo(
      "clusterParis",
      ScopeBuilder.withKafka("kafkaParis").build().scope(),
      Collections.singletonList(new HostInfo("paris.com", 10000)),
      Protocol.SASL_SSL);

  /**
   * Same name and scope as OTHER_KAFKA_CLUSTER_INFO, with only the protocol changed, so writing it
   * after the other one is an update of an existing entry rather than a new one.
   */
  private static final ClusterInfo SASL_PLAINTEXT_CLUSTER_INFO = new ClusterInfo(
      "clusterParis",
      ScopeBuilder.withKafka("kafkaParis").build().scope(),
      Collections.singletonList(new HostInfo("paris.com", 10000)),
      Protocol.SASL_PLAINTEXT);

  private static final MdsScope OTHER_KAFKA_SCOPE = new MdsScope(OTHER_KAFKA_CLUSTER_INFO.getScope());

  /**
   * Twelve names, each turned into a cluster with a distinct name and scope, so registering them
   * all should never conflict.
   */
  private static final List<String> CITY_BASED_CLUSTER_NAMES =
      Arrays.asList("tokyo",
          "lisbon",
          "berlin",
          "moscow",
          "nairobi",
          "rio",
          "denver",
          "stockholm",
          "helsinki",
          "oslo",
          "bogota",
          "palermo");

  private static V1RbacRestApi brokerSuperUserClient;
  /**
   * Set in setUp and read by makeReadyApiClient for every per-user client; tearDown hands it back
   * through MdsTestUtil.
   */
  private static int actualMdsPort;

  /**
   * For example "tokyo" becomes cluster name tokyo, Kafka scope kafka-tokyo and host
   * tokyo.com:10000.
   */
  private static final List<ClusterInfo> CITY_BASED_TEST_CLUSTERS =
      CITY_BASED_CLUSTER_NAMES.stream().map(clusterName ->
          new ClusterInfo(clusterName,
              ScopeBuilder.withKafka("kafka-" + clusterName).build().scope(),
              Collections.singletonList(new HostInfo(clusterName + ".com", 10000)),
              Protocol.SASL_SSL)).collect(Collectors.toList());

  /**
   * The four milano/lugano values combine two names with two scopes: MILANO_LUGANO is name milano
   * on scope lugano, so it shares a name with MILANO_MILANO and a scope with LUGANO_LUGANO.
   */
  private static final ClusterInfo MILANO_LUGANO =
      new ClusterInfo("milano",
          ScopeBuilder.withKafka("lugano").build().scope(),
          Collections.singletonList(new HostInfo("cnn.com", 10000)),
          Protocol.SASL_SSL);

  /**
   * Name milano, scope milano; shares its scope with LUGANO_MILANO and its name with
   * MILANO_LUGANO.
   */
  private static final ClusterInfo MILANO_MILANO =
      new ClusterInfo("milano",
          ScopeBuilder.withKafka("milano").build().scope(),
          Collections.singletonList(new HostInfo("cnn.com", 10000)),
          Protocol.SASL_SSL);

  /**
   * Name lugano, scope milano; paired with MILANO_LUGANO it has neither a duplicate name nor a
   * duplicate scope.
   */
  private static final ClusterInfo LUGANO_MILANO =
      new ClusterInfo("lugano",
          ScopeBuilder.withKafka("milano").build().scope(),
          Collections.singletonList(new HostInfo("cnn.com", 10000)),
          Protocol.SASL_SSL);

  /**
   * Name lugano, scope lugano; paired with MILANO_LUGANO it duplicates only the scope.
   */
  private static final ClusterInfo LUGANO_LUGANO =
      new ClusterInfo("lugano",
          ScopeBuilder.withKafka("lugano").build().scope(),
          Collections.singletonList(new HostInfo("cnn.com", 10000)),
          Protocol.SASL_SSL);

  /**
   * Created in setUp and shut down in tearDown; the metadata cluster id it reports defines
   * MDS_SCOPE.
   */
  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;

  /**
   * Authenticated as BROKER_USER; used for setup, cleanup, role grants and for checking the
   * registry after other clients act.
   */
  private V1RbacRestApi superUserApiClient;
  /**
   * Scope of the metadata cluster itself; roles granted here are tested against altering clusters
   * registered under other scopes.
   */
  private MdsScope MDS_SCOPE;

  /**
   * Order matters: the LDAP port is needed for the cluster config, the broker user must exist
   * before the clusters start, and the MDS port is only known after the clusters are running.
   */
  @BeforeClass
  public void setUp() throws Exception {
    // Starts with no users; every user, including the broker user, is created explicitly through
    // ldapCrud.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUser(BROKER_USER);
    RbacClusters.Config rbacClustersConfig =
        KafkaConfigTool.ldapWithTokens(actualLdapPort, BROKER_USER);
    // Building RbacClusters starts the Kafka and metadata clusters, so metadataClusterId and the
    // MDS port lookup below are only valid after this line.
    rbacClusters = new RbacClusters(rbacClustersConfig);
    String mdsClusterId = rbacClusters.metadataClusterId();
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    MDS_SCOPE = new MdsScope(Scope.kafkaClusterScope(mdsClusterId));
    // The superuser client needs the port looked up above; building it earlier would point at an
    // unknown port.
    superUserApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        BROKER_USER);

  }

  /**
   * Stops LDAP, shuts the clusters down, then releases the MDS port that setUp looked up.
   */
  @AfterClass
  public void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Runs before every test method: lists the registry as superuser, deletes each entry by name,
   * then asserts nothing is left, so tests can assume counts start at zero.
   */
  @BeforeMethod
  private void setClusterRegistryToEmpty() throws IOException {
    List<ClusterInfo> currentClusters = superUserApiClient.getClusters().execute().body();
    assertThat(currentClusters, notNullValue());
    // An IOException on one delete is printed and the loop continues with the next cluster; the
    // count check at the end still fails the setup if a delete did not take effect.
    currentClusters.forEach(
        cluster -> {
          try {
            superUserApiClient.deleteClusterByName(cluster.getClusterName()).execute();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
    );
    // Zero here is the precondition every test below relies on when it asserts counts such as 1 or
    // 2.
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);
  }

  /**
   * Registers the twelve city clusters one request at a time, reads each back by name, deletes
   * each, and expects 204 on every write and an empty registry at the end.
   */
  @Test
  public void superUserBasicCrudTest() throws IOException {
    // One singleton update per cluster, so each call adds exactly one new entry and should return
    // 204 with no body.
    for (ClusterInfo cluster : CITY_BASED_TEST_CLUSTERS) {
      final int responseCode = superUserApiClient.updateClusters(Collections.singletonList(cluster))
          .execute().code();
      assertThat(responseCode, is(204));
    }

    // After the loop the count must be twelve, one per name in CITY_BASED_CLUSTER_NAMES.
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, CITY_BASED_CLUSTER_NAMES.size());

    // The name in the returned body must match the requested one; a null body fails the
    // notNullValue check first.
    for (String clusterName : CITY_BASED_CLUSTER_NAMES) {
      final ClusterInfo cluster = superUserApiClient.getClusterByName(clusterName).execute().body();
      assertThat(cluster, notNullValue());
      assertThat(cluster.getClusterName(), is(clusterName));
    }

    // Deletes reuse the names rather than the ClusterInfo objects, which works because deletion is
    // keyed by cluster name.
    for (String clusterName : CITY_BASED_CLUSTER_NAMES) {
      final int responseCode = superUserApiClient.deleteClusterByName(clusterName).execute().code();
      assertThat(responseCode, is(204));
    }

    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);

  }

  /**
   * Registers twenty-five distinct clusters from a pool of five threads, then deletes them all
   * from the same pool, checking that concurrent writes neither lose entries nor fail.
   */
  @Test
  public void concurrentOperationsTest() throws InterruptedException {
    final int NUM_CLUSTERS = 25;
    final int NUM_THREADS = 5;

    // Produces test-0 through test-24, each on its own scope dubrovnik--0 through dubrovnik--24,
    // so no two updates conflict by name or scope.
    List<ClusterInfo> testClusters = Stream.iterate(0, n -> n + 1)
        .limit(NUM_CLUSTERS)
        .map(i ->
            new ClusterInfo("test-" + i, ScopeBuilder.withKafka("dubrovnik--" + i).build().scope(),
                Collections.singletonList(new HostInfo("myspace.com", 10000)), Protocol.SASL_SSL)
        ).collect(Collectors.toList());

    // Five threads for twenty-five tasks means up to five requests reach the registry at once.
    ExecutorService executor = Executors.newFixedThreadPool(NUM_THREADS);
    try {
      List<Callable<Integer>> updateCallables =
          testClusters.stream()
              .map(cluster -> {
                // Each callable sends a singleton update for its own cluster and returns the HTTP
                // code; the superuser client is shared by all threads.
                class UpdateClusterCallable implements Callable<Integer> {
                  private final ClusterInfo cluster;

                  public UpdateClusterCallable(ClusterInfo cluster) {
                    this.cluster = cluster;
                  }

                  @Override
                  public Integer call() throws IOException {
                    return superUserApiClient.updateClusters(Collections.singletonList(this.cluster))
                        .execute()
                        .code();
                  }
                }
                return new UpdateClusterCallable(cluster);
              })
              .collect(Collectors.toList());

      // invokeAll waits for every task or until 60 seconds pass; tasks still running then are
      // cancelled.
      List<Future<Integer>> updateFutures =
          executor.invokeAll(updateCallables, 60, TimeUnit.SECONDS);
      // A task that threw or was cancelled makes future.get throw; it is printed and mapped to 0,
      // so the everyItem(is(204)) check below fails instead of the exception escaping.
      List<Integer> updateResponseCodes = updateFutures.stream().map(
          future -> {
            try {
              return future.get();
            } catch (Exception e) {
              e.printStackTrace();
              return 0;
            }
          }
      ).collect(Collectors.toList());

      // Every one of the 25 codes must be 204, and then the registry must show all 25 clusters.
      assertThat(updateResponseCodes, everyItem(is(204)));
      verifyOrderAndCountOfVisibleClusters(superUserApiClient, NUM_CLUSTERS);

      // Now delete all clusters concurrently, then again verify that the cluster registry is
      // empty.

      List<Callable<Integer>> deleteCallables =
          testClusters.stream()
              .map(cluster -> {
                // Mirrors the update callable but deletes by the cluster's name.
                class DeleteClusterCallable implements Callable<Integer> {
                  private final ClusterInfo cluster;

                  public DeleteClusterCallable(ClusterInfo cluster) {
                    this.cluster = cluster;
                  }

                  @Override
                  public Integer call() throws IOException {
                    return superUserApiClient.deleteClusterByName(this.cluster.getClusterName())
                        .execute()
                        .code();
                  }
                }
                return new DeleteClusterCallable(cluster);
              })
              .collect(Collectors.toList());

      // Same 60-second bound as the updates; a timed-out delete shows up as a 0 code.
      List<Future<Integer>> deleteFutures =
          executor.invokeAll(deleteCallables, 60, TimeUnit.SECONDS);
      List<Integer> deleteResponseCodes = deleteFutures.stream().map(
          future -> {
            try {
              return future.get();
            } catch (Exception e) {
              e.printStackTrace();
              return 0;
            }
          }
      ).collect(Collectors.toList());

      // All deletes must succeed and leave the registry empty; the per-method reset would clear
      // leftovers anyway, but the test checks it directly.
      assertThat(deleteResponseCodes, everyItem(is(204)));
      verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);
    } catch (Exception e) {
      e.printStackTrace();
      // Printing before rethrowing keeps the stack trace in the log; the finally block still runs.
      throw e;
    } finally {
      // Interrupts any tasks still running so the pool's threads do not outlive the test.
      executor.shutdownNow();
    }
  }

  /**
   * Each row is role, whether that role on the MDS scope may alter another cluster, and whether
   * that role on the secondary scope may alter the secondary cluster; for example ClusterAdmin is
   * false then true.
   */
  @DataProvider
  public static Object[][] rolePermissionsDb() {
    return new Object[][]{
        {"SystemAdmin", true, true},
        {"ClusterAdmin", false, true},
        {"UserAdmin", false, false},
        {"SecurityAdmin", false, false},
        {"Operator", false, false},
        {"ResourceOwner", false, false},
        {"DeveloperRead", false, false},
        {"DeveloperWrite", false, false},
        {"DeveloperManage", false, false}
    };
  }

  /**
   * Grants the role on MDS_SCOPE only and tries to register OTHER_KAFKA_CLUSTER_INFO; only rows
   * with alterAny true, SystemAdmin here, should get 204, all others 403.
   */
  @Test(dataProvider = "rolePermissionsDb")
  public void mdsClusterRoleUpdateTest(String role, boolean alterAny, boolean unused_alterOtherCluster) throws Throwable {
    final V1RbacRestApi testUserRestApi = clientForUserWithRoleOnCluster(role, MDS_SCOPE);
    int responseCode = testUserRestApi.updateClusters(Collections.singletonList(OTHER_KAFKA_CLUSTER_INFO))
        .execute().code();

    if (alterAny) {
      assertThat(responseCode, is(204));
    } else {
      assertThat(responseCode, is(403));
    }
  }

  /**
   * The superuser registers OTHER_KAFKA_CLUSTER_INFO first so there is something to delete; the
   * count of one proves it is present before the test user acts.
   */
  @Test(dataProvider = "rolePermissionsDb")
  public void mdsClusterRoleDeleteTest(String role, boolean alterAny, boolean unused_alterOtherCluster) throws Throwable {
    // create and confirm a cluster to try and delete
    assertThat(superUserApiClient.updateClusters(Collections.singletonList(OTHER_KAFKA_CLUSTER_INFO))
        .execute().code(), is(204));
    // With alterAny true the delete succeeds and the count drops to 0; otherwise it stays at 1,
    // confirming a 403 changed nothing.
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);

    final V1RbacRestApi testUserRestApi = clientForUserWithRoleOnCluster(role, MDS_SCOPE);
    final int deleteResponseCode =
        testUserRestApi.deleteClusterByName(OTHER_KAFKA_CLUSTER_INFO.getClusterName()).execute().code();
    if (alterAny) {
      assertThat(deleteResponseCode, is(204));
      verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);
    } else {
      // A role on the MDS cluster alone doesn't allow deleting the other cluster
      assertThat(deleteResponseCode, is(403));
      verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);
    }
  }

  /**
   * Grants the role on the secondary scope; every role must be refused on the other cluster, while
   * SystemAdmin and ClusterAdmin rows may register the secondary cluster itself.
   */
  @Test(dataProvider = "rolePermissionsDb")
  public void secondaryClusterRoleUpdateTest(String role, boolean unused_alterAny, boolean alterSecondaryCluster) throws Throwable {
    final V1RbacRestApi testUserRestApi = clientForUserWithRoleOnCluster(role, SECONDARY_KAFKA_SCOPE);

    // all these roles lack any privs on the other cluster, so in each case attempt to update it fails.
    int responseCode = testUserRestApi.updateClusters(Collections.singletonList(OTHER_KAFKA_CLUSTER_INFO))
        .execute().code();
    // 403 for every row of the data provider, including SystemAdmin, since the grant is on a
    // different scope.
    assertThat(responseCode, is(403));

    // using the secondary cluster (where these role assignments reside) is what the api will act upon.
    responseCode = testUserRestApi.updateClusters(Collections.singletonList(SECONDARY_KAFKA_CLUSTER_INFO))
        .execute().code();
    if (alterSecondaryCluster) {
      assertThat(responseCode, is(204));
    } else {
      assertThat(responseCode, is(403));
    }
  }

  /**
   * Registers two clusters as superuser, then has the secondary-scope user try to delete each one;
   * deleting the other cluster always fails and deleting the secondary one follows the third data
   * column.
   */
  @Test(dataProvider = "rolePermissionsDb")
  public void secondaryClusterRoleDeleteTest(String role, boolean unused_alterAny, boolean alterSecondaryCluster) throws Throwable {
    // create and confirm a cluster to try and delete
    assertThat(superUserApiClient.updateClusters(Collections.singletonList(OTHER_KAFKA_CLUSTER_INFO))
        .execute().code(), is(204));
    assertThat(superUserApiClient.updateClusters(Collections.singletonList(SECONDARY_KAFKA_CLUSTER_INFO))
        .execute().code(), is(204));
    verifyOrderAndCountOfVisibleClusters(
        superUserApiClient,
        2
    );

    final V1RbacRestApi testUserRestApi = clientForUserWithRoleOnCluster(role, SECONDARY_KAFKA_SCOPE);
    int responseCode = testUserRestApi.deleteClusterByName(OTHER_KAFKA_CLUSTER_INFO.getClusterName())
        .execute().code();
    // These roles have no privs on the other cluster
    assertThat(responseCode, is(403));

    responseCode = testUserRestApi.deleteClusterByName(SECONDARY_KAFKA_CLUSTER_INFO.getClusterName())
        .execute().code();
    if (alterSecondaryCluster) {
      assertThat(responseCode, is(204));
      verifyOrderAndCountOfVisibleClusters(
          superUserApiClient,
          1
      );
    } else {
      assertThat(responseCode, is(403));
      verifyOrderAndCountOfVisibleClusters(
          superUserApiClient,
          2
      );
    }
  }

  /**
   * Writes a cluster with SASL_SSL, then the same name and scope with SASL_PLAINTEXT, and expects
   * the stored entry to carry the second protocol.
   */
  public void clusterRegistryUpdateProtocolTest() throws Throwable {
    String clusterName = OTHER_KAFKA_CLUSTER_INFO.getClusterName();
    int responseCode = superUserApiClient.updateClusters(
        Collections.singletonList(OTHER_KAFKA_CLUSTER_INFO)
    ).execute().code();
    assertThat(responseCode, is(204));
    // Accepted with 204 because name and scope both match the stored entry, so this replaces it
    // instead of conflicting.
    responseCode = superUserApiClient.updateClusters(
        Collections.singletonList(SASL_PLAINTEXT_CLUSTER_INFO)
    ).execute().code();
    assertThat(responseCode, is(204));
    ClusterInfo cluster = superUserApiClient.getClusterByName(clusterName).execute().body();
    assertThat(cluster, notNullValue());
    assertThat(cluster, notNullValue());
    assertThat(cluster.getProtocol(), is(Protocol.SASL_PLAINTEXT));
  }

  /**
   * Registers all twelve city clusters in one request; a single 204 must leave twelve entries.
   */
  @Test
  public void bulkUpdateTest_SanityTest() throws IOException {
    final int responseCode =
        superUserApiClient.updateClusters(CITY_BASED_TEST_CLUSTERS)
            .execute()
            .code();

    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, CITY_BASED_TEST_CLUSTERS.size());
  }

  /**
   * An empty list is a valid bulk update that returns 204 and adds nothing.
   */
  @Test
  public void bulkUpdateTest_EmptyList() throws IOException {
    final int responseCode =
        superUserApiClient.updateClusters(Collections.emptyList())
            .execute()
            .code();

    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient,0);
  }

  /**
   * The first three batches each contain a repeated name or scope and must be rejected with 400 as
   * a whole, leaving the registry empty; only the last batch, with two distinct names and two
   * distinct scopes, is stored.
   */
  @Test
  public void bulkUpdateTest_DuplicatesInUpdateList() throws IOException {
    // Duplicate cluster names, duplicate scopes, identical cluster info
    int responseCode =
        superUserApiClient.updateClusters(
            Arrays.asList(MILANO_LUGANO, MILANO_LUGANO))
            .execute()
            .code();
    // MILANO_LUGANO twice repeats both the name milano and the scope lugano.
    assertThat(responseCode, is(400));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient,0);

    // Duplicate cluster names
    responseCode =
        superUserApiClient.updateClusters(
            Arrays.asList(MILANO_LUGANO, MILANO_MILANO))
            .execute()
            .code();
    // milano appears twice as a name, on scopes lugano and milano.
    assertThat(responseCode, is(400));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient,0);

    // Duplicate scopes
    responseCode =
        superUserApiClient.updateClusters(
            Arrays.asList(MILANO_LUGANO, LUGANO_LUGANO))
            .execute()
            .code();
    // Scope lugano appears twice, under names milano and lugano.
    assertThat(responseCode, is(400));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);

    // This should be and is allowed
    responseCode =
        superUserApiClient.updateClusters(
            Arrays.asList(MILANO_LUGANO, LUGANO_MILANO))
            .execute()
            .code();
    // MILANO_LUGANO and LUGANO_MILANO swap names and scopes, so each name and each scope appears
    // once and both entries are stored.
    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 2);
  }

  /**
   * Starts with MILANO_MILANO registered, then sends updates that clash with it by scope or by
   * name, and checks each is refused with 409 and leaves the stored entry unchanged.
   */
  @Test
  public void bulkUpdateTest_OverwriteHandlesPotentialConflicts() throws IOException {
    // Set initial state of the registry
    int responseCode = superUserApiClient.updateClusters(
        Collections.singletonList(MILANO_MILANO))
        .execute()
        .code();
    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);

    // Writing the identical cluster again is allowed
    responseCode =
        superUserApiClient.updateClusters(
            Collections.singletonList(MILANO_MILANO))
            .execute()
            .code();
    assertThat(responseCode, is(204));
    // Resending an identical entry keeps the count at 1, so an exact rewrite is treated as a no-op
    // update.
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);

    // A new cluster name on an already registered scope is a conflict
    responseCode =
        superUserApiClient.updateClusters(
            Collections.singletonList(LUGANO_MILANO))
            .execute()
            .code();
    // LUGANO_MILANO reuses scope milano under a different name, which clashes with the stored
    // entry.
    assertThat(responseCode, is(409));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);

    // Should not overwrite or change anything in the cluster registry
    ClusterInfo clusterInClusterRegistry = superUserApiClient.getClusters().execute().body()
        .get(0);
    // The single remaining entry must still compare equal to MILANO_MILANO, showing the refused
    // write changed nothing.
    assertThat(clusterInClusterRegistry, is(MILANO_MILANO));
    // Same thing, but with the two conflict types switched around (scope in scope map vs cluster name in cluster map)
    responseCode =
        superUserApiClient.updateClusters(
            Collections.singletonList(MILANO_LUGANO))
            .execute()
            .code();
    // MILANO_LUGANO reuses the name milano on a different scope; also a 409 with the stored entry
    // untouched.
    assertThat(responseCode, is(409));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);
    clusterInClusterRegistry = superUserApiClient.getClusters().execute().body().get(0);
    assertThat(clusterInClusterRegistry, is(MILANO_MILANO));

    // A batch containing a conflicting cluster is rejected as a whole
    responseCode =
        superUserApiClient.updateClusters(
            Arrays.asList(LUGANO_MILANO, SECONDARY_KAFKA_CLUSTER_INFO))
            .execute()
            .code();
    // SECONDARY_KAFKA_CLUSTER_INFO alone would be valid, but because LUGANO_MILANO in the same
    // batch conflicts, neither is stored and the count stays 1.
    assertThat(responseCode, is(409));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);
    clusterInClusterRegistry = superUserApiClient.getClusters().execute().body().get(0);
    assertThat(clusterInClusterRegistry, is(MILANO_MILANO));
  }

  // Overwriting registered clusters through the bulk update needs privileges and must not create conflicts
  @Test
  public void bulkUpdateTest_OverwriteHandlesPermissions() throws IOException {
    // Two clients with ClusterAdmin on different scopes: one on scope milano, one on scope lugano.
    final V1RbacRestApi milanoClusterAdmin = clientForUserWithRoleOnCluster(
        "ClusterAdmin",
        new MdsScope(MILANO_MILANO.getScope())
    );
    final V1RbacRestApi luganoClusterAdmin = clientForUserWithRoleOnCluster(
        "ClusterAdmin",
        new MdsScope(MILANO_LUGANO.getScope())
    );

    // the milano admin can register the milano cluster
    int responseCode =
        milanoClusterAdmin.updateClusters(
            Collections.singletonList(MILANO_MILANO))
            .execute()
            .code();
    assertThat(responseCode, is(204));

    // the lugano admin can't take over the name of the registered milano cluster
    responseCode =
        luganoClusterAdmin.updateClusters(
            Collections.singletonList(MILANO_LUGANO))
            .execute()
            .code();
    // The lugano admin holds a role on scope lugano, so it passes the permission check but the
    // name milano is already taken, giving 409.
    assertThat(responseCode, is(409));

    // Now if Milano Cluster Admin tries to Lugano it, they can't due to privileges
    responseCode =
        milanoClusterAdmin.updateClusters(
            Collections.singletonList(MILANO_LUGANO))
            .execute()
            .code();
    // The milano admin has no role on scope lugano, so the same request is refused with 403 before
    // any conflict check applies.
    assertThat(responseCode, is(403));

    // the superuser gets the same conflict
    responseCode =
        superUserApiClient.updateClusters(
            Collections.singletonList(MILANO_LUGANO))
            .execute()
            .code();
    // The superuser has the privileges, so it sees the underlying name conflict and gets 409, as
    // the lugano admin did.
    assertThat(responseCode, is(409));

  }

  @Test
  // ensure that certain operations are erroring appropriately when sent an invalid request
  public void badOperationsErrorCodeTestForGet() throws IOException {
    // Three role clients are built before any cluster is registered, since role grants depend only
    // on scopes, not on registry entries.
    final V1RbacRestApi developerReadRestApi =
        clientForUserWithRoleOnCluster("DeveloperRead", SECONDARY_KAFKA_SCOPE);

    final V1RbacRestApi clusterAdminRestApi =
        clientForUserWithRoleOnCluster("ClusterAdmin", SECONDARY_KAFKA_SCOPE);

    final V1RbacRestApi otherClusterDeveloperReadRestApi =
        clientForUserWithRoleOnCluster("DeveloperRead", OTHER_KAFKA_SCOPE);

    int responseCode =
        superUserApiClient.updateClusters(
            Collections.singletonList(SECONDARY_KAFKA_CLUSTER_INFO))
            .execute()
            .code();
    assertThat(responseCode, is(204));

    responseCode =
        superUserApiClient.updateClusters(
            Collections.singletonList(OTHER_KAFKA_CLUSTER_INFO))
            .execute()
            .code();

    // Two entries now exist: the secondary cluster and the other cluster.
    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 2);

    // The superuser sees all clusters unredacted, a cluster admin only its cluster unredacted,
    // and a user with a lesser role only its cluster redacted

    Response response = superUserApiClient.getClusters().execute();

    assertThat(response.code(), is(200));
    // The raw Response body is cast back to the list type; each case below checks the count and
    // the redaction of what a role can see.
    List<ClusterInfo> returnedClusters = (List<ClusterInfo>) response.body();
    assertThat(returnedClusters.size(), is(2));
    for (ClusterInfo cluster : returnedClusters) {
      assert !isRedacted(cluster);
    }

    // ClusterAdmin on the secondary scope sees only the secondary cluster, with full details.
    response = clusterAdminRestApi.getClusters().execute();

    assertThat(response.code(), is(200));
    returnedClusters = (List<ClusterInfo>) response.body();
    assertThat(returnedClusters.size(), is(1));
    assert !isRedacted(returnedClusters.get(0));

    // DeveloperRead on the secondary scope also sees only that cluster, but isRedacted must be
    // true for it.
    response = developerReadRestApi.getClusters().execute();

    assertThat(response.code(), is(200));
    returnedClusters = (List<ClusterInfo>) response.body();
    assertThat(returnedClusters.size(), is(1));
    assert isRedacted(returnedClusters.get(0));

    // attempt to get a nonexistent cluster
    responseCode =
        superUserApiClient.getClusterByName("saigon")
            .execute()
            .code();

    // An unknown name gives 404.
    assertThat(responseCode, is(404));

    // attempt to get an existing cluster on which the user has no privileges
    responseCode =
        otherClusterDeveloperReadRestApi
            .getClusterByName(SECONDARY_KAFKA_CLUSTER_INFO.getClusterName())
            .execute()
            .code();

    // A user whose only role is on the other scope gets the same 404 as for a missing name, even
    // though this cluster exists.
    assertThat(responseCode, is(404));

    // attempts to get a cluster for which a user has less than describe should succeed with redacted response
    response =
        developerReadRestApi
            .getClusterByName(SECONDARY_KAFKA_CLUSTER_INFO.getClusterName())
            .execute();

    // A lesser role on the cluster's own scope still reads it by name, but the body is redacted.
    assertThat(response.code(), is(200));
    assertThat(isRedacted((ClusterInfo) response.body()), is(true));
  }

  @Test
  // attempt to register multiple clusters for the same kafka
  public void badOperationsErrorCodeTestForWrite_Duplicates() throws IOException {
    // pre-existing Cluster Info in the cluster registry
    final ClusterInfo parisParis =
        new ClusterInfo("clusterParis",
            ScopeBuilder.withKafka("kafkaParis").build().scope(),
            Collections.singletonList(new HostInfo("paris.com", 10000)),
            Protocol.SASL_SSL);

    // same kafka, different name
    final ClusterInfo barcelonaParis =
        new ClusterInfo("clusterBarcelona",
            ScopeBuilder.withKafka("kafkaParis").build().scope(),
            Collections.singletonList(new HostInfo("barcelona.com", 10000)),
            Protocol.SASL_SSL);

    // same name, different kafka
    final ClusterInfo parisBarcelona =
        new ClusterInfo("clusterParis",
            ScopeBuilder.withKafka("kafkaBarcelona").build().scope(),
            Collections.singletonList(new HostInfo("paris-barcelona.com", 10000)),
            Protocol.SASL_SSL);

    // Insert initial state
    int responseCode = superUserApiClient.updateClusters(
        Collections.singletonList(parisParis))
        .execute()
        .code();
    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);

    // barcelonaParis keeps scope kafkaParis under a new name, so it conflicts by scope.
    responseCode =
        superUserApiClient.updateClusters(
            Collections.singletonList(barcelonaParis))
            .execute()
            .code();
    assertThat(responseCode, is(409));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);

    // parisBarcelona keeps the name clusterParis on scope kafkaBarcelona, so it conflicts by name.
    responseCode =
        superUserApiClient.updateClusters(
            Collections.singletonList(parisBarcelona))
            .execute()
            .code();
    assertThat(responseCode, is(409));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);
  }

  @Test
  // attempt to register the same malformed cluster info twice
  public void badOperationsErrorCodeTestForWrite_MalformedClusterInfo() throws IOException {

    // Missing hosts entirely
    final ClusterInfo clusterWithMissingHosts =
        new ClusterInfo("clusterParis",
            ScopeBuilder.withKafka("kafkaParis").build().scope(),
            Collections.emptyList(),
            Protocol.SASL_SSL);

    // unusual names
    final ClusterInfo clusterWithAllTheBlanksInTheWorld =
        new ClusterInfo("cluster with blanks",
            ScopeBuilder.withKafka("kafkaParis").build().scope(),
            Collections.emptyList(),
            Protocol.SASL_SSL);

    // Missing hosts should not be allowed
    int responseCode = superUserApiClient.updateClusters(
        Collections.singletonList(clusterWithMissingHosts))
        .execute()
        .code();
    assertThat(responseCode, is(400));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);

    // Sending the same invalid entry again must still get 400, not a conflict, which confirms the
    // first attempt stored nothing.
    responseCode = superUserApiClient.updateClusters(
        Collections.singletonList(clusterWithMissingHosts))
        .execute()
        .code();
    assertThat(responseCode, is(400));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);
  }

  @Test
  // attempting to alter a cluster without proper privileges
  public void badOperationsErrorCodeTestForWrite_InsufficientAccess() throws IOException {
    // ClusterAdmin on the secondary scope writing a cluster on the other scope must get 403 and
    // leave the registry empty.
    final V1RbacRestApi clusterAdminRestApiClient =
        clientForUserWithRoleOnCluster("ClusterAdmin", SECONDARY_KAFKA_SCOPE);

    // clusterAdmin has no privileges on OTHER_KAFKA_SCOPE
    int responseCode =
        clusterAdminRestApiClient.updateClusters(
            Collections.singletonList(OTHER_KAFKA_CLUSTER_INFO))
            .execute()
            .code();
    assertThat(responseCode, is(403));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);
  }

  @Test
  // changing the scope of a pre-existing cluster
  public void badOperationsErrorCodeTestForWrite_AttemptToChangeScope() throws IOException {
    // Starts with the secondary cluster registered by its own cluster admin, then tries to move
    // that name to the kafkaParis scope.
    final V1RbacRestApi clusterAdminRestApiClient =
        clientForUserWithRoleOnCluster("ClusterAdmin", SECONDARY_KAFKA_SCOPE);

    // same cluster name, different scope, under secondary kafka cluster
    final ClusterInfo sameNameDifferentScopeCluster =
        new ClusterInfo(SECONDARY_KAFKA_CLUSTER_INFO.getClusterName(),
            ScopeBuilder.withKafka("kafkaParis").build().scope(),
            Collections.singletonList(new HostInfo("paris.com", 10000)),
            Protocol.SASL_SSL);

    // valid cluster writes (check default ClusterInfo)
    int responseCode =
        clusterAdminRestApiClient.updateClusters(
            Collections.singletonList(SECONDARY_KAFKA_CLUSTER_INFO))
            .execute()
            .code();
    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);

    // attempt attack as 403 due to lack of privileges on proposed new scope
    responseCode =
        clusterAdminRestApiClient.updateClusters(
            Collections.singletonList(sameNameDifferentScopeCluster))
            .execute()
            .code();
    // The admin has no role on kafkaParis, so the move is refused with 403 and the stored scope is
    // still the secondary one.
    assertThat(responseCode, is(403));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);
    assertThat(superUserApiClient.getClusters().execute().body().get(0).getScope(),
        is(SECONDARY_KAFKA_CLUSTER_INFO.getScope()));

    // attempt attack as 409 due to validations on superuser's use of endpoint
    responseCode =
        superUserApiClient.updateClusters(
            Collections.singletonList(sameNameDifferentScopeCluster))
            .execute()
            .code();
    // The superuser passes the permission check but the name already maps to another scope, so the
    // move is a 409 and the scope stays unchanged.
    assertThat(responseCode, is(409));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);
    assertThat(superUserApiClient.getClusters().execute().body().get(0).getScope(),
        is(SECONDARY_KAFKA_CLUSTER_INFO.getScope()));

  }

  @Test
  // Attempts to delete a cluster as an unprivileged user, also if attempting to delete a non-existent cluster
  public void badOperationsTestNotAllowedClusterDelete() throws IOException {
    // DeveloperRead on the MDS scope must not be able to delete the registered secondary cluster.
    final V1RbacRestApi unprivilegedApiClient =
        clientForUserWithRoleOnCluster("DeveloperRead", MDS_SCOPE);

    int responseCode = superUserApiClient.updateClusters(
        Collections.singletonList(SECONDARY_KAFKA_CLUSTER_INFO))
        .execute()
        .code();
    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);

    // unprivileged operation on valid endpoint
    responseCode =
        unprivilegedApiClient.deleteClusterByName(SECONDARY_KAFKA_CLUSTER_INFO.getClusterName())
            .execute()
            .code();
    assertThat(responseCode, is(403));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);

    // attempted operation by non-superuser on invalid endpoint
    // the superuser will get the 204 for the invalid endpoint as well, no way to distinguish what the request has done.
    // however the important thing is the endpoint was invalid and is unchanged as a result.
    responseCode =
        unprivilegedApiClient.deleteClusterByName("non-existent-cluster")
            .execute()
            .code();
    // Deleting a name that is not registered returns 204 even for this unprivileged user; the
    // count of 1 shows the existing entry was untouched.
    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);

    // superuser operation
    responseCode =
        superUserApiClient.deleteClusterByName(SECONDARY_KAFKA_CLUSTER_INFO.getClusterName())
            .execute()
            .code();
    // The superuser's delete of the real entry succeeds and empties the registry.
    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);
  }

  /**
   * Builds a client for the given user and retries issueToken until it succeeds or 10 seconds
   * pass, so the returned client is ready for role-dependent calls.
   */
  private V1RbacRestApi makeReadyApiClient(String userName) {
    // It requires time to grant the system user the relevant role before an API call can succeed.
    // Ready the actual client immediately to reduce flakiness in the tests following the creation of this client.
    final V1RbacRestApi testUserRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        userName);
    // untilAsserted retries the assertion until it passes; if it never does within 10 seconds,
    // Awaitility throws and the calling test fails here.
    await().atMost(10, TimeUnit.SECONDS).untilAsserted(() ->
      assertTrue(testUserRestApi.issueToken().execute().isSuccessful()));
    return testUserRestApi;
  }

  /**
   * Creates a new LDAP user, grants it the given role on the given scope through the superuser
   * client, and returns a ready client for that user.
   */
  private V1RbacRestApi clientForUserWithRoleOnCluster(String role, MdsScope scope)
      throws IOException {
    // A unique suffix per call keeps users from different tests and data-provider rows apart, so
    // each client carries exactly one role.
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    // Roles that isClusterRole accepts are bound to the scope itself, with no resource.
    if (isClusterRole(role)) {
      assignClusterRole(
          superUserApiClient,
          scope,
          testUser,
          role);
    } else if ("ResourceOwner".equals(role)) {
      // ResourceOwner is bound to the literal Cluster resource named kafka-cluster within the
      // scope.
      assignResourceRole(
          superUserApiClient,
          scope,
          testUser,
          role,
          newSingletonResource("Cluster", "kafka-cluster", PatternType.LITERAL));
    } else {
      // Any other role is bound to the literal topic t1 within the scope.
      assignResourceRole(
          superUserApiClient,
          scope,
          testUser,
          role,
          newSingletonResource("Topic", "t1", PatternType.LITERAL));
    }
    // Waiting for a token here keeps the caller from using the client before the new role grant
    // takes effect.
    return makeReadyApiClient(testUser);
  }
}
