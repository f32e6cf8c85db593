/*
 * Runs one in-process LDAP server per class, started with no users, and builds a new RBAC cluster
 * for each test whose metadata service authenticates against that server. Each test creates LDAP
 * users, grants them ResourceOwner on TestTopic, and then checks two things: correct credentials
 * allow writes to TestTopic and deny SensitiveTopic, and wrong or empty passwords get HTTP 401.
 * The two tests differ only in whether ldap.user.password.attribute is overridden to userPassword.
 * Each test repeats the checks for a second user whose password is stored as an MD5 digest.
 * Because tearDown runs after every method, each test must assign rbacClusters before it ends.
 */
package integration.rbacapi.configuration;

import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.auth.client.rest.exceptions.RestClientException;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.roledefinitions.Operation;
import io.confluent.security.roledefinitions.ResourceType;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.ITest;
import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;

@Test( groups = "classParallelTests" )
public class LdapLoginIntegrationTest implements ITest {

  /**
   * Requested port; the real one is looked up from the running clusters in each test and in
   * tearDown.
   */
  private int mdsTestPort = MdsTestUtil.getUniqueishMdsPort();

  private static final String BROKER_USER = "kafka";
  private LdapCrud ldapCrud;
  private LdapServer ldapServer;
  private int actualLdapPort;
  private RbacClusters rbacClusters;

  private String quorum;

  @DataProvider
  public static Object[][] quorums() {
      return new Object[][]{
        {"kraft"}
      };
  }

  /**
   * One instance per quorum row; that value also feeds the display name built in
   * updateDisplayName.
   */
  @Factory(dataProvider = "quorums")
  public LdapLoginIntegrationTest( String quorum )
  {
    this.quorum = quorum;
  }

  @BeforeClass
  public void setupClass()
  {
    // The LDAP server lives for the whole class, so users created by one test remain visible to
    // the next.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    actualLdapPort = ldapServer.actualPort();
    // Writes users through the port the server actually bound, not a fixed one.
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
  }

  @AfterClass
  public void teardownClass()
  {
    ldapServer.stop();
  }

  @AfterMethod
  public void tearDown() throws InterruptedException
  {
    // The port must be read before shutdown, because it is looked up from the running clusters.
    int actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void testLdapAuthenticationUsingBind() throws Exception {
    QuorumTestInfo quorumTestInfo = new QuorumTestInfo(quorum);
    // Cluster configured for LDAP-only login against the shared LDAP server; each test builds its
    // own.
    rbacClusters =  new RbacClusters(
      KafkaConfigTool.justLDAPv1(actualLdapPort, mdsTestPort, BROKER_USER), quorumTestInfo);
    int actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // A unique suffix keeps user names distinct, since users are never deleted from the shared
    // server; for example 7 gives testUser-7 with password testUser-7-password.
    int uniqueInt = TestIndependenceUtil.getUniqueInteger();
    String username = "testUser-" + uniqueInt;
    String password = username + "-password";
    ldapCrud.createUser(username, password);

    // The role is scoped to the metadata cluster id, matching the scope used in
    // verifyClientAuthentication.
    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, username, "ResourceOwner", rbacClusters.metadataClusterId(),
      Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));
    verifyClientAuthentication(actualMdsPort, username, password);

    verifyBadPasswordFailure(actualMdsPort, username, "invalid", "with an invalid password");
    // An empty password is checked separately and must be rejected like any wrong one.
    verifyBadPasswordFailure(actualMdsPort, username, "", "with an empty string password");

    // verify encrypted password auth as well
    int uniqueInt1 = TestIndependenceUtil.getUniqueInteger();
    String username1 = "testUser-" + uniqueInt1;
    String password1 = username1 + "-password";
    // The directory stores the hashed form, while the client below still sends the plain
    // password1, so the server must match plain input against the stored digest.
    ldapCrud.createUser(username1, encryptLdapPassword(password1));

    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, username1, "ResourceOwner", rbacClusters.metadataClusterId(),
      Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));
    verifyClientAuthentication(actualMdsPort, username1, password1);

    verifyBadPasswordFailure(actualMdsPort, username1, "invalid", "with an invalid password");
    verifyBadPasswordFailure(actualMdsPort, username1, "", "with an empty string password");
  }

  @Test
  public void testLdapAuthenticationUsingPasswordSearch() throws Exception {
    // The same LDAP config, except the password is read from the userPassword attribute instead of
    // being verified by binding as the user.
    RbacClusters.Config clusterConfig = KafkaConfigTool.justLDAPv1(actualLdapPort, mdsTestPort, BROKER_USER)
      .overrideMetadataBrokerConfig("ldap.user.password.attribute", "userPassword");
    QuorumTestInfo quorumTestInfo = new QuorumTestInfo(quorum);
    rbacClusters = new RbacClusters(clusterConfig, quorumTestInfo);
    int actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    int uniqueInt = TestIndependenceUtil.getUniqueInteger();
    String username = "testUser-" + uniqueInt;
    String password = username + "-password";
    ldapCrud.createUser(username, password);

    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, username, "ResourceOwner", rbacClusters.metadataClusterId(),
      Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));
    verifyClientAuthentication(actualMdsPort, username, password);

    verifyBadPasswordFailure(actualMdsPort, username, "invalid", "with an invalid password");
    verifyBadPasswordFailure(actualMdsPort, username, "", "with an empty string password");

    // verify encrypted password auth as well
    int uniqueInt1 = TestIndependenceUtil.getUniqueInteger();
    String username1 = "testUser-" + uniqueInt1;
    String password1 = username1 + "-password";
    ldapCrud.createUser(username1, encryptLdapPassword(password1));

    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, username1, "ResourceOwner", rbacClusters.metadataClusterId(),
      Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));
    verifyClientAuthentication(actualMdsPort, username1, password1);

    verifyBadPasswordFailure(actualMdsPort, username1, "invalid", "with an invalid password");
    verifyBadPasswordFailure(actualMdsPort, username1, "", "with an empty string password");
  }

  private void verifyClientAuthentication(int actualMdsPort, String username, String goodPassword) throws Exception {
    try (RestAuthorizer restAuthorizer = createClient(actualMdsPort, username, goodPassword)) {
      // Both actions use the metadata cluster id so the first matches the granted role and the
      // second does not.
      Action action1 = new Action(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()), new ResourceType("Topic"), "TestTopic", new Operation("Write"));
      Action action2 = new Action(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()), new ResourceType("Topic"), "SensitiveTopic", new Operation("Write"));

      List<AuthorizeResult> result = restAuthorizer.authorize(new KafkaPrincipal(KafkaPrincipal.USER_TYPE, username),
        "", Arrays.asList(action1, action2));

      Assert.assertEquals(2, result.size());
      Assert.assertEquals(AuthorizeResult.ALLOWED, result.get(0));
      Assert.assertEquals(AuthorizeResult.DENIED, result.get(1));
    }
  }

  /**
   * Passes only if authorize throws a RuntimeException whose cause is a RestClientException with
   * code 401. Assert.fail throws an Error, which neither catch block handles, so it propagates as
   * a test failure.
   */
  private static void verifyBadPasswordFailure(int actualMdsPort, String username, String badPassword, String failReason)
  {
    try (RestAuthorizer restAuthorizer = createClient(actualMdsPort, username, badPassword)) {
      // Only the 401 outcome is checked, not the authorization result for this action.
      Action action = new Action(Scope.kafkaClusterScope("clusterID"), new ResourceType("Topic"), "SensitiveTopic", new Operation("Write"));
      restAuthorizer.authorize(new KafkaPrincipal(KafkaPrincipal.USER_TYPE, username),
        "http://myMDShost.com", Arrays.asList(action));
      Assert.fail("Should not have been able to make a successful call with RestAuthorizer because : " + failReason);
    } catch (RuntimeException e) {
      Throwable cause = e.getCause();
      org.junit.Assert.assertTrue(cause instanceof RestClientException);
      RestClientException restException = (RestClientException) cause;
      org.junit.Assert.assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, restException.errorCode());
    } catch (Exception e) {
      // Any checked exception other than the expected path fails with its type name.
      Assert.fail("Unexpected exception thrown from RestAuthorizer of type:" + e.getClass().getSimpleName());
    }
  }

  /**
   * Basic-auth client whose user info is username:password, for example testUser-7:invalid.
   */
  private static RestAuthorizer createClient(int mdsPort, String username, String password) {
    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.metadata.bootstrap.server.urls", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + mdsPort);
    configs.put("confluent.metadata.http.auth.credentials.provider", BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());
    configs.put("confluent.metadata.basic.auth.user.info", String.format("%s:%s", username, password));
    configs.put("confluent.metadata.basic.auth.credentials.provider", BuiltInAuthProviders.BasicAuthCredentialProviders.USER_INFO.name());
    // make the timeouts small so that tests fail faster
    configs.put("confluent.metadata.request.timeout.ms", 2000);
    // This per-HTTP-call limit is set lower than the overall request timeout above it.
    configs.put("confluent.metadata.http.request.timeout.ms", 500);

    RestAuthorizer restAuthorizer = new RestAuthorizer();
    restAuthorizer.configure(configs);
    return restAuthorizer;
  }

  /**
   * Hashes the UTF-8 bytes with MD5 and prefixes the Base64 text with {MD5}. The 16-byte digest
   * always encodes to 24 characters ending in ==.
   */
  private static String encryptLdapPassword(String password) throws Exception {
    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
    byte[] digest = messageDigest.digest(password.getBytes(StandardCharsets.UTF_8));
    return "{MD5}" + DatatypeConverter.printBase64Binary(digest);
  }

  /*
   The following code is necessary so that different runs of the tests with the same parameterized
   value do not all have the same name.
   */
  private ThreadLocal<String> testName = new ThreadLocal<>();

  /**
   * Returns the name set for the current thread by updateDisplayName, or null if none has been set
   * on that thread.
   */
  public String getTestName()
  {
    return testName.get();
  }

  @BeforeMethod
  public void updateDisplayName(Method method, Object[] testData)
  {
    // For example testLdapAuthenticationUsingBind run with quorum kraft is named
    // testLdapAuthenticationUsingBind_kraft.
    this.testName.set(method.getName() + "_" + this.quorum);
  }
}
