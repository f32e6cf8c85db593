/*
 * Integration tests against a single-node cluster whose MDS is set up with mTLS in "REQUESTED"
 * mode. Logging in with neither a certificate nor a token fails with Unauthorized. A token got
 * through a certificate login lets a client without a certificate log in and receive a new token.
 * Certificate-issued tokens let the user with a topic role produce, and fail authorization for a
 * user without one. The passCert flag of createRestClient decides whether the client sends a
 * certificate, and static state links setup, tests and teardown.
 */
package integration.rbacapi.kafka;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertTrue;

import io.confluent.kafka.clients.plugins.auth.token.TokenBearerLoginCallbackHandler;
import io.confluent.security.auth.client.provider.HttpBearerCredentialProvider;
import io.confluent.security.auth.client.provider.HttpCredentialProvider;
import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.auth.client.rest.exceptions.RestClientException;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Assert;
import org.junit.jupiter.api.Assertions;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;
import utils.SslConfigs;

@Test(groups = "tokenTests")
public class MdsKafkaMtlsRequestedModeIntegrationTest {

  private static final String BROKER_USER = "clusterAdmin1";
  private static final String TEST_USER = "mdsAuthUser";
  private static final String topic = "authCallbackTest";
  private static final String TEST_USER_2 = "app-developer";

  private static RbacClusters rbacClusters;
  private static int actualMdsPort;
  private static SslConfigs sslConfigs;

  private String quorum;

  @Factory(dataProvider = "quorums")
  public MdsKafkaMtlsRequestedModeIntegrationTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  public static Object[][] quorums() {
    return new Object[][] { 
      {"kraft"}
    };
  }

  /**
   * Only TEST_USER gets a role (ResourceOwner on the topic); TEST_USER_2 gets none, which the
   * no-role test relies on.
   */
  @BeforeClass
  public void setUp() throws Throwable {
    sslConfigs = new SslConfigs(Arrays.asList(BROKER_USER, TEST_USER, TEST_USER_2));
    RbacClusters.Config clusterConfig = KafkaConfigTool.justMtls(sslConfigs, BROKER_USER, "REQUESTED")
        .withManagedCluster(true);
    rbacClusters = new RbacClusters(clusterConfig, new QuorumTestInfo(quorum));
    // The single-node form of the port lookup; this port is used by every REST client and JAAS
    // config here and is released in tearDown.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    rbacClusters.assignRole("User", TEST_USER, "ResourceOwner",
        rbacClusters.kafkaClusterId(), Collections.singleton(new ResourcePattern("Topic", topic, PatternType.LITERAL)));
  }

  @AfterClass
  public static void tearDown() {
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }


  /**
   * Disabled as a test and used only as a helper; get waits up to 60 seconds and throws if the
   * send failed.
   */
  @SuppressWarnings("unchecked")
  @Test(enabled = false)
  public void verifyProduce(Properties props, String topicName) throws Exception {
    KafkaProducer producer = createProducer(props);
    Callback cb = new Callback() {
      @Override
      public void onCompletion(RecordMetadata metadata, Exception exception) {
        Assert.assertNull(exception);
        Assert.assertTrue(metadata.hasOffset());
      }
    };
    producer.send(new ProducerRecord<>(topicName, "key", "value"), cb).get(60, TimeUnit.SECONDS);
    producer.close();
  }

  /**
   * Without keystore settings and with no credential provider, login fails with "Failed to
   * authenticate", wrapping a RestClientException whose message starts with "Unauthorized".
   */
  @Test
  public void testNoCertNoTokenShouldFail() throws Exception {
    RestClient restClient = createRestClient(TEST_USER, false);
    AuthenticationException exception = Assertions.assertThrows(AuthenticationException.class, () -> {
      restClient.login().value();
    });
    assertEquals(exception.getMessage(), "Failed to authenticate");
    assertEquals(exception.getCause().getClass(), RestClientException.class);
    assertTrue(exception.getCause().getMessage().startsWith("Unauthorized"));
    restClient.close();
  }

  /**
   * The first cert-less login fails as in the test above. The same client then succeeds once a
   * bearer provider holding the earlier token is attached. Its new token differs from the old one,
   * which shows the server issued a fresh token.
   */
  @Test
  public void testNoCertWithTokenShouldPass() throws Exception {
    RestClient restClientToGetToken = createRestClient(TEST_USER, true);
    String token = restClientToGetToken.login().value();

    RestClient restClient = createRestClient(TEST_USER, false);
    AuthenticationException exception = Assertions.assertThrows(AuthenticationException.class, () -> {
      restClient.login().value();
    });
    assertEquals(exception.getMessage(), "Failed to authenticate");
    assertEquals(exception.getCause().getClass(), RestClientException.class);
    assertTrue(exception.getCause().getMessage().startsWith("Unauthorized"));

    HttpCredentialProvider credentialProvider = new HttpBearerCredentialProvider();
    Map<String, String> map = new HashMap<>();
    // The token is passed under "confluent.metadata.token.auth.credential", the key the bearer
    // provider is configured from.
    map.put("confluent.metadata.token.auth.credential", token);
    credentialProvider.configure(map);
    restClient.setCredentialProvider(credentialProvider);
    String anotherToken = restClient.login().value();
    assertNotEquals(anotherToken, token);

    restClientToGetToken.close();
    restClient.close();
  }

  @Test
  public void testTokenReceivedUsingCert() throws Exception {
    RestClient restClient = createRestClient(TEST_USER, true);
    String token = restClient.login().value();
    restClient.close();
    verifyProduce(TokenBearerLoginCallbackHandlerConfig(token), topic);
  }

  /**
   * The certificate login for TEST_USER_2 succeeds; the produce then fails authorization, and get
   * throws the ExecutionException that this annotation expects.
   */
  @Test(expectedExceptions = ExecutionException.class,
      expectedExceptionsMessageRegExp =
          ".*org.apache.kafka.common.errors.TopicAuthorizationException: Not authorized to access topics.*")
  public void testTokenReceivedUsingCertNoRole() throws Exception {
    RestClient restClient = createRestClient(TEST_USER_2, true); // no role granted: will not pass authorization
    String token = restClient.login().value();
    restClient.close();
    Properties props = TokenBearerLoginCallbackHandlerConfig(token);
    KafkaProducer producer = createProducer(props);
    try {
      producer.send(new ProducerRecord<>(topic, "key", "value")).get(60, TimeUnit.SECONDS);
    } finally {
      producer.close();
    }
    Assert.fail("Expected exception for unauthorized access to topic");
  }
  /**
   * It builds the same OAUTHBEARER client properties as in the multi-node test, always pointed at
   * the single node's actualMdsPort.
   */
  private Properties TokenBearerLoginCallbackHandlerConfig(String token) throws Exception {
    Properties callbackConfig = setupSaslClientConfig();
    callbackConfig.setProperty("sasl.login.callback.handler.class",
        TokenBearerLoginCallbackHandler.class.getName());
    callbackConfig.setProperty("sasl.jaas.config",
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required "
      + " authenticationToken=\"" + token + "\" "
      + "metadataServerUrls=\"https://localhost:" + actualMdsPort + "\";");
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    sslClientConfigs.forEach((key, value) -> callbackConfig.put("confluent.metadata." + key, value));
    return callbackConfig;
  }

  /**
   * The serializers are set here because createProducer in this class only builds the producer
   * from the given properties.
   */
  private Properties setupSaslClientConfig() {
    Properties props = new Properties();
    props.setProperty(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, rbacClusters.kafkaCluster.bootstrapServers("TOKEN"));
    props.setProperty("security.protocol", "SASL_PLAINTEXT");
    props.setProperty("sasl.mechanism", "OAUTHBEARER");
    props.setProperty(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    props.setProperty(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    return props;
  }

  private KafkaProducer createProducer(Properties props) {
    return new KafkaProducer(props);
  }

  /**
   * The truststore is always passed so the client can verify the MDS server. The keystore and key
   * passwords are added only when passCert is true, so only then does the TLS handshake present
   * this user's certificate.
   */
  private RestClient createRestClient(String user, boolean passCert) {
    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.metadata.bootstrap.server.urls", "https://localhost:" + actualMdsPort);
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs(user);
    configs.put("confluent.metadata.ssl.truststore.location",
        sslClientConfigs.get("ssl.truststore.location"));
    configs.put("confluent.metadata.ssl.truststore.password",
        sslClientConfigs.get("ssl.truststore.password"));
    if (passCert) {
      configs.put("confluent.metadata.ssl.keystore.location",
          sslClientConfigs.get("ssl.keystore.location"));
      configs.put("confluent.metadata.ssl.keystore.password",
          sslClientConfigs.get("ssl.keystore.password"));
      configs.put("confluent.metadata.ssl.key.password",
          sslClientConfigs.get("ssl.key.password"));
    }
    return new RestClient(configs);
  }

}
