/*
 * Checks through the REST API which LDAP login failures the metadata server tolerates. setUp
 * starts an LDAP server holding only the super user, starts a cluster configured by justLDAPv1,
 * and waits until that user can list role names. Each data-driven case then adds one LDAP user
 * whose name encodes a failure pattern and calls getRoleNames as that user. Failure rows expect
 * 401 and passing rows expect 200.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;

/**
 * The class is in the classParallelTests group, and both data providers also run their rows in
 * parallel against the one shared LDAP server and cluster.
 */
@Test(groups = {"classParallelTests"})
public class LdapCallbackHandlerTest {
  private LdapCrud ldapCrud;
  private LdapServer ldapServer;
  private RbacClusters rbacClusters;
  private int actualMdsPort;
  public static final String SUPER_USER = "mds";
  private V1RbacRestApi brokerSuperUserClient;
  private String quorum;

  @Factory(dataProvider = "quorums")
  public LdapCallbackHandlerTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  private static Object[][] quorums() {
    return new Object[][] {{"kraft"}};
  }

  @BeforeClass
  public void setUp() throws Throwable {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // Only the super user exists up front; each test case creates its own user before logging in.
    ldapCrud.createUsers(SUPER_USER);

    rbacClusters = new RbacClusters(KafkaConfigTool.justLDAPv1(actualLdapPort, SUPER_USER),
        new QuorumTestInfo(quorum));
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    brokerSuperUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        SUPER_USER);

    // Retries for up to 30 seconds, ignoring ConnectException while the server is still starting,
    // until the super user's getRoleNames call succeeds, so the cases run against a server that is
    // ready.
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(
            () ->
                brokerSuperUserClient
                    .getRoleNames()
                    .execute()
                    .isSuccessful());
  }

  @AfterClass
  public void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @DataProvider(parallel = true)
  public static Object[][] failureCases() {
    // The first column only labels the row; the second is the user name created and logged in
    // with. Every user name is distinct even where labels repeat, so parallel rows never share an
    // LDAP entry.
    return new Object[][]{
        {"Single generic naming exception fails", "user-fail-once-0-naming_generic-"},
        {"Single schema exception fails", "user-fail-once-1-schema-"},
        {"Repeated communication exceptions fail", "user-kaboom-communication-"},
        {"Repeated generic naming exception fails", "user-kaboom-naming_generic-"},
        {"Repeated naming exception fails", "user-kaboom-naming_closed-"},
        {"Repeated naming exception fails", "user-kaboom-naming_timeout-"},
    };
  }

  /*
   * These are cases that should result in the LdapCallbackHandler failing to establish a connection
   */
  @Test(dataProvider = "failureCases")
  public void failureCases(String testName, String userName) throws IOException {
    // The user is created in LDAP before the login attempt, so a 401 comes from the failure
    // pattern and not from an unknown user.
    ldapCrud.createUser(userName);

    V1RbacRestApi userClient =
        V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, userName);
    Response<List<String>> response = userClient.getRoleNames().execute();
    Assert.assertFalse(response.isSuccessful());
    Assert.assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, response.code());
  }

  @DataProvider(parallel = true)
  public static Object[][] passingCases() {
    // alice is the control case with no failure pattern; each other row is expected to log in
    // despite its pattern.
    return new Object[][]{
        {"Standard users is fine", "alice"},
        {"Single communication exception passes", "user-fail-once-2-communication-"},
        {"Single naming closed exception passes", "user-fail-once-3-naming_closed-"},
        {"Single naming timeout exception passes", "user-fail-once-4-naming_timeout-"}
    };
  }

  /*
   * These are cases that should result in the LdapCallbackHandler establishing a connection
   */
  @Test(dataProvider = "passingCases")
  public void singleConnectionExceptionPasses(String testName, String userName) throws IOException {
    // As in failureCases, the user is created first, and the login must then succeed with 200.
    ldapCrud.createUser(userName);

    V1RbacRestApi userClient =
        V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, userName);
    Response<List<String>> response = userClient.getRoleNames().execute();
    Assert.assertTrue(response.isSuccessful());
    Assert.assertEquals(HttpURLConnection.HTTP_OK, response.code());
  }
}
