/*
 * Integration tests that start an OAuth identity provider and an RBAC-enabled Kafka cluster set up
 * for OAuth, then check client authentication and authorization using tokens from that provider.
 * setUp creates the provider, the cluster, one topic and a ResourceOwner role binding for the test
 * client, and keeps them in static fields that every test reads, so it must finish before any test
 * runs. Kafka-side tests build producer properties with OAuthBearerLoginCallbackHandlerConfig,
 * which adds the token endpoint and client credentials to the base settings from
 * setupClientConfig. The REST test instead fetches a JWT directly with getJwtFromIdp and calls the
 * role API with it.
 */
package integration.rbacapi.kafka;

import io.confluent.kafka.server.plugins.auth.token.IdentityProviderService;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authentication.http.HttpClient;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Form;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;

@Test(groups = "tokenTests")
public class MdsKafkaOAuthIntegrationTest {
  /**
   * Each test client uses its id as its secret, and the broker principal is the same identity as
   * the admin client.
   */
  private static final String ADMIN_CLIENT_ID = "clusterAdmin1";
  private static final String ADMIN_CLIENT_SECRET = "clusterAdmin1";
  private static final String BROKER_USER = "clusterAdmin1";
  private static final String TEST_CLIENT_ID = "app2-developer";
  private static final String TEST_CLIENT_SECRET = "app2-developer";
  private static final String topic = "authCallbackTest";
  /**
   * These statics are written once in setUp and shared by every test instance and by tearDown.
   */
  private static IdentityProviderService idp;
  private static RbacClusters rbacClusters;
  private static String mdsConfigPort;
  private static int actualMdsPort;
  private static HttpClient httpClient;
  private String quorum;

  /**
   * TestNG creates one test instance for each row returned by quorums, and setUp passes that row's
   * quorum name on to QuorumTestInfo.
   */
  @Factory(dataProvider = "quorums")
  public MdsKafkaOAuthIntegrationTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  public static Object[][] quorums() {
    // Only "kraft" is listed, so the class runs once, against a KRaft cluster.
    return new Object[][] {
        {"kraft"}
    };
  }

  @BeforeClass
  public void setUp() throws Throwable {
    // Start IdP
    idp = new IdentityProviderService();
    idp.setStartupTimeout(Duration.ofMinutes(10));
    idp.start();
    
    // Allow any OAuth token endpoint URL
    System.setProperty("org.apache.kafka.sasl.oauthbearer.allowed.urls", "*");

    // Start cluster that uses the IdP
    mdsConfigPort = MdsTestUtil.acquirePort(8090);
    // Builds a cluster config whose OAuth authentication is backed by idp, with BROKER_USER as the
    // broker principal.
    RbacClusters.Config clusterConfig = KafkaConfigTool.justOAuth(BROKER_USER, -1, idp);
    // The metadata REST listener binds to the acquired port, and the advertised address uses the
    // same port so clients can reach it.
    clusterConfig.overrideMetadataBrokerConfig("confluent.metadata.server.listeners",
        MdsTestUtil.DEFAULT_HTTP_HOST + ":" + mdsConfigPort);
    clusterConfig.overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + mdsConfigPort);
    rbacClusters = new RbacClusters(clusterConfig, new QuorumTestInfo(quorum));
    // The port actually bound is looked up after startup; the REST test uses it.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // Create topic and assign roles requested in tests
    rbacClusters.metadataCluster.createTopic(topic, 1, 1);
    // This binding is the only grant the test client gets: ResourceOwner on the literal topic,
    // scoped to the metadata cluster. It lets testTokenUserCallbackHandler produce, and it makes
    // the role query in the REST test return exactly one name.
    rbacClusters.assignRole("User", TEST_CLIENT_ID, "ResourceOwner",
        rbacClusters.metadataClusterId(), Collections.singleton(
            new ResourcePattern("Topic", topic, PatternType.LITERAL)));
    // Reused by getJwtFromIdp for every token request.
    httpClient = HttpClient.builder().build();
  }

  @AfterClass
  public static void tearDown() {
    // The cluster shuts down before the provider it authenticates against, and the port string
    // stored in setUp is parsed back so it can be released.
    rbacClusters.shutdown();
    idp.shutdown();
    MdsTestUtil.releasePort(Integer.parseInt(mdsConfigPort));
  }

  /**
   * Disabled as a test so TestNG does not call it directly, because it takes parameters;
   * testTokenUserCallbackHandler calls it. It sends one record and blocks up to 60 seconds for the
   * broker to acknowledge it.
   */
  @Test(enabled = false)
  public static void verifyProduce(Properties props, String topicName) throws Exception {
    KafkaProducer producer = createProducer(props);
    Callback cb = new Callback() {
      @Override
      public void onCompletion(RecordMetadata metadata, Exception e) {
        // The callback requires a successful send that was given an offset; a broker rejection
        // would show up here as a non-null exception.
        Assert.assertNull(e);
        Assert.assertTrue(metadata.hasOffset());
      }
    };
    producer.send(new ProducerRecord(topicName, "key", "value"), cb).get(60, TimeUnit.SECONDS);
    producer.close();
  }

  private static KafkaProducer createProducer(Properties props) {
    return new KafkaProducer(props);
  }

  /**
   * Building a producer with the OAuth login handler fetches a token while the producer is
   * constructed. A rejected credential therefore fails inside the constructor as a KafkaException,
   * and no record is sent.
   */
  private static void createProducerAndClose(Properties props) {
    KafkaProducer kp = createProducer(props);
    if (kp != null) {
      kp.close();
    }
  }

  @Test
  public void testIdPAuthenticationSuccess() throws Exception {
    createProducerAndClose(
        OAuthBearerLoginCallbackHandlerConfig(TEST_CLIENT_ID, TEST_CLIENT_SECRET));
  }

  /**
   * The provider refuses the wrong secret, so the login step fails.
   */
  @Test(expectedExceptions = KafkaException.class)
  public void testIdPAuthenticationFail_InvalidPassword() throws Exception {
    createProducerAndClose(OAuthBearerLoginCallbackHandlerConfig(TEST_CLIENT_ID, "invalid"));
  }

  @Test(expectedExceptions = KafkaException.class)
  public void testIdPAuthenticationFail_EmptyStringPassword() throws Exception {
    createProducerAndClose(OAuthBearerLoginCallbackHandlerConfig(TEST_CLIENT_ID, ""));
  }

  @Test
  public void testTokenUserCallbackHandler() throws Exception {
    verifyProduce(OAuthBearerLoginCallbackHandlerConfig(TEST_CLIENT_ID, TEST_CLIENT_SECRET),
        topic);
  }

  /**
   * app1-developer authenticates fine but has no role binding on the topic, so the broker rejects
   * the write. get then wraps that rejection in an ExecutionException, whose message must match
   * this pattern.
   */
  @Test(expectedExceptions = ExecutionException.class,
      expectedExceptionsMessageRegExp =
          ".*org.apache.kafka.common.errors.TopicAuthorizationException: "
          + "Not authorized to access topics.*")
  public void testTokenUserCallbackHandlerWithoutNecessaryRoleToClient() throws Exception {
    Properties props = OAuthBearerLoginCallbackHandlerConfig("app1-developer", "app1-developer");
    KafkaProducer producer = createProducer(props);
    try {
      producer.send(new ProducerRecord(topic, "key", "value")).get(60, TimeUnit.SECONDS);
    } finally {
      producer.close();
    }
    // Reached only if the send succeeded, which would mean authorization was not enforced.
    Assert.fail("Expected exception for unauthorized access to topic");
  }

  @Test
  public void testMdsRbacApiUsingIdPJwtToGetRolesOfPrincipal() throws Exception {
    String token = getJwtFromIdp(ADMIN_CLIENT_ID, ADMIN_CLIENT_SECRET);
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory
        .buildWithToken(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, token);

    // This uses the same metadata cluster id as the role assignment in setUp, so the query finds
    // that binding.
    MdsScope mdsScope = MdsScope.of(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()));
    Response<List<String>> response =
        rbacRestApi.getRoleNamesForPrincipal("User:" + TEST_CLIENT_ID, mdsScope).execute();
    Assert.assertEquals(200, response.code());
    Assert.assertNotNull(response.body());
    Assert.assertEquals(1, response.body().size());
    Assert.assertEquals("ResourceOwner", response.body().get(0));
  }

  private Properties OAuthBearerLoginCallbackHandlerConfig(String clientId, String clientSecret) {
    Properties callbackConfig = setupClientConfig();
    callbackConfig.setProperty("sasl.login.callback.handler.class",
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginCallbackHandler");
    callbackConfig.setProperty("sasl.oauthbearer.token.endpoint.url", idp.getTokenEndpoint());
    // The client id and secret are inserted into the JAAS line as quoted options, and the login
    // module passes them to the token endpoint.
    callbackConfig.setProperty("sasl.jaas.config",
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required " +
            " clientId=\"" + clientId + "\"" +
            " clientSecret=\"" + clientSecret + "\";");
    return callbackConfig;
  }

  /**
   * Targets the EXTERNAL listener over SASL without TLS, using the OAUTHBEARER mechanism; string
   * serializers match the String key and value the tests send.
   */
  private Properties setupClientConfig() {
    Properties props = new Properties();
    props.setProperty("bootstrap.servers",
        rbacClusters.metadataCluster.bootstrapServers("EXTERNAL"));
    props.setProperty("security.protocol", "SASL_PLAINTEXT");
    props.setProperty("sasl.mechanism", "OAUTHBEARER");
    props.setProperty("key.serializer", StringSerializer.class.getName());
    props.setProperty("value.serializer", StringSerializer.class.getName());
    return props;
  }

  private String getJwtFromIdp(String clientId, String clientSecret) throws Exception {
    // The OAuth client-credentials grant sends id:secret as HTTP Basic auth; for example, "a:b"
    // encodes to "YTpi".
    String encodedCredentials = Base64.getEncoder()
        .encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
    Form payload = new Form().param("grant_type", "client_credentials");
    // The JSON reply is read into a Map, and only its access_token field is returned. The final
    // get blocks until the POST completes and rethrows any failure as an ExecutionException.
    return (String) httpClient
        .target(URI.create(idp.getTokenEndpoint()))
        .request()
        .header("Authorization", "Basic " + encodedCredentials)
        .accept("application/json")
        .rx()
        .post(Entity.entity(payload, "application/x-www-form-urlencoded"))
        .thenApply(response -> response.readEntity(Map.class))
        .thenApply(map -> map.get("access_token"))
        .toCompletableFuture()
        .get();
  }
}
