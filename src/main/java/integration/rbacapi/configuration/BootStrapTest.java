package integration.rbacapi.configuration;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.junit.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;
import utils.ScopeBuilder;

/**
 * Integration test for bootstrapping a Metadata Server instance.
 */
@Test(groups = "classParallelTests")
public class BootStrapTest {
  /**
   * Constants.
   */
  private static final String MDS_USER = "mds";
  private static final String ALICE_USER = "alice";
  private static final String ADMINS_GROUP = "admins_group";

  /**
   * Instance fields.
   */
  private LdapServer ldapServer;
  private int actualLdapPort;
  private String quorum;

  /**
   * Factory constructor for creating test instances.
   *
   * @param quorum quorum config
   */
  @Factory(dataProvider = "quorums")
  public BootStrapTest(final String quorum) {
    this.quorum = quorum;
  }

  /**
   * Data provider for factory, returning the quorum configurations.
   *
   * @return quorum configurations as object array
   */
  @DataProvider
  private static Object[][] quorums() {
    // Only the "kraft" quorum is listed, so the factory builds exactly one test instance.
    return new Object[][]{{"kraft"}};
  }

  /**
   * Setup step before running each test in this class.
   */
  @BeforeMethod
  public void setUp() {
    // Each test method gets a fresh LDAP server with no preloaded users. The port is only known
    // after start, so it is read back rather than fixed.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    actualLdapPort = ldapServer.actualPort();
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // MDS_USER is also passed to KafkaConfigTool.justLDAPv1, so it must exist in LDAP before the
    // clusters start.
    ldapCrud.createUser(MDS_USER);
    ldapCrud.createUser(ALICE_USER);
    // Alice belongs to ADMINS_GROUP, but the tests only check roles granted to her as
    // "User:alice".
    ldapCrud.addUserToGroup(ALICE_USER, ADMINS_GROUP);
  }

  /**
   * Teardown step after running each test in this class.
   */
  @AfterMethod
  public void tearDown() {
    ldapServer.stop();
  }

  /**
   * Use the backdoor to bootstrap and check that role assignment is working.
   *
   * @throws Throwable any error
   */
  @Test
  public void backdoorBoostrapSetup() throws Throwable {
    RbacClusters rbacClusters = new RbacClusters(
        KafkaConfigTool.justLDAPv1(actualLdapPort, MDS_USER), new QuorumTestInfo(quorum));
    int actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    V1RbacRestApi aliceApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, ALICE_USER, ALICE_USER);
    // The finally block shuts down the clusters and releases the port even when the wait or an
    // assertion fails.
    try {
      // The MDS may not be listening yet, so ConnectException is ignored while polling. The test
      // fails if no successful getRoleNames call happens within 30 seconds.
      Awaitility.given().ignoreException(ConnectException.class).await().atMost(30, TimeUnit.SECONDS).until(() ->
          aliceApiClient.getRoleNames().execute().isSuccessful());
      MdsScope mdsScope = ScopeBuilder.withKafka(rbacClusters.metadataClusterId()).build();
      // Use backdoor approach to give alice the UserAdmin role.
      rbacClusters.assignRole("User", ALICE_USER, "UserAdmin", mdsScope.scope(),
          Collections.emptySet());
      // Verify that role assignment worked as expected.
      List<String> aliceRoleNames = aliceApiClient.getRoleNamesForPrincipal(
          "User:" + ALICE_USER, mdsScope).execute().body();
      Assert.assertTrue(aliceRoleNames.contains("UserAdmin"));
    } finally {
      // Shutdown runs before the port is released, so the port is not handed out while the server
      // may still hold it.
      rbacClusters.shutdown();
      MdsTestUtil.releasePort(actualMdsPort);
    }
  }

  /**
   * Use the MDS API to bootstrap and check that role assignment is working.
   *
   * @throws Throwable any error
   */
  @Test
  public void realBootstrap() throws Throwable {
    RbacClusters.Config rbacConfig = KafkaConfigTool.justLDAPv1(actualLdapPort, MDS_USER);
    RbacClusters rbacClusters = new RbacClusters(rbacConfig, new QuorumTestInfo(quorum));
    int actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    V1RbacRestApi mdsApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, MDS_USER, MDS_USER);
    V1RbacRestApi aliceApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, ALICE_USER, ALICE_USER);
    try {
      // Readiness is polled as the MDS user here, because that user performs the role grant below.
      Awaitility.given().ignoreException(ConnectException.class).await().atMost(30, TimeUnit.SECONDS).until(() ->
          mdsApiClient.getRoleNames().execute().isSuccessful());
      MdsScope mdsScope = ScopeBuilder.withKafka(rbacClusters.metadataClusterId()).build();
      // Use the MDS endpoint to give alice the UserAdmin role.
      Response response = mdsApiClient.addClusterRoleForPrincipal(
          "User:" + ALICE_USER, "UserAdmin", mdsScope).execute();
      // The grant must succeed first, otherwise the role lookup below would not show whether the
      // endpoint works.
      Assert.assertTrue(response.isSuccessful());
      // Verify that role assignment worked as expected.
      List<String> aliceRoleNames = aliceApiClient.getRoleNamesForPrincipal(
          "User:" + ALICE_USER, mdsScope).execute().body();
      Assert.assertTrue(aliceRoleNames.contains("UserAdmin"));
    } finally {
      rbacClusters.shutdown();
      MdsTestUtil.releasePort(actualMdsPort);
    }
  }
}
