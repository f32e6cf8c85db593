/*
 * Integration test that starts an in-process LDAP server, an OAuth identity provider and a Kafka
 * cluster with its metadata service (MDS), then checks RBAC authorize requests sent to MDS over
 * REST. setUp builds one RestAuthorizer per admin login, keyed by user name, in an LDAP map and in
 * an OAuth map, then binds the baseline roles through initializeRoles. Before each test, testSetup
 * points the shared restAuthorizers map at one of those two maps, based on the test's first
 * data-provider argument. Each test either compares every authorize result with an expected
 * ALLOWED-or-not, or expects the whole request to fail with a RestClientException of code 40301.
 * All of this state is static, so role bindings a test adds (such as UserAdmin grants or group
 * bindings) stay in place for the tests that run after it.
 */
package integration.rbacapi.kafka;

import io.confluent.kafka.server.plugins.auth.token.IdentityProviderService;
import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.auth.client.rest.exceptions.RestClientException;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.roledefinitions.Operation;
import io.confluent.security.roledefinitions.ResourceType;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.awaitility.Awaitility;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;

public class RestClientIntegrationTest {

  /**
   * Evaluated once when the class loads and shared by every instance the factory creates.
   */
  private static int mdsTestPort = MdsTestUtil.getUniqueishMdsPort();

  /**
   * TestNG builds one instance per row of the quorums provider, passing that row's string to the
   * constructor; setUp later wraps it in QuorumTestInfo.
   */
  @Factory(dataProvider = "quorums")
  public RestClientIntegrationTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  public static Object[][] quorums() {
    // There is only one row, so exactly one instance runs, on the "kraft" quorum.
    return new Object[][]{{"kraft"}};
  }

  private static final String BROKER_USER = "kafka";

  private static final String DEVELOPER_GROUP = "app-developers";

  // Kafka resources
  private static final String APP1_TOPIC = "app1-topic";
  private static final String APP1_CONSUMER_GROUP = "app1-consumer-group";
  private static final String APP2_TOPIC = "app2-topic";
  private static final String APP2_CONSUMER_GROUP = "app2-consumer-group";

  // Users for LDAP Authentication with the same roles
  private static final String A_USER_ADMIN = "A_user-admin";
  private static final String A_USER_ADMIN_PASSWORD = "A_user-admin-password";
  private static final String A_SYSTEM_ADMIN = "A_system-admin";
  /**
   * The A_, B_ and C_ developer, owner and operator names are role-binding principals only;
   * initializeRoles binds them as "User" principals, and setUp creates no LDAP account for them.
   */
  private static final String A_DEVELOPER1 = "A_" + "app1-developer";
  private static final String A_DEVELOPER2 = "A_" + "app2-developer";
  private static final String A_RESOURCE_OWNER = "A_" + "resourceOwner1";
  private static final String A_OPERATOR = "A_" + "operator1";

  // Second set of users for LDAP Authentication with the same roles
  private static final String B_USER_ADMIN = "B_user-admin";
  private static final String B_USER_ADMIN_PASSWORD = "B_user-admin-password";
  private static final String B_SYSTEM_ADMIN = "B_system-admin";
  private static final String B_DEVELOPER1 = "B_" + "app1-developer";
  private static final String B_DEVELOPER2 = "B_" + "app2-developer";
  private static final String B_RESOURCE_OWNER = "B_" + "resourceOwner1";
  private static final String B_OPERATOR = "B_" + "operator1";

  // User for different LDAP Authentication Matrices verification
  private static final String C_USER_ADMIN = "A_user-admin";
  private static final String C_USER_ADMIN_PASSWORD = "A_user-admin-password";
  private static final String C_SYSTEM_ADMIN = "C_user-admin";
  private static final String C_DEVELOPER1 = "C_" + "app1-developer";
  private static final String C_DEVELOPER2 = "C_" + "app2-developer";
  private static final String C_RESOURCE_OWNER = "C_" + "resourceOwner1";
  private static final String C_OPERATOR = "C_" + "operator1";

  // Users for OAuth/OIDC token-based authentication with same roles
  private static final String OAUTH_A_USER_ADMIN = "operator1";
  private static final String OAUTH_A_USER_ADMIN_PASSWORD = "operator1";
  private static final String OAUTH_B_USER_ADMIN = "resourceOwner1";
  private static final String OAUTH_B_USER_ADMIN_PASSWORD = "resourceOwner1";
  // Same user, but different role-bindings.
  private static final String OAUTH_C_USER_ADMIN = "app2-developer";
  private static final String OAUTH_C_USER_ADMIN_PASSWORD = "app2-developer";
  /**
   * Holds the same string as OAUTH_C_USER_ADMIN, so testD checks the authorizing client against
   * its own principal.
   */
  private static final String OAUTH_C_DEVELOPER2 = "app2-developer";

  /**
   * Read from the cluster in setUp; initializeRoles and every Action built in the tests use it as
   * the Kafka cluster scope.
   */
  private static String clusterId;
  private static LdapServer ldapServer;
  private static IdentityProviderService idpService;
  /**
   * Replaced in setUp by an instance bound to the LDAP server's actual port; the instance created
   * here is not used after that.
   */
  private static LdapCrud ldapCrud = new ExampleComLdapCrud();

  // In-process Kafka cluster
  private static RbacClusters rbacClusters;

  /**
   * The port MDS really listens on; setUp fills it in after the cluster starts, and tearDown hands
   * it back to MdsTestUtil.
   */
  private static int actualMdsPort;

  // Should be refreshed based on the test as it is used to verify Authorization Scenarios
  private static Map<String, RestAuthorizer> restAuthorizers = new HashMap<>();
  /**
   * Filled once in setUp with one authorizer per distinct LDAP admin name; a repeated name
   * replaces the earlier entry under the same key.
   */
  private static final Map<String, RestAuthorizer> ldapRestAuthorizers = new HashMap<>();
  private static final Map<String, RestAuthorizer> oauthRestAuthorizers = new HashMap<>();
  private static final String LDAP = "ldap";
  private static final String OAUTH = "oauth";

  /**
   * Set per factory instance and read only in setUp, where it picks the cluster's quorum mode.
   */
  private String quorum;

  /**
   * Each row is {provider type, admin name}; testSetup reads the type, and the test uses the name
   * as the key into the selected authorizer map.
   */
  @DataProvider(name = "TYPE_ADMIN_PROVIDER_A")
  public Object[][] testAData() {
    return new Object[][] {{LDAP, A_USER_ADMIN}, {OAUTH, OAUTH_A_USER_ADMIN}};
  }

  @DataProvider(name = "TYPE_ADMIN_PROVIDER_B")
  public Object[][] testBData() {
    return new Object[][]{{LDAP, B_USER_ADMIN}, {OAUTH, OAUTH_B_USER_ADMIN}};
  }

  @DataProvider(name = "LDAP_TYPE_PROVIDER")
  public Object[][] testCData() {
    // Single-element rows still put the type at index 0, which is what testSetup reads.
    return new Object[][]{{LDAP}};
  }

  @DataProvider(name = "OAUTH_TYPE_PROVIDER")
  public Object[][] testDData() {
    return new Object[][]{{OAUTH}};
  }

  @BeforeClass
  public void setUp() throws Throwable {
    // The LDAP server starts first, because its actual port is needed both for the CRUD client and
    // for the broker config built below.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUser(A_USER_ADMIN, A_USER_ADMIN_PASSWORD);
    ldapCrud.createUser(B_USER_ADMIN, B_USER_ADMIN_PASSWORD);
    ldapCrud.createUser(A_USER_ADMIN, A_USER_ADMIN_PASSWORD);
    idpService = new IdentityProviderService();
    // Startup can take a long time, so the wait is raised before start() blocks on it.
    idpService.setStartupTimeout(Duration.ofMinutes(10));
    idpService.start();
    // Set before the cluster config is built, so the OAuth components of the brokers and clients
    // see it when they read it.
    System.setProperty("org.apache.kafka.sasl.oauthbearer.allowed.urls", "*");
    // Fixed base port handed to the config builder for the broker listeners.
    final int kafkaListenerPortBase = 8512;
    rbacClusters = new RbacClusters(KafkaConfigTool.ldapWithOauth(actualLdapPort, BROKER_USER, kafkaListenerPortBase, idpService)
            .withManagedCluster(true), new QuorumTestInfo(quorum));
    // Can only be looked up after RbacClusters has been constructed, and every REST client URL
    // below depends on it.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // Flat list read as user, password pairs: each loop pass calls next() twice, so the list must
    // have an even length or next() throws NoSuchElementException.
    Iterator<String> ldapUserAdminIter =
            Arrays.asList(A_USER_ADMIN, A_USER_ADMIN_PASSWORD, B_USER_ADMIN, B_USER_ADMIN_PASSWORD, A_USER_ADMIN, A_USER_ADMIN_PASSWORD).iterator();

    //create Authorizers that are used to access MDS with different user names
    while (ldapUserAdminIter.hasNext()) {
      String user = ldapUserAdminIter.next();
      String pass = ldapUserAdminIter.next();
      Map<String, Object> restUtilsConfig = new HashMap<>();
      //Setup restClients talking to MDS for authorization
      restUtilsConfig.put("confluent.metadata.bootstrap.server.urls", "http://localhost:" + actualMdsPort);
      restUtilsConfig.put("confluent.metadata.http.auth.credentials.provider", BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());
      // Basic auth credentials in user:password form, so each client authenticates to MDS as its
      // own admin login.
      restUtilsConfig.put("confluent.metadata.basic.auth.user.info", String.format("%s:%s", user, pass));
      RestClient restClient = new RestClient(restUtilsConfig);
      // Keyed by login name, which is the same string the data providers pass to the tests.
      ldapRestAuthorizers.put(user, new RestAuthorizer(restClient));
    }

    Iterator<String> OauthUserAdminIter =
            Arrays.asList(OAUTH_A_USER_ADMIN, OAUTH_A_USER_ADMIN_PASSWORD, OAUTH_B_USER_ADMIN, OAUTH_B_USER_ADMIN_PASSWORD, OAUTH_C_USER_ADMIN,
                    OAUTH_C_USER_ADMIN_PASSWORD).iterator();
    while (OauthUserAdminIter.hasNext()) {
      String user = OauthUserAdminIter.next();
      String pass = OauthUserAdminIter.next();
      Map<String, Object> restUtilsConfig = new HashMap<>();
      restUtilsConfig.put("confluent.metadata.bootstrap.server.urls", "http://localhost:" + actualMdsPort);
      restUtilsConfig.put("confluent.metadata.http.auth.credentials.provider",
              BuiltInAuthProviders.HttpCredentialProviders.OAUTHBEARER.name());
      // These clients obtain bearer tokens from the local identity provider using the client
      // credentials set below, instead of sending basic auth.
      restUtilsConfig.put("confluent.metadata.oauthbearer.token.endpoint.url", idpService.getTokenEndpoint());
      restUtilsConfig.put("confluent.metadata.oauthbearer.login.client.id", user);
      restUtilsConfig.put("confluent.metadata.oauthbearer.login.client.secret", pass);
      RestClient restClient = new RestClient(restUtilsConfig);
      oauthRestAuthorizers.put(user, new RestAuthorizer(restClient));
    }

    // Must be set before initializeRoles runs, because that method reads this static field for the
    // scope of every binding.
    clusterId = rbacClusters.kafkaClusterId();

    // Create application resources
    rbacClusters.kafkaCluster.createTopic(APP1_TOPIC, 2, 1);
    rbacClusters.kafkaCluster.createTopic(APP2_TOPIC, 2, 1);

    // Binds the baseline developer, owner, operator and system admin roles that the test
    // expectations rely on.
    initializeRoles(rbacClusters);
  }

  /**
   * TestNG passes the upcoming test's arguments as testArgs, so every test here needs at least one
   * parameter; a type other than LDAP or OAUTH leaves the previous selection in place.
   */
  @BeforeMethod
  public static void testSetup(Object[] testArgs) {
    String testName = (String)testArgs[0];
    if (testName.equals(LDAP)) {
      // The field is reassigned to point at the selected map, not copied, so lookups in the test
      // reach the authorizers built in setUp.
      restAuthorizers = ldapRestAuthorizers;
    } else if (testName.equals(OAUTH)){
      restAuthorizers = oauthRestAuthorizers;
    }
  }

  @AfterClass
  public static void tearDown() {
    // Every step shares one try block, so an exception skips all the steps after it and is only
    // printed.
    try {
      for (RestAuthorizer restAuthorizer : ldapRestAuthorizers.values()) {
        restAuthorizer.close();
      }
      for (RestAuthorizer restAuthorizer : oauthRestAuthorizers.values()) {
        restAuthorizer.close();
      }
      ldapServer.stop();
      rbacClusters.shutdown();
      idpService.shutdown();
      // Returns the MDS port to the helper that handed it out.
      MdsTestUtil.releasePort(actualMdsPort);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Verify Authorize calls made to MDS using REST client for Ordinary User Admin
   */
  @Test(dataProvider = "TYPE_ADMIN_PROVIDER_A")
  public void testA_testAuthorizationAccessControl(String testName, String A_USER_ADMIN) {
    // The parameter shadows the constant of the same name, so here it is the data-provider value;
    // for the OAUTH row that is OAUTH_A_USER_ADMIN.
    RestAuthorizer restAuthorizer = restAuthorizers.get(A_USER_ADMIN);
    Action actionWrite = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"), APP1_TOPIC, new Operation("Write"));
    Action actionRead = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"), APP1_TOPIC, new Operation("Read"));

    // A cluster id other than clusterId gives a scope where no role bindings exist.
    Action unknownScopeRead = new Action(Scope.kafkaClusterScope("anotherCluster"), new ResourceType("Topic"), APP1_TOPIC, new Operation("Read"));

    // user-admin should not be authorized to write topics
    verifyAuthorizeCall(restAuthorizer, userPrincipal(A_USER_ADMIN), actionWrite, false);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(A_USER_ADMIN), unknownScopeRead, false);

    // Other users not authorized to write topics
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(A_SYSTEM_ADMIN), actionWrite);
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(A_DEVELOPER1), actionWrite);

    List<Action> actions = Arrays.asList(actionWrite, actionRead);
    // Results come back position by position, so this list checks that one unknown-scope action
    // doesn't prevent a result for the others.
    List<Action> actionsWithUnknownScope = Arrays.asList(actionWrite, unknownScopeRead, actionRead);

    // user-admin should not be authorized to write and read topics i.e requires ResourceOwner role
    verifyAuthorizeCalls(restAuthorizer, userPrincipal(A_USER_ADMIN), actions, Arrays.asList(false, false));

    // Other users not authorized to write or read topics
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(A_DEVELOPER1), actions);
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(A_DEVELOPER1), actionsWithUnknownScope);

    // Assigning UserAdmin role sets all role bindings and it is needed for future tests !!
    makeUserAdmin(A_USER_ADMIN);

    // Other users should now be authorized to write and read topics
    verifyAuthorizeCalls(restAuthorizer, userPrincipal(A_DEVELOPER1), actions, Arrays.asList(true, true));

    // Still not authorized to read topics with unknown scope
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(A_DEVELOPER1), actionsWithUnknownScope);

    // admin itself is still not authorized for any of these actions
    verifyAuthorizeCalls(restAuthorizer, userPrincipal(A_USER_ADMIN), actionsWithUnknownScope, Arrays.asList(false, false, false));

  }

  /**
   * Verify Authorize calls made to MDS using REST client for Ordinary User Admin
   */
  @Test(dataProvider = "TYPE_ADMIN_PROVIDER_B")
  public void testB_testAuthorization(String testName, String B_USER_ADMIN) {
    // As in testA, the parameter shadows the B_ constant, so the key comes from the data provider.
    RestAuthorizer restAuthorizer = restAuthorizers.get(B_USER_ADMIN);
    // user-admin assigns UserAdmin role to itself
    makeUserAdmin(B_USER_ADMIN);

    Action actionWrite1 = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"), APP1_TOPIC, new Operation("Write"));
    // SystemAdmin and app1 developer authorized to write app1 topic
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_SYSTEM_ADMIN), actionWrite1, true);
    // B_DEVELOPER1 is allowed through the literal DeveloperWrite binding on app1-topic made in
    // initializeRoles.
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_DEVELOPER1), actionWrite1, true);
    // Resource owner also authorized to write all topics
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_RESOURCE_OWNER), actionWrite1, true);
    // But not app2 developer
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_DEVELOPER2), actionWrite1, false);

    // "Group" here is a consumer-group resource, unlike the "Group" principal type used in testC.
    Action actionRead1 = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Group"), APP1_CONSUMER_GROUP, new Operation("Read"));
    // SystemAdmin and app1 developer authorized to read app1 group
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_SYSTEM_ADMIN), actionRead1, true);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_DEVELOPER1), actionRead1, true);
    // Resource Owner is also authorized to read any group
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_RESOURCE_OWNER), actionRead1, true);
    // But not app2 developer
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_DEVELOPER2), actionRead1, false);

    Action actionWrite2 = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"), APP2_TOPIC, new Operation("Write"));
    // SystemAdmin and app2 developer and Resource Owner authorized to write app2 topic
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_SYSTEM_ADMIN), actionWrite2, true);
    // Allowed because the prefixed pattern "app2" matches "app2-topic".
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_DEVELOPER2), actionWrite2, true);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_RESOURCE_OWNER), actionWrite2, true);
    // But not app1 developer
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_DEVELOPER1), actionWrite2, false);

    Action actionRead2 = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Group"), APP2_CONSUMER_GROUP, new Operation("Read"));
    // SystemAdmin and app2 developer and Resource Owner are authorized to read app2 group
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_SYSTEM_ADMIN), actionRead2, true);
    // Likewise, the prefixed Group pattern "app2" matches "app2-consumer-group".
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_DEVELOPER2), actionRead2, true);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_RESOURCE_OWNER), actionRead2, true);
    // But not app1 developer
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_DEVELOPER1), actionRead2, false);

    // Nobody is authorized to write when an unknown scope is used
    Action UnknownWrite1 = new Action(Scope.kafkaClusterScope("Unknown"), new ResourceType("Topic"), APP1_TOPIC, new Operation("Write"));
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(B_SYSTEM_ADMIN), UnknownWrite1);
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(B_DEVELOPER1), UnknownWrite1);
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(B_DEVELOPER2), UnknownWrite1);

    // Verify multiple authorize cases of app1 developer
    List<Action> devActions = Arrays.asList(actionWrite1, actionWrite1, actionRead2);
    List<Boolean> expectedResult = Arrays.asList(true, true, false);
    verifyAuthorizeCalls(restAuthorizer, userPrincipal(B_DEVELOPER1), devActions, expectedResult);

    // Verify multiple authorize cases of app2 developer
    devActions = Arrays.asList(actionRead1, actionWrite2, actionRead1);
    // For the app2 developer: reading the app1 group gives false, writing app2-topic gives true
    // (prefix match), and reading the app1 group again gives false.
    expectedResult = Arrays.asList(false, true, false);
    verifyAuthorizeCalls(restAuthorizer, userPrincipal(B_DEVELOPER2), devActions, expectedResult);

  }

  /**
   * Verify Authorize calls made to MDS using REST client for Ordinary User Admin, LDAP user group
   * role bindings work now.
   */
  @Test(dataProvider = "LDAP_TYPE_PROVIDER")
  public void testC_testAuthorizationForGroupRoles(String testName) throws Exception {
    // The field constant is used here; it equals C_USER_ADMIN, so this is the A_ LDAP admin's
    // authorizer.
    RestAuthorizer restAuthorizer = restAuthorizers.get(A_USER_ADMIN);
    // user-admin assigns UserAdmin role to itself
    makeUserAdmin(A_USER_ADMIN);

    Action actionRead = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"),
            APP1_TOPIC, new Operation("Read"));
    // app2 developer is not authorized to read app1 topic
    verifyAuthorizeCall(restAuthorizer, userPrincipal(C_DEVELOPER2), actionRead, false);

    // app2 developer is now assigned to DEVELOPER_GROUP
    ldapCrud.addUserToGroup(C_DEVELOPER2, DEVELOPER_GROUP);

    // Now this should work
    rbacClusters.assignRole("Group", DEVELOPER_GROUP, "DeveloperRead",
            clusterId, Set.of(
                    new ResourcePattern("Group", APP1_CONSUMER_GROUP, PatternType.LITERAL),
                    new ResourcePattern("Topic", APP1_TOPIC, PatternType.LITERAL)
            ));
    rbacClusters.assignRole("Group", DEVELOPER_GROUP, "DeveloperWrite",
            clusterId, Set.of(
                    new ResourcePattern("Topic", APP1_TOPIC, PatternType.LITERAL)
            ));

    // Wait until the new group role bindings have propagated to the authorizer
    Awaitility.await()
            .atMost(30, TimeUnit.SECONDS)
            .untilAsserted(() -> Assert.assertEquals("Access not updated in time to ALLOWED",
                    AuthorizeResult.ALLOWED,
                    restAuthorizer.authorize(userPrincipal(C_DEVELOPER2), "",
                            Collections.singletonList(actionRead))
                    .get(0)));

    Action actionWrite1 = new Action(Scope.kafkaClusterScope(clusterId),
            new ResourceType("Topic"), APP1_TOPIC, new Operation("Write"));
    // Now app2 developer is authorized to write app1 topic, but the operator is not
    verifyAuthorizeCall(restAuthorizer, userPrincipal(C_OPERATOR), actionWrite1, false);
    // Allowed through the group's DeveloperWrite binding on app1-topic, not through any user
    // binding.
    verifyAuthorizeCall(restAuthorizer, userPrincipal(C_DEVELOPER2), actionWrite1, true);

    Action actionRead1 = new Action(Scope.kafkaClusterScope(clusterId),
            new ResourceType("Group"), APP1_CONSUMER_GROUP, new Operation("Read"));
    // Now app2 developer is now authorized to read app1 group
    verifyAuthorizeCall(restAuthorizer, userPrincipal(C_OPERATOR), actionRead1, false);
    // Allowed through the group's DeveloperRead binding, which includes the app1 consumer group.
    verifyAuthorizeCall(restAuthorizer, userPrincipal(C_DEVELOPER2), actionRead1, true);
  }

  /**
   * Verify Authorize calls made to MDS using REST client using OAuth/OIDC token based authentication for Ordinary User Admin
   */
  @Test(dataProvider = "OAUTH_TYPE_PROVIDER")
  public void testD_testAuthorizationForGroupRoles(String testName) throws Exception {
    // OAUTH_C_USER_ADMIN has no binding from initializeRoles, which only binds prefixed names.
    RestAuthorizer restAuthorizer = restAuthorizers.get(OAUTH_C_USER_ADMIN);
    Action actionWrite = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"),
            APP1_TOPIC, new Operation("Write"));
    Action actionRead = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"),
            APP1_TOPIC, new Operation("Read"));

    // Asking about its own principal returns a not-allowed result instead of a 40301 failure.
    verifyAuthorizeCall(restAuthorizer, userPrincipal(OAUTH_C_DEVELOPER2), actionWrite, false);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(OAUTH_C_DEVELOPER2), actionRead, false);

    // Other users not authorized to write topics
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(A_SYSTEM_ADMIN), actionWrite);
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(A_DEVELOPER1), actionWrite);

    // Grants UserAdmin to the "Group" principal DEVELOPER_GROUP at cluster scope, with no resource
    // patterns.
    rbacClusters.assignRole("Group", DEVELOPER_GROUP, "UserAdmin",
                            clusterId, Collections.emptySet());

    // Authorize calls now succeed: system admin still cannot write, app1 developer can read
    verifyAuthorizeCall(restAuthorizer, userPrincipal(A_SYSTEM_ADMIN), actionWrite, false);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(A_DEVELOPER1), actionRead, true);
  }

  /**
   * Uses the "User" principal type, matching the principal type initializeRoles and makeUserAdmin
   * use for user bindings.
   */
  private KafkaPrincipal userPrincipal(String username) {
    return new KafkaPrincipal("User", username);
  }

  /**
   * Wraps the checked exception from assignRole so that test methods without a throws clause can
   * call this.
   */
  private void makeUserAdmin(String userName) {
    try {
      rbacClusters.assignRole("User", userName, "UserAdmin",
              clusterId, Collections.emptySet());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void verifyAuthorizeCall(RestAuthorizer restAuthorizer,
                                   KafkaPrincipal principal,
                                   Action action,
                                   boolean authorized) {
    // An empty string is passed as the second argument of every authorize call in this class.
    List<AuthorizeResult> result = restAuthorizer.authorize(principal, "", Collections.singletonList(action));
    Assert.assertTrue(result.size() == 1);
    // Only ALLOWED counts as authorized; any other result compares as false.
    Assert.assertEquals(authorized, result.get(0) == AuthorizeResult.ALLOWED);
  }

  private void verifyAuthorizeNoAccess(RestAuthorizer restAuthorizer,
                                       KafkaPrincipal principal,
                                       Action... actions) {
    verifyAuthorizeNoAccess(restAuthorizer, principal, Arrays.asList(actions));
  }

  // verify authorize call made by Authorizer on behalf of the user fails
  // with exception related to role bindings
  private void verifyAuthorizeNoAccess(RestAuthorizer restAuthorizer,
                                       KafkaPrincipal principal,
                                       List<Action> actions) {
    // Assert.fail throws AssertionError, which is not an Exception, so it escapes the catch below
    // and fails the test.
    try {
      restAuthorizer.authorize(principal, "", actions);
      Assert.fail("Authorize request did not fail without permissions to authorize");
    } catch (Exception e) {
      // The authorizer is expected to wrap the REST failure, so the check is on the cause, not on
      // the exception itself.
      Assert.assertTrue("Unexpected exception " + e, e.getCause() instanceof RestClientException);
      RestClientException cause = (RestClientException) e.getCause();
      Assert.assertEquals(40301L, cause.errorCode());
    }
  }

  /**
   * expectedResult must have at least as many entries as actions; an empty actions list checks
   * only that the result is empty too.
   */
  private void verifyAuthorizeCalls(RestAuthorizer restAuthorizer, KafkaPrincipal principal, List<Action> actions,
                                    List<Boolean> expectedResult) {
    List<AuthorizeResult> actualResults = restAuthorizer.authorize(principal, "", actions);
    // Results are matched to actions by index, so the sizes must agree before the loop.
    Assert.assertTrue(actions.size() == actualResults.size());
    for (int i = 0; i < actions.size(); i++) {
      Assert.assertEquals(expectedResult.get(i), actualResults.get(i) == AuthorizeResult.ALLOWED);
    }
  }

  private static void initializeRoles(RbacClusters rbacClusters) throws Exception {
    // Create role bindings used by the restAuthorizer authorization tests
    for (String developer1 : Arrays.asList(C_DEVELOPER1, A_DEVELOPER1, B_DEVELOPER1)) {
      rbacClusters.assignRole("User", developer1, "DeveloperRead",
              clusterId, Set.of(
                      new ResourcePattern("Topic", APP1_TOPIC, PatternType.LITERAL),
                      new ResourcePattern("Group", APP1_CONSUMER_GROUP, PatternType.LITERAL)
              ));
      rbacClusters.assignRole("User", developer1, "DeveloperWrite",
              clusterId, Set.of(
                      new ResourcePattern("Topic", APP1_TOPIC, PatternType.LITERAL)
              ));
    }
    // PREFIXED "app2" matches any name starting with app2, such as "app2-topic" and
    // "app2-consumer-group", but not "app1-topic".
    for (String developer2 : Arrays.asList(C_DEVELOPER2, A_DEVELOPER2, B_DEVELOPER2)) {
      rbacClusters.assignRole("User", developer2, "DeveloperRead",
              clusterId, Set.of(
                      new ResourcePattern("Topic", "app2", PatternType.PREFIXED),
                      new ResourcePattern("Group", "app2", PatternType.PREFIXED)
              ));
      rbacClusters.assignRole("User", developer2, "DeveloperWrite",
              clusterId, Set.of(
                      new ResourcePattern("Topic", "app2", PatternType.PREFIXED)
              ));
    }
    for (String resourceOwner : Arrays.asList(B_RESOURCE_OWNER, C_RESOURCE_OWNER)) {
      // A literal "*" pattern matches every topic and every group, which is why the resource
      // owners are allowed on both apps in testB.
      rbacClusters.assignRole("User", resourceOwner, "ResourceOwner",
              clusterId, Set.of(
                      new ResourcePattern("Topic", "*", PatternType.LITERAL),
                      new ResourcePattern("Group", "*", PatternType.LITERAL)
              ));
    }
    // Only the B_ and C_ operators, owners and system admins are bound; their A_ counterparts get
    // no role here.
    for (String operator : Arrays.asList(B_OPERATOR, C_OPERATOR)) {
      rbacClusters.assignRole("User", operator, "Operator",
              clusterId, Collections.emptySet());
    }
    for (String systemAdmin : Arrays.asList(B_SYSTEM_ADMIN, C_SYSTEM_ADMIN)) {
      rbacClusters.assignRole("User", systemAdmin, "SystemAdmin",
              clusterId, Collections.emptySet());
    }
  }
}
