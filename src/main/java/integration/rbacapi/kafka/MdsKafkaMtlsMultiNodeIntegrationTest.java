/*
 * Integration tests that start a two-node RBAC cluster whose metadata service (MDS) is set up with
 * mTLS in "REQUIRED" mode, and check that each node issues tokens from a certificate login. They
 * also check that those tokens authenticate Kafka clients over SASL OAUTHBEARER. Setup builds
 * per-user SSL material, starts the clusters, looks up each node's MDS port and grants roles to
 * one test user. Every port-parameterised test then runs once per node through the mdsPorts
 * provider. The produce and consume helpers share one properties builder that puts the token and
 * MDS URL into the JAAS config. The RBAC role test calls the REST API directly over mTLS to show
 * that a role grant changes what a second user may do.
 */
package integration.rbacapi.kafka;

import io.confluent.kafka.clients.plugins.auth.token.TokenBearerLoginCallbackHandler;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rest.RestConfig;
import io.confluent.rest.SslConfig;
import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.serialization.StringDeserializer;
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
public class MdsKafkaMtlsMultiNodeIntegrationTest {

  private static final String BROKER_USER = "clusterAdmin1";

  private static final String TEST_USER = "mdsAuthUser";
  private static final String topic = "authCallbackTest";
  private static final String consumerGroup = "test-consumer-group";

  private static final String TEST_USER_2 = "app-developer";

  /**
   * Static state is written once in globalSetup and read by the tests and by the static tearDown,
   * which can only reach static fields.
   */
  private static RbacClusters rbacClusters;
  private static int mdsPort1;
  private static int mdsPort2;
  private static SslConfigs sslConfigs;

  private String quorum;

  /**
   * TestNG builds one instance per row of quorums; the only row is "kraft", so quorum is always
   * "kraft" here.
   */
  @Factory(dataProvider = "quorums")
  public MdsKafkaMtlsMultiNodeIntegrationTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  public static Object[][] quorums() {
    return new Object[][] { 
      {"kraft"}
    };
  }

  @BeforeClass
  public void globalSetup() throws Exception {

    sslConfigs = new SslConfigs(Arrays.asList(BROKER_USER, TEST_USER, TEST_USER_2));

    RbacClusters.Config clusterConfig = KafkaConfigTool.justMtlsTwoNodes(sslConfigs, BROKER_USER, "REQUIRED")
        .withManagedCluster(true);

    rbacClusters = new RbacClusters(clusterConfig, new QuorumTestInfo(quorum));
    // Index 0 and 1 select the two nodes; both ports are handed back in tearDown.
    mdsPort1 = MdsTestUtil.lookupActualMdsPort(rbacClusters, 0);
    mdsPort2 = MdsTestUtil.lookupActualMdsPort(rbacClusters, 1);

    // TEST_USER gets topic ResourceOwner and DeveloperRead plus DeveloperRead on the consumer
    // group, which verifyConsume needs because createConsumer joins consumerGroup. TEST_USER_2
    // gets nothing here, and the no-role test depends on that.
    rbacClusters.assignRole("User", TEST_USER, "ResourceOwner",
        rbacClusters.kafkaClusterId(), Collections.singleton(new ResourcePattern("Topic", topic, PatternType.LITERAL)));
    rbacClusters.assignRole("User", TEST_USER, "DeveloperRead",
        rbacClusters.kafkaClusterId(), Collections.singleton(new ResourcePattern("Topic", topic, PatternType.LITERAL)));
    rbacClusters.assignRole("User", TEST_USER, "DeveloperRead",
        rbacClusters.kafkaClusterId(), Collections.singleton(new ResourcePattern("Group", consumerGroup, PatternType.LITERAL)));

  }

  @AfterClass
  public static void tearDown() {
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(mdsPort1);
    MdsTestUtil.releasePort(mdsPort2);
  }

  /**
   * Each test that uses this provider runs twice, first against node 0's MDS and then against node
   * 1's.
   */
  @DataProvider
  public Object[][] mdsPorts() {
    return new Object[][] {
      {mdsPort1},
      {mdsPort2}
    };
  }

  /**
   * The certificate login itself succeeds; the broker then rejects the produce, and Future.get
   * wraps the TopicAuthorizationException in the ExecutionException that this annotation expects.
   * Assert.fail is reached only if the send unexpectedly succeeds.
   */
  @Test(dataProvider="mdsPorts", expectedExceptions = ExecutionException.class,
      expectedExceptionsMessageRegExp =
          ".*org.apache.kafka.common.errors.TopicAuthorizationException: Not authorized to access topics.*")
  public void testTokenReceivedUsingCertNoRole(int mdsPort) throws Exception {
    RestClient restClient = createRestClient(TEST_USER_2, mdsPort); // no role granted: will not pass authorization
    String token = restClient.login().value();
    Properties props = TokenBearerLoginCallbackHandlerConfig(token, mdsPort);
    KafkaProducer producer = createProducer(props);
    try {
      producer.send(new ProducerRecord<>(topic, "key", "value")).get(60, TimeUnit.SECONDS);
    } finally {
      producer.close();
    }
    Assert.fail("Expected exception for unauthorized access to topic");
  }

  @Test(dataProvider="mdsPorts")
  public void testTokenReceivedUsingCert(int mdsPort) throws Exception {
    RestClient restClient = createRestClient(TEST_USER, mdsPort);
    String token = restClient.login().value();
    verifyProduce(TokenBearerLoginCallbackHandlerConfig(token, mdsPort), topic);
  }

  @Test(dataProvider="mdsPorts")
  public void testTokenFromCertToProduceConsume(int mdsPort) throws Exception {
    RestClient restClient = createRestClient(TEST_USER, mdsPort);
    String token = restClient.login().value();
    // Produce runs before consume so that, with offset reset "earliest", the poll finds at least
    // one record. Other tests also write "key"/"value" to this topic, so poll may return several
    // records.
    verifyProduce(TokenBearerLoginCallbackHandlerConfig(token, mdsPort), topic);
    verifyConsume(TokenBearerLoginCallbackHandlerConfig(token, mdsPort), topic);
  }

  /**
   * The order matters: user2 is refused, the admin grants user2 SystemAdmin, and the user2 client
   * built before the grant then succeeds. Finally user2's role is removed, which restores the
   * starting state for this test's second run on the other port.
   */
  @Test(dataProvider="mdsPorts")
  public void testAddRbacRole(int mdsPort) throws Exception {
    SslConfig user2SslConfig = sslClientConfigs(TEST_USER_2);
    TrustManagerFactory tmf = getTrustManagerFactory(user2SslConfig);
    // The scope is built from the metadata cluster id, not the Kafka cluster id used for the topic
    // roles in setup.
    Scope scope = Scope.kafkaClusterScope(rbacClusters.metadataClusterId());

    //First Without sufficient permissions!
    V1RbacRestApi user2RbacRestApi = V1RbacRetrofitFactory
            .build("https://localhost:" + mdsPort, true, user2SslConfig, tmf);

    // This should fail
    Assert.assertFalse(user2RbacRestApi
            .addClusterRoleForPrincipal("User:randomUser", "SystemAdmin", new MdsScope(scope))
            .execute()
            .isSuccessful());

    // Now grant add role!
    SslConfig adminSslConfig = sslClientConfigs(BROKER_USER);
    TrustManagerFactory adminTmf = getTrustManagerFactory(adminSslConfig);

    V1RbacRestApi adminRbacRestApi = V1RbacRetrofitFactory
            .build("https://localhost:" + mdsPort, true, adminSslConfig, adminTmf);

    // This execution should pass now!
    Assert.assertTrue(adminRbacRestApi
            .addClusterRoleForPrincipal("User:" + TEST_USER_2, "SystemAdmin", new MdsScope(scope))
            .execute()
            .isSuccessful());

    // This execution should pass now!
    Assert.assertTrue(user2RbacRestApi
            .addClusterRoleForPrincipal("User:randomUser", "SystemAdmin", new MdsScope(scope))
            .execute()
            .isSuccessful());

    // This execution should pass now!
    Assert.assertTrue(user2RbacRestApi
            .removeRoleForPrincipal("User:randomUser", "SystemAdmin", new MdsScope(scope))
            .execute()
            .isSuccessful());

    // This execution should pass now!
    Assert.assertTrue(adminRbacRestApi
            .removeRoleForPrincipal("User:" + TEST_USER_2, "SystemAdmin", new MdsScope(scope))
            .execute()
            .isSuccessful());
  }

  /**
   * Disabled as a test and used only as a helper; get waits up to 60 seconds and throws if the
   * send failed. The callback checks that a successful send got an offset.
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
   * A single poll of up to 30 seconds; the non-empty assertion relies on an earlier verifyProduce
   * to the same topic.
   */
  @Test(enabled = false)
  public void verifyConsume(Properties props, String topicName) throws Exception {
    try (KafkaConsumer<String, String> consumer = createConsumer(props, topicName)) {
      ConsumerRecords<String, String> records = consumer.poll(Duration.ofSeconds(30));
      Assert.assertFalse(records.isEmpty());
      for (ConsumerRecord<String, String> record : records) {
        Assert.assertEquals("Unexpected key", "key", record.key());
        Assert.assertEquals("Unexpected value", "value", record.value());
        Assert.assertEquals("Unexpected topic", record.topic(), topicName);
      }
    }
  }

  /**
   * The passed Properties are changed in place, adding the group, the reset policy and the
   * deserializers.
   */
  private KafkaConsumer<String, String> createConsumer(Properties props, String topicName) {
    props.setProperty(ConsumerConfig.GROUP_ID_CONFIG, consumerGroup);
    props.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    props.setProperty(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
    props.setProperty(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
    KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(props);
    consumer.subscribe(Collections.singletonList(topicName));
    return consumer;
  }

  private KafkaProducer createProducer(Properties props) {
    props.setProperty(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    props.setProperty(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    return new KafkaProducer(props);
  }

  /**
   * The JAAS config carries the token and the MDS URL for the chosen node, so each port run checks
   * tokens against its own node. The no-argument clientConfigs() SSL settings are copied under the
   * "confluent.metadata." prefix for the callback handler's TLS connection to MDS.
   */
  private Properties TokenBearerLoginCallbackHandlerConfig(String token, int mdsPort) {
    Properties callbackConfig = setupSaslClientConfig();
    callbackConfig.setProperty("sasl.login.callback.handler.class",
        TokenBearerLoginCallbackHandler.class.getName());
    callbackConfig.setProperty("sasl.jaas.config",
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required "
      + " authenticationToken=\"" + token + "\" "
      + "metadataServerUrls=\"https://localhost:" + mdsPort + "\";");
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    sslClientConfigs.forEach((key, value) -> callbackConfig.put("confluent.metadata." + key, value));
    return callbackConfig;
  }

  private Properties setupSaslClientConfig() {
    Properties props = new Properties();
    // It connects to the "TOKEN" listener over SASL_PLAINTEXT, so the broker link is not TLS even
    // though MDS calls are.
    props.setProperty(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, rbacClusters.kafkaCluster.bootstrapServers("TOKEN"));
    props.setProperty("security.protocol", "SASL_PLAINTEXT");
    props.setProperty("sasl.mechanism", "OAUTHBEARER");
    return props;
  }

  /**
   * This user's full SSL client config is copied under the "confluent.metadata." prefix, so
   * login() authenticates with that user's certificate against the one MDS node given.
   */
  private RestClient createRestClient(String user, int mdsPort) {
    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.metadata.bootstrap.server.urls", String.format("https://localhost:%d", mdsPort));
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs(user);
    sslClientConfigs.forEach((key, value) -> configs.put("confluent.metadata." + key, value));
    return new RestClient(configs);
  }

  /**
   * The plain map is turned into an SslConfig through RestConfig's base definition, the form that
   * V1RbacRetrofitFactory.build takes.
   */
  private SslConfig sslClientConfigs(String user) {
    Map<String, String> sslConfig = sslConfigs.clientConfigs(user);
    RestConfig restConfig = new RestConfig(RestConfig.baseConfigDef(), sslConfig);
    return restConfig.getBaseSslConfig();
  }

  /**
   * It builds a default-algorithm TrustManagerFactory from the configured truststore file and
   * password, so the Retrofit client can verify the MDS server certificate.
   */
  private TrustManagerFactory getTrustManagerFactory(SslConfig sslConfig) throws Exception {
    KeyStore trustStore = KeyStore.getInstance(sslConfig.getKeyStoreType());
    trustStore.load(Files.newInputStream(Paths.get(sslConfig.getTrustStorePath())),
            sslConfig.getTrustStorePassword().toCharArray());

    // Create a TrustManagerFactory instance with the trustStore
    TrustManagerFactory tmf = TrustManagerFactory.
            getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trustStore);
    return tmf;
  }

}
