/*
 * Runs bearer-token producer tests against a cluster that requires mutual TLS, where a client gets
 * a metadata service token by showing its own certificate rather than a password. setUp makes
 * per-user certificates for three principals, starts RBAC clusters with mTLS required, and grants
 * a topic role to just one user. Each test logs in to the metadata service with a chosen user's
 * certificate, puts the returned token into OAUTHBEARER producer Properties, and sends one record,
 * expecting success or a topic authorization failure. The static fields carry the clusters, the
 * port and the certificate material from setUp to the helpers and tearDown.
 */
package integration.rbacapi.kafka;

import static org.apache.kafka.clients.CommonClientConfigs.SECURITY_PROTOCOL_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.common.config.SaslConfigs.SASL_MECHANISM;

import io.confluent.kafka.clients.plugins.auth.token.TokenBearerLoginCallbackHandler;
import io.confluent.security.auth.client.rest.RestClient;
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
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Assert;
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
public class MdsKafkaMtlsIntegrationTest {

  private static final String BROKER_USER = "clusterAdmin1";

  private static final String TEST_USER = "mdsAuthUser";
  private static final String topic = "authCallbackTest";
  /**
   * Has a certificate but no role, so the second test expects its sends to fail authorization.
   */
  private static final String TEST_USER_2 = "app-developer";

  private static RbacClusters rbacClusters;
  private static int actualMdsPort;
  private static SslConfigs sslConfigs;

  private String quorum;

  @Factory(dataProvider = "quorums")
  public MdsKafkaMtlsIntegrationTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  public static Object[][] quorums() {
    return new Object[][]{
        {"kraft"},
    };
  }

  @BeforeClass
  public void setUp() throws Throwable {

    // Creates SSL material for these three principals only; clientConfigs(user) later picks the
    // certificate for a named user.
    sslConfigs = new SslConfigs(Arrays.asList(BROKER_USER, TEST_USER, TEST_USER_2));

    // REQUIRED makes the cluster insist on client certificates; BROKER_USER is passed to the
    // config tool along with the generated certificates.
    RbacClusters.Config clusterConfig = KafkaConfigTool.justMtls(sslConfigs, BROKER_USER, "REQUIRED")
        .withManagedCluster(true);
    rbacClusters = new RbacClusters(clusterConfig, new QuorumTestInfo(quorum));
    // The port is read from the running cluster, and both the REST clients and metadataServerUrls
    // depend on it.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // Only TEST_USER gets ResourceOwner on the topic, which is what separates the success test
    // from the no-role test.
    rbacClusters.assignRole("User", TEST_USER, "ResourceOwner",
        rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", topic, PatternType.LITERAL)));
  }

  @AfterClass
  public static void tearDown() {
    rbacClusters.shutdown();
    // The port released here is the one looked up from the running cluster.
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Disabled so TestNG does not run this parameterized helper as a test. The send blocks for up to
   * 60 seconds, and the callback asserts that there was no error and that an offset was returned.
   */
  @Test(enabled = false)
  public static void verifyProduce(Properties props, String topic) throws Exception {

    KafkaProducer<String, String> producer = createProducer(props);
    Callback cb = new Callback() {
      @Override
      public void onCompletion(RecordMetadata metadata, Exception e) {
        Assert.assertNull(e);
        Assert.assertTrue(metadata.hasOffset());
      }
    };

    // Send records
    producer.send(new ProducerRecord<>(topic, "key", "value"), cb).get(60, TimeUnit.SECONDS);

    // Close producer
    producer.close();
  }

  private static KafkaProducer<String, String> createProducer(Properties props) {
    return new KafkaProducer<>(props);
  }

  /**
   * No Basic credentials are set; the REST client carries the named user's client certificate, so
   * the metadata service login identifies the caller by that certificate.
   */
  private static RestClient createRestClient(String user) throws Exception {
    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.metadata.bootstrap.server.urls", "https://localhost:" + actualMdsPort);
    // Each per-user SSL setting is stored under the confluent.metadata. prefix that the REST
    // client reads.
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs(user);
    sslClientConfigs.forEach((key, value) -> configs.put("confluent.metadata." + key, value));
    return new RestClient(configs);
  }

  @Test
  public void testTokenReceivedUsingCert() throws Exception {
    // A token obtained with TEST_USER's certificate should carry that user's role, so the send
    // succeeds.
    RestClient restClient = createRestClient(TEST_USER);
    String token = restClient.login().value();
    verifyProduce(TokenBearerLoginCallbackHandlerConfig(token), topic);
  }

  /**
   * TEST_USER_2 still gets a valid token, since login only needs the certificate, but the send
   * fails with an ExecutionException that wraps TopicAuthorizationException.
   */
  @Test(expectedExceptions = ExecutionException.class, expectedExceptionsMessageRegExp = ".*org.apache.kafka.common.errors.TopicAuthorizationException: Not authorized to access topics.*")
  public void testTokenReceivedUsingCertNoRole() throws Exception {
    RestClient restClient = createRestClient(TEST_USER_2);
    String token = restClient.login().value();
    Properties props = TokenBearerLoginCallbackHandlerConfig(token);

    KafkaProducer<String, String> producer = createProducer(props);
    try {
      // Send records
      producer.send(new ProducerRecord<>(topic, "key", "value")).get(60, TimeUnit.SECONDS);
    } finally {
      // Close producer
      producer.close();
    }

    // Reached only if the unauthorized send succeeded.
    Assert.fail("Expected exception for unauthorized access to topic");
  }

  /**
   * Builds OAUTHBEARER producer Properties that present the given token, with metadataServerUrls
   * set to the actual port. The SSL settings here come from clientConfigs() with no user and are
   * prefixed with confluent.metadata.
   */
  private Properties TokenBearerLoginCallbackHandlerConfig(String token) throws Exception {
    Properties callbackConfig = setupSaslClientConfig();
    callbackConfig.setProperty(
        SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS,
        TokenBearerLoginCallbackHandler.class.getName()
    );
    callbackConfig.setProperty(
        SaslConfigs.SASL_JAAS_CONFIG,
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required"
            + "  authenticationToken=\"" + token + "\" "
            + "metadataServerUrls=\"https://localhost:" + actualMdsPort + "\";"
    );
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    sslClientConfigs.forEach((key, value) -> callbackConfig.put("confluent.metadata." + key, value));
    return callbackConfig;
  }

  /**
   * Base producer settings for the TOKEN listener: SASL_PLAINTEXT, the OAUTHBEARER mechanism and
   * String serializers.
   */
  private Properties setupSaslClientConfig() {
    Properties props = new Properties();
    props.setProperty(BOOTSTRAP_SERVERS_CONFIG, rbacClusters.kafkaCluster.bootstrapServers("TOKEN"));
    props.setProperty(SECURITY_PROTOCOL_CONFIG, "SASL_PLAINTEXT");
    props.setProperty(SASL_MECHANISM, "OAUTHBEARER");
    props.setProperty(KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    props.setProperty(VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    return props;
  }

  /**
   * Builds producer Properties that connect to the EXTERNAL listener over SSL with the named
   * user's certificate, and adds ssl.client.authentication=REQUIRED.
   */
  private Properties sslClientConfigs(String user) {
    Properties props = new Properties();
    props.setProperty(BOOTSTRAP_SERVERS_CONFIG, rbacClusters.kafkaCluster.bootstrapServers("EXTERNAL"));
    props.setProperty(SECURITY_PROTOCOL_CONFIG, "SSL");
    props.setProperty("ssl.client.authentication", "REQUIRED");
    props.putAll(sslConfigs.clientConfigs(user));
    props.setProperty(KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    props.setProperty(VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    return props;
  }
}
