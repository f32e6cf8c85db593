/*
 * Starts an RBAC cluster whose metadata service accepts users from hashed credentials, grants the
 * test user ResourceOwner on the literal topic TestTopic, and then checks login in three ways. A
 * RestAuthorizer uses basic auth. A token issued by the metadata service is used to produce over
 * SASL OAUTHBEARER. Tokens are also issued for a list of users, and the JWT subject is compared
 * with each name. setUp must run before any test because every test reads rbacClusters,
 * actualMdsPort or jwtConsumer, and tearDown stops the cluster and frees the port.
 */
package integration.rbacapi.configuration;

import integration.rbacapi.kafka.MdsKafkaTokenIntegrationTest;

import io.confluent.kafka.clients.plugins.auth.token.TokenBearerLoginCallbackHandler;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.roledefinitions.Operation;
import io.confluent.security.roledefinitions.ResourceType;
import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.serialization.StringSerializer;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;

/**
 * Verifies that hash-based login works as expected with the configured users.
 */
@Test(groups = "tokenTests")
public class HashLoginIntegrationTest {
  /**
   * Requested port only; the service may bind elsewhere, so clients use actualMdsPort looked up
   * after startup.
   */
  private int mdsTestPort = MdsTestUtil.getUniqueishMdsPort();

  private static final String BROKER_USER = "kafka";
  private static final String TEST_USER = "testHashUser";

  private RbacClusters rbacClusters;
  private int actualMdsPort;
  private JwtConsumer jwtConsumer;
  /**
   * Built from TEST_USER, so the ResourceOwner role granted in setUp applies to it in
   * verifyRestAuthorizerAuthentication.
   */
  private final KafkaPrincipal clientPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, TEST_USER);
  private String quorum;

  /**
   * TestNG makes one instance of the class per row of quorums, passing that row's value in.
   */
  @org.testng.annotations.Factory(dataProvider = "quorums")
  public HashLoginIntegrationTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  private static Object[][] quorums() {
    // Only one row, so exactly one instance runs, on KRaft.
    return new Object[][]{
            {"kraft"}
    };
  }

  @BeforeClass
  public void setUp() throws Exception {
    // Both the broker user and TEST_USER are given credentials, so TEST_USER can log in to the
    // metadata service and to the TOKEN listener.
    rbacClusters = new RbacClusters(KafkaConfigTool.hashWithTokens(BROKER_USER, Arrays.asList(BROKER_USER, TEST_USER), mdsTestPort).withManagedCluster(true), new QuorumTestInfo(quorum));
    // Looked up once here and shared by every test; tearDown releases it after the clusters stop.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // The grant covers only the literal name TestTopic, which is why SensitiveTopic is expected to
    // be denied.
    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, TEST_USER, "ResourceOwner", rbacClusters.kafkaClusterId(),
            Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));

    // Skips signature checks and all claim validators, so processToClaims only parses the token;
    // it confirms the subject, not that the token is valid.
    jwtConsumer = new JwtConsumerBuilder().setSkipSignatureVerification().setDisableRequireSignature().setSkipAllValidators().build();
  }

  @AfterClass
  public void tearDown() {
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void testRestAuthorizer_HappyAuthentication() throws Exception {
    // TEST_USER is passed as the password because that user's password equals its name.
    verifyRestAuthorizerAuthentication(TEST_USER);
  }

  /**
   * A wrong password is expected to surface from the authorizer as a RuntimeException; any other
   * outcome fails the test.
   */
  @Test(expectedExceptions = RuntimeException.class)
  public void testRestAuthorizer_InvalidAuthentication() throws Exception {
    verifyRestAuthorizerAuthentication("invalid");
  }

  @Test
  public void testTokensWithKafka() throws Exception {
    V1RbacRestApi rbacRestApi =
            V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, TEST_USER, TEST_USER);

    // The token request is authenticated with basic credentials, using the same string for user
    // and password, so a login failure shows up here before Kafka is involved.
    String token = rbacRestApi.issueToken().execute().body().authenticationToken();

    Properties clientProps = new Properties();
    // Uses the listener named TOKEN, which is the one that accepts OAUTHBEARER tokens from the
    // metadata service.
    clientProps.setProperty("bootstrap.servers", rbacClusters.kafkaCluster.bootstrapServers("TOKEN"));
    clientProps.setProperty("security.protocol", "SASL_PLAINTEXT");
    clientProps.setProperty("sasl.mechanism", "OAUTHBEARER");
    clientProps.setProperty("key.serializer", StringSerializer.class.getName());
    clientProps.setProperty("value.serializer", StringSerializer.class.getName());
    // The JAAS line carries both the issued token and the metadata service address, so the login
    // handler can present the token.
    clientProps.setProperty("sasl.jaas.config", "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required  authenticationToken=\"" +
            token + "\" metadataServerUrls=\"" + MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort + "\";");
    clientProps.setProperty("sasl.login.callback.handler.class", TokenBearerLoginCallbackHandler.class.getName());

    // Producing succeeds only if the token authenticates and TEST_USER's ownership of TestTopic
    // authorizes the write.
    MdsKafkaTokenIntegrationTest.verifyProduce(clientProps, "TestTopic");
  }

  @DataProvider(name = "userData")
  public Object[][] provideUserData() {
    return new Object[][]{
            {TEST_USER},
            {"test-1-md5"},
            {"test-2-md5"},
            {"test-1-sha256"},
            {"test-2-sha256"},
            {"test-1-sha384"},
            {"test-2-sha384"},
            {"test-1-sha512"},
            {"test-2-sha512"},
            {"test-1-crypt"},
            {"test-2-crypt"},
            {"test-1-md5-salted"},
            {"test-1-crypt-salted"},
            {"test-1-sha256-salted"},
            {"test-1-sha384-salted"},
            {"test-1-sha512-salted"},
    };
  }

  @Test(dataProvider = "userData")
  public void testDifferentHashingAlgorithmWorksWhileAuthenticating(String user) throws IOException, InvalidJwtException, MalformedClaimException {
    V1RbacRestApi rbacRestApi =
            V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user, user);

    String token = rbacRestApi.issueToken().execute().body().authenticationToken();
    // The subject claim must equal the login name, showing that each user authenticated as itself.
    Assert.assertEquals(jwtConsumer.processToClaims(token).getSubject(), user);
  }

  private void verifyRestAuthorizerAuthentication(String password) throws Exception {
    try (RestAuthorizer restAuthorizer = createRestAuthorizer(password)) {
      Action action1 = new Action(Scope.kafkaClusterScope(rbacClusters.kafkaClusterId()), new ResourceType("Topic"), "TestTopic", new Operation("Write"));
      Action action2 = new Action(Scope.kafkaClusterScope(rbacClusters.kafkaClusterId()), new ResourceType("Topic"), "SensitiveTopic", new Operation("Write"));

      // Results come back in the order of the actions, so index 0 is TestTopic and index 1 is
      // SensitiveTopic.
      List<AuthorizeResult> result = restAuthorizer.authorize(clientPrincipal, "", Arrays.asList(action1, action2));

      Assert.assertEquals(2, result.size());
      Assert.assertEquals(AuthorizeResult.ALLOWED, result.get(0));
      Assert.assertEquals(AuthorizeResult.DENIED, result.get(1));
    }
  }

  private RestAuthorizer createRestAuthorizer(String password) {
    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.metadata.bootstrap.server.urls", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort);
    configs.put("confluent.metadata.http.auth.credentials.provider", BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());
    // The user is always TEST_USER; only the password varies, which is what separates the happy
    // test from the invalid one.
    configs.put("confluent.metadata.basic.auth.user.info", String.format("%s:%s", TEST_USER, password));
    configs.put("confluent.metadata.basic.auth.credentials.provider", BuiltInAuthProviders.BasicAuthCredentialProviders.USER_INFO.name());

    RestAuthorizer restAuthorizer = new RestAuthorizer();
    restAuthorizer.configure(configs);
    return restAuthorizer;
  }
}
