/*
 * Base class for integration tests that check how the metadata service lists LDAP users and groups
 * and who may read those lists. Subclasses start an LDAP server with setupLdap, then pass a
 * cluster config to setupClusters, which boots the clusters and builds two REST clients. Tests
 * create randomly named users and groups in LDAP and record them in two local lists. They then
 * poll the user-group endpoint until its sorted "User:"/"Group:" entries match those lists. The
 * lists are wiped before and after every test method, so each test starts with only the two fixed
 * users present.
 */
package integration.rbacapi.api;

import io.confluent.kafka.test.cluster.EmbeddedKafka;
import io.confluent.rbacapi.brokerplugin.MetadataServerImpl;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrudWithMemberOf;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogManager;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.kafka.common.resource.PatternType;
import org.awaitility.Awaitility;
import org.junit.Assert;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;
import utils.ScopeBuilder;

@Test(groups = "classParallelTests")
public abstract class UserGroupTestsCommon {

  /**
   * Set by setupLdap; setupClusters reads actualLdapPort indirectly through the config a subclass
   * builds from it, so setupLdap must run first.
   */
  protected LdapServer ldapServer;
  protected int actualLdapPort;
  protected LdapCrud ldapCrud;

  protected static final String BROKER_USER = "kafka";
  protected static final String USER_ADMIN = "cross_cluster_user_admin";
  /**
   * Used as both the first poll delay and the poll interval of every wait helper. With the 5000 ms
   * limit below, that allows up to about 500 polls of the endpoint.
   */
  protected static final int LDAP_REFRESH_INTERVAL_MS = 10;
  protected static final int LDAP_MAX_PROPAGATION_INTERVAL_MS =
      5 * 1000;

  /**
   * Users created through createUser and not yet deleted. The two fixed users are never in this
   * list; getExpectedListOfAllUsers adds them separately.
   */
  private List<String> currentLdapUsers
      = new LinkedList<String>();

  /**
   * Groups created through createGroup and not yet deleted. Memberships are not tracked, so the
   * expected lists depend only on which users and groups exist.
   */
  private List<String> currentLdapGroups
      = new LinkedList<String>();

  protected RbacClusters rbacCluster;
  protected int actualMdsPort;
  protected RbacRestApi userAdminClient;
  protected RbacRestApi brokerUserClient;

  /*
   * Constants
   */

  static {
    // Drops the default java.util.logging handlers and routes JUL output through SLF4J, so log
    // records from libraries that use JUL reach the SLF4J backend without being printed twice.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }

  protected static Scope
      KAFKA_CLUSTER = ScopeBuilder.withKafka("kafka1").build();
  protected static Scope
      KSQL_CLUSTER = ScopeBuilder.withKafka("kafka1").withKSQL("ksql1").build();

  /*
   * Setup methods
   */

  protected void setupLdap() {
    // we start Ldap with zero users
    this.ldapServer = LdapServer.defaultServerNoUsers().start();
    // The server may bind a port other than a fixed one, so the bound port is read back and used
    // for both the CRUD client and the cluster config.
    this.actualLdapPort = ldapServer.actualPort();
    this.ldapCrud = new ExampleComLdapCrudWithMemberOf(actualLdapPort);

    // however, we then create the users that are always required
    ldapCrud.createUser(BROKER_USER);
    // Both fixed users must exist before setupClusters, because it authenticates as each of them.
    ldapCrud.createUser(USER_ADMIN);
  }

  protected void setupClusters(RbacClusters.Config rbacConfig) throws Exception {
    this.rbacCluster = new RbacClusters(rbacConfig);

    // Takes the first broker of the metadata cluster and reads the port its metadata server
    // actually bound. All REST clients are built against that port.
    this.actualMdsPort = ((MetadataServerImpl) ((EmbeddedKafka) rbacCluster.metadataCluster.kafkas()
        .get(0)).kafkaServer().metadataServer()).actualPort();
    // Blocks until MDS answers getRoleNames with 200, so the role grants below are not sent to a
    // server that is still starting.
    waitForClusterToBoot();

    // create a client previliged to grant roles to user-admin
    brokerUserClient = getApiClientForNewUser(BROKER_USER);
    // The broker user grants USER_ADMIN the UserAdmin role on both scopes, so userAdminClient can
    // later assign roles and read lists in both. The response codes of these two calls are not
    // checked.
    brokerUserClient.addClusterRoleForPrincipal("User:" + USER_ADMIN, "UserAdmin", KAFKA_CLUSTER)
        .execute();
    brokerUserClient.addClusterRoleForPrincipal("User:" + USER_ADMIN, "UserAdmin", KSQL_CLUSTER)
        .execute();
    // Built only after the grants, so by the time it exists USER_ADMIN already holds UserAdmin on
    // both scopes.
    userAdminClient = getApiClientForNewUser(USER_ADMIN);
  }

  @AfterClass
  public void tearDown() {
    // Runs once after all tests of the class. It also releases the MDS port so later test classes
    // can reuse it.
    ldapServer.stop();
    rbacCluster.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @BeforeMethod
  public void setup() throws Exception {
    // Cleaning before each test as well as after means a test that failed midway cannot leave
    // extra users or groups that break the next test's list comparisons.
    cleanupUsersGroups();
  }

  @AfterMethod
  public void cleanup() throws Exception {
    cleanupUsersGroups();
  }

  @Test
  public void accessCheck_nonAdminUserShouldNotSeeAnything() throws Exception {
    String testUser = createUser();
    RbacRestApi testUserClient = getApiClientForNewUser(testUser);

    // A freshly created user holds no roles, so every listing probe must return 403 on both
    // scopes.
    accessCheckIfClientCanActAsAdminOnScope(testUserClient, KAFKA_CLUSTER, false);
    accessCheckIfClientCanActAsAdminOnScope(testUserClient, KSQL_CLUSTER, false);
  }

  @Test
  public void accessCheck_anyClusterAdminShouldSeeSomethingForCorrectScope() throws Exception {
    // setup
    String testUser = createUser();
    RbacRestApi testUserClient = getApiClientForNewUser(testUser);

    // test
    accessCheckIfClientCanActAsAdminOnScope(testUserClient, KAFKA_CLUSTER, false);
    assignClusterRoleToUser(KAFKA_CLUSTER, testUser, "UserAdmin");
    // UserAdmin was granted only on KAFKA_CLUSTER, so the KSQL probe on the next line must still
    // be refused.
    accessCheckIfClientCanActAsAdminOnScope(testUserClient, KAFKA_CLUSTER, true);
    accessCheckIfClientCanActAsAdminOnScope(testUserClient, KSQL_CLUSTER, false);
  }

  @Test
  public void accessCheck_anyResourceOwnerShouldSeeSomethingForCorrectScope() throws Exception {
    // setup
    String testUser = createUser();
    RbacRestApi testUserClient = getApiClientForNewUser(testUser);

    // test
    accessCheckIfClientCanActAsAdminOnScope(testUserClient, KAFKA_CLUSTER, false);
    // A literal "*" topic pattern is passed to the service as given. Owning it is expected to
    // grant list access on the Kafka scope only.
    ResourcePattern
        resourcePattern = new ResourcePattern("Topic", "*", PatternType.LITERAL);
    assignResourceRoleToUser(
        KAFKA_CLUSTER, testUser, "ResourceOwner", Collections.singletonList(resourcePattern));
    accessCheckIfClientCanActAsAdminOnScope(testUserClient, KAFKA_CLUSTER, true);
    accessCheckIfClientCanActAsAdminOnScope(testUserClient, KSQL_CLUSTER, false);
  }

  @Test
  public void accessCheck_usersInheritAdminPermissionsFromGroups() throws Exception {

    String kafkaAdminUser = createUser();
    RbacRestApi kafkaAdminClient = getApiClientForNewUser(kafkaAdminUser);
    accessCheckIfClientCanActAsAdminOnScope(kafkaAdminClient, KAFKA_CLUSTER, false);
    String kafkaAdminGroup = createGroup();
    addUserToGroup(kafkaAdminUser, kafkaAdminGroup);
    // The group role can only take effect once MDS sees the user, the group and their membership,
    // so both waits run before the grant.
    waitAndCheckForUserToAppear(kafkaAdminUser);
    waitAndCheckForGroupToAppear(kafkaAdminGroup);
    assignClusterRoleToGroup(KAFKA_CLUSTER, kafkaAdminGroup, "UserAdmin");
    accessCheckIfClientCanActAsAdminOnScope(kafkaAdminClient, KAFKA_CLUSTER, true);
    accessCheckIfClientCanActAsAdminOnScope(kafkaAdminClient, KSQL_CLUSTER, false);

    // Same flow as above, but the group receives a resource role instead of a cluster role.
    String resourceOwnerUser = createUser();
    RbacRestApi resourceOwnerClient = getApiClientForNewUser(resourceOwnerUser);
    accessCheckIfClientCanActAsAdminOnScope(resourceOwnerClient, KAFKA_CLUSTER, false);
    String resourceOwnerGroup = createGroup();
    addUserToGroup(resourceOwnerUser, resourceOwnerGroup);
    waitAndCheckForUserToAppear(resourceOwnerUser);
    waitAndCheckForGroupToAppear(resourceOwnerGroup);
    ResourcePattern
        resourcePattern = new ResourcePattern("Topic", "*", PatternType.LITERAL);
    assignResourceRoleToGroup(
        KAFKA_CLUSTER, resourceOwnerGroup, "ResourceOwner", Collections.singletonList(resourcePattern));
    accessCheckIfClientCanActAsAdminOnScope(resourceOwnerClient, KAFKA_CLUSTER, true);
    accessCheckIfClientCanActAsAdminOnScope(resourceOwnerClient, KSQL_CLUSTER, false);
  }

  @Test
  public void commonContentCheck_shouldSeeCorrectUserGroupList() throws Exception {
    String adminGroup = createGroup();
    // The fixed users are added to a group first. getExpectedListOfAllUsers always includes them,
    // and a listing that shows only users with a group would otherwise never match.
    addUserToGroup(BROKER_USER, adminGroup);
    addUserToGroup(USER_ADMIN, adminGroup);
    waitAndCheckForMdsDataToMatchLocalData();

    String user1 = createUser();
    String user2 = createUser();
    String group = createGroup();
    addUserToGroup(user1, group);
    addUserToGroup(user2, group);
    waitAndCheckForMdsDataToMatchLocalData();

    // Deletes through the tracking helpers, so the expected lists shrink with LDAP. The last check
    // then confirms that removals reach MDS as well as additions.
    deleteUser(user1);
    deleteUser(user2);
    deleteGroup(group);
    waitAndCheckForMdsDataToMatchLocalData();
  }

  @Test
  public void commonContentCheck_shouldGetDeterministicSortedOutput() throws Exception {
    String adminGroup = createGroup();
    addUserToGroup(BROKER_USER, adminGroup);
    addUserToGroup(USER_ADMIN, adminGroup);
    // Ten passes give 11 groups including adminGroup, and 12 users including the two fixed ones.
    // That is enough entries to make an order difference visible.
    for (int i = 0; i < 10; i++) {
      String group = createGroup();
      String user = createUser();
      addUserToGroup(user, group);
    }
    waitAndCheckForMdsDataToMatchLocalData();
    //fetch the same data again and again to ensure its consistent on the wire.
    Assert.assertEquals(getUserListReturnedByMds(), getUserListReturnedByMds());
    Assert.assertEquals(getGroupListReturnedByMds(), getGroupListReturnedByMds());
    Assert.assertEquals(getUserAndGroupReturnedByMds(), getUserAndGroupReturnedByMds());

    //ensure the data also comes back sorted
    List<String> sortedUserList =
        getUserListReturnedByMds()
            .stream()
            .sorted()
            .collect(Collectors.toList());
    // Comparing a locally sorted copy with a fresh fetch shows that the server already returns the
    // list in ascending String order.
    Assert.assertEquals(sortedUserList, getUserListReturnedByMds());
    List<String> sortedGroupList =
        getGroupListReturnedByMds()
            .stream()
            .sorted()
            .collect(Collectors.toList());
    Assert.assertEquals(sortedGroupList, getGroupListReturnedByMds());
    List<String> sortedPrincipalList =
        getUserAndGroupReturnedByMds()
            .stream()
            .sorted()
            .collect(Collectors.toList());
    Assert.assertEquals(sortedPrincipalList, getUserAndGroupReturnedByMds());
  }

  /*
   * Common functions
   */

  protected static void assertEqualsWithAwait(Object expected, Object actual) {
    // Retries the equality assertion for up to 2 seconds before failing.
    Awaitility.await().atMost(2, TimeUnit.SECONDS)
        .untilAsserted(() -> Assert.assertEquals(expected, actual));
  }

  private static void accessCheckIfClientCanActAsAdminOnScope(
      RbacRestApi client,
      Scope activeScope,
      boolean expectedToHaveAccess
  ) throws IOException {
    /*
     *  We probe the user group endpoint to verify admin level access.
     */

    int expectedResponseCode = expectedToHaveAccess ? 200 : 403;
    // For the unrecognised type in the last probe, 400 is expected in both cases.
    int expectedResponseCodeForInvalidParam = expectedToHaveAccess ? 400 : 400;

    // A null type requests users and groups together; "user" and "group" request one kind. Each is
    // expected to return 200 with access and 403 without.
    int responseCode = client.getUserGroupList(activeScope, null).execute().code();
    Assert.assertEquals(expectedResponseCode, responseCode);

    responseCode = client.getUserGroupList(activeScope, "user").execute().code();
    Assert.assertEquals(expectedResponseCode, responseCode);

    responseCode = client.getUserGroupList(activeScope, "group").execute().code();
    Assert.assertEquals(expectedResponseCode, responseCode);

    responseCode = client.getUserGroupList(activeScope, "NeitherUserNorGroup").execute().code();
    Assert.assertEquals(expectedResponseCodeForInvalidParam, responseCode);
  }

  private void waitForClusterToBoot() {
    // The client logs in with the broker user's name as both username and password, matching how
    // the LDAP users are set up for these tests.
    RbacRestApi userClient = RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER, BROKER_USER);
    // ConnectException is ignored so that polling keeps going while the REST port is not yet
    // listening. Any other exception, or a non-200 code after 25 seconds, fails the setup.
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await().atMost(25, TimeUnit.SECONDS)
        .untilAsserted(
            () -> Assert.assertEquals(
                "MDS/Kafka didn't start in time.",
                200L,
                userClient.getRoleNames().execute().code()));
  }

  protected String createUser() {
    // Eight random letters keep names distinct across tests. Recording each name in
    // currentLdapUsers lets cleanup delete it even if the test fails.
    String testUser = "testUser-" + RandomStringUtils.randomAlphabetic(8);
    ldapCrud.createUser(testUser);
    currentLdapUsers.add(testUser);
    return testUser;
  }

  protected void deleteUser(String username) {
    ldapCrud.deleteUser(username);
    // List.remove(Object) drops only the first matching entry. Names from createUser are random,
    // so in practice there is one.
    this.currentLdapUsers.remove(username);
  }

  protected String createGroup() {
    String testGroup = "testGroup-" + RandomStringUtils.randomAlphabetic(8);
    ldapCrud.createGroup(testGroup);
    currentLdapGroups.add(testGroup);
    return testGroup;
  }

  protected void deleteGroup(String groupname) {
    ldapCrud.deleteGroup(groupname);
    this.currentLdapGroups.remove(groupname);
  }

  protected void addUserToGroup(String userName, String groupName) {
    ldapCrud.addUserToGroup(userName, groupName);
  }

  protected void removeUserFromGroup(String userName, String groupName) {
    ldapCrud.removeUserFromGroup(userName, groupName);
  }

  protected List<String> getExpectedListOfAllUsers() {
    // Copies the list so the fixed users are not added to currentLdapUsers itself. The names are
    // then prefixed with "User:" and sorted, matching the server's format and order. For example,
    // [testUser-b, testUser-a] becomes [User:cross_cluster_user_admin, User:kafka,
    // User:testUser-a, User:testUser-b].
    List<String> listCopy = new LinkedList<>(currentLdapUsers);
    listCopy.add(BROKER_USER);
    listCopy.add(USER_ADMIN);
    return listCopy
        .stream()
        .map(user -> "User:" + user)
        .sorted()
        .collect(Collectors.toList());
  }

  protected List<String> getExpectedListOfAllGroups() {
    // Unlike the user list, this includes no fixed entries; with no tracked groups it is empty.
    return currentLdapGroups
        .stream()
        .map(group -> "Group:" + group)
        .sorted()
        .collect(Collectors.toList());
  }

  protected List<String> getUserListReturnedByMds() throws Exception {
    Response<List<String>> response =
        userAdminClient.getUserGroupList(KAFKA_CLUSTER, "user").execute();
    // A non-200 code fails here rather than returning a null body. Inside a wait helper, that
    // failure is retried until the deadline.
    Assert.assertEquals(200L, response.code());
    return response.body();
  }

  protected List<String> getGroupListReturnedByMds() throws Exception {
    Response<List<String>> response =
        userAdminClient.getUserGroupList(KAFKA_CLUSTER, "group").execute();
    Assert.assertEquals(200L, response.code());
    return response.body();
  }

  protected List<String> getUserAndGroupReturnedByMds() throws Exception {
    Response<List<String>> response =
        userAdminClient.getUserGroupList(KAFKA_CLUSTER, null).execute();
    Assert.assertEquals(200L, response.code());
    return response.body();
  }

  private void cleanupUsersGroups() throws Exception {
    // The loop calls ldapCrud directly instead of deleteUser. deleteUser also removes from the
    // list, which would fail while iterating over it, so the list is replaced afterwards.
    if (!currentLdapUsers.isEmpty()) {
      String lastUser
          = currentLdapUsers.get(currentLdapUsers.size() - 1);
      for (String user : currentLdapUsers) {
        ldapCrud.deleteUser(user);
      }
      currentLdapUsers = new LinkedList<String>();
      // Only the last deleted user is awaited, as a sign that MDS has caught up with the whole
      // batch of deletions.
      waitAndCheckForUserToDisappear(lastUser);
    }
    if (!currentLdapGroups.isEmpty()) {
      String lastGroup
          = currentLdapGroups.get(currentLdapGroups.size() - 1);
      for (String group : currentLdapGroups) {
        ldapCrud.deleteGroup(group);
      }
      currentLdapGroups = new LinkedList<String>();
      waitAndCheckForGroupToDisappear(lastGroup);
    }
  }

  private RbacRestApi getApiClientForNewUser(String user) {
    // Each test user's password is its name. Polling getRoleNames until it returns 200 shows that
    // MDS can authenticate the new LDAP user before the test uses the client.
    RbacRestApi userClient = RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user, user);

    Awaitility.given()
        .ignoreException(ConnectException.class).await().atMost(25, TimeUnit.SECONDS)
        .untilAsserted(() -> Assert.assertEquals("New user didn't propagate to MDS in time.",
            200L, userClient.getRoleNames().execute().code()));
    return userClient;
  }

  protected void waitAndCheckForGroupToAppear(String groupName) {
    // The pattern used by every wait helper below: wait one refresh interval, then poll the
    // listing at that interval for at most five seconds. Assertion failures and request failures
    // are retried until the deadline.
    Awaitility.with()
        .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .and()
        .pollInterval(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .await()
        .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .untilAsserted(() -> Assert.assertTrue(getGroupListReturnedByMds().contains("Group:" + groupName)));
  }

  protected void waitAndCheckForUserToAppear(String userName) {
    Awaitility.with()
        .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .and()
        .pollInterval(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .await()
        .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .untilAsserted(() -> Assert.assertTrue(getUserListReturnedByMds().contains("User:" + userName)));
  }

  protected void waitAndCheckForGroupToDisappear(String groupName) {
    Awaitility.with()
        .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .and()
        .pollInterval(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .await()
        .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .untilAsserted(() -> Assert.assertFalse(getGroupListReturnedByMds().contains("Group:" + groupName)));
  }

  protected void waitAndCheckForUserToDisappear(String userName) {
    Awaitility.with()
        .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .and()
        .pollInterval(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .await()
        .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .untilAsserted(() -> Assert.assertFalse(getUserListReturnedByMds().contains("User:" + userName)));
  }

  protected void waitAndCheckForGroupListToBeEmpty() {
    Awaitility.with()
        .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .and()
        .pollInterval(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .await()
        .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .untilAsserted(() -> Assert.assertTrue(getGroupListReturnedByMds().isEmpty()));
  }

  protected void waitAndCheckForUserListToBeEmpty() {
    Awaitility.with()
        .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .and()
        .pollInterval(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .await()
        .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .untilAsserted(() -> Assert.assertTrue(getUserListReturnedByMds().isEmpty()));
  }

  /**
   * Full equality, so order, missing groups and extra groups all cause a retry.
   */
  protected void waitAndCheckForMdsGroupsToMatchLocalGroups() {
    Awaitility.with()
        .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .and()
        .pollInterval(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .await()
        .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .untilAsserted(() -> Assert.assertEquals(
            getExpectedListOfAllGroups(),
            getGroupListReturnedByMds()));
  }

  protected void waitAndCheckForMdsUsersToMatchLocalUsers() {
    Awaitility.with()
        .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .and()
        .pollInterval(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .await()
        .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .untilAsserted(() -> Assert.assertEquals(
            getExpectedListOfAllUsers(),
            getUserListReturnedByMds()));
  }

  /**
   * Waits for users and groups separately, then checks the combined listing once without retrying.
   * Groups come first because "Group:" sorts before "User:", so two separately sorted lists joined
   * in that order form one sorted list. For example, [Group:g, User:a, User:kafka].
   */
  protected void waitAndCheckForMdsDataToMatchLocalData() throws Exception {
    waitAndCheckForMdsUsersToMatchLocalUsers();
    waitAndCheckForMdsGroupsToMatchLocalGroups();
    List<String> expectedList = Stream
        .concat(getExpectedListOfAllGroups().stream(),
            getExpectedListOfAllUsers().stream())
        .collect(Collectors.toList());
    Assert.assertEquals(expectedList, getUserAndGroupReturnedByMds());
  }

  private void assignClusterRoleToUser(
      Scope targetScope,
      String testUser,
      String clusterRole
  ) throws IOException {
    // The role is sent for the "User:"-prefixed principal. 204 is treated as success.
    int responseCode = userAdminClient
        .addClusterRoleForPrincipal("User:" + testUser, clusterRole, targetScope)
        .execute()
        .code();
    Assert.assertEquals(204, responseCode);
  }

  private void assignClusterRoleToGroup(
      Scope targetScope,
      String testGroup,
      String clusterRole
  ) throws IOException {
    // Same as assignClusterRoleToUser, but the role goes to a "Group:" principal.
    int responseCode = userAdminClient
        .addClusterRoleForPrincipal("Group:" + testGroup, clusterRole, targetScope)
        .execute()
        .code();
    Assert.assertEquals(204, responseCode);
  }

  private void assignResourceRoleToUser(
      Scope assignedScope,
      String testUser,
      String resourceRole,
      List<ResourcePattern> resourcePatterns
  ) throws IOException {
    // Sends the resource patterns together with their scope in one request body.
    int responseCode = userAdminClient
        .addRoleResourcesForPrincipal(
            "User:" + testUser,
            resourceRole,
            new ResourcesRequest(assignedScope, resourcePatterns)
        )
        .execute()
        .code();
    Assert.assertEquals(204, responseCode);
  }

  private void assignResourceRoleToGroup(
      Scope assignedScope,
      String testGroup,
      String resourceRole,
      List<ResourcePattern> resourcePatterns
  ) throws IOException {
    // Same as assignResourceRoleToUser, but for a "Group:" principal.
    int responseCode = userAdminClient
        .addRoleResourcesForPrincipal(
            "Group:" + testGroup,
            resourceRole,
            new ResourcesRequest(assignedScope, resourcePatterns)
        )
        .execute()
        .code();
    Assert.assertEquals(204, responseCode);
  }

}
