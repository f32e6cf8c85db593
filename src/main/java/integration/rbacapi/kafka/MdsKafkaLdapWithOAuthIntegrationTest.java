/*
 * Runs producer authentication tests against a Kafka cluster whose OAUTHBEARER logins can be
 * backed either by an LDAP user, by an external OAuth identity provider, or by a token issued by
 * the metadata service. setUp must run first: it starts the identity provider and an LDAP server,
 * creates one LDAP user, starts RBAC clusters with the metadata service on HTTPS, then grants
 * topic roles and creates the topic. Each test builds producer Properties from setupClientConfig
 * plus one login-handler variant and either just constructs the producer or sends one record
 * through verifyProduce. The static fields hold the servers, ports and SSL material that the
 * helpers and tearDown share.
 */
package integration.rbacapi.kafka;

import static org.apache.kafka.clients.CommonClientConfigs.SECURITY_PROTOCOL_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.common.config.SaslConfigs.SASL_MECHANISM;

import io.confluent.kafka.clients.plugins.auth.token.TokenBearerLoginCallbackHandler;
import io.confluent.kafka.clients.plugins.auth.token.TokenUserLoginCallbackHandler;
import io.confluent.kafka.server.plugins.auth.token.IdentityProviderService;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.authentication.http.HttpClient;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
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
import org.apache.kafka.common.KafkaException;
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
public class MdsKafkaLdapWithOAuthIntegrationTest {

  private static final String BROKER_USER = "clusterAdmin1";

  /**
   * The only user created in LDAP, so only this name can pass the username and password login.
   */
  private static final String TEST_USER = "mdsAuthUser";
  private static final String TEST_PASSWORD = "mdsAuthUser-password";
  private static final String topic = "authCallbackTest";
  /**
   * An identity provider client that gets ResourceOwner on the topic in both clusters during
   * setUp.
   */
  private static final String TEST_IDP_CLIENT_ID = "app2-developer";
  private static final String TEST_IDP_CLIENT_SECRET = "app2-developer";

  /**
   * Client used to fetch the super-user token; it gets no role in setUp.
   */
  private static final String ADMIN_CLIENT_ID = "clusterAdmin1";
  private static final String ADMIN_CLIENT_SECRET = "clusterAdmin1";


  /**
   * Static because tearDown is static and must reach the same servers that the instance method
   * setUp started.
   */
  private static IdentityProviderService idp;
  private static LdapServer ldapServer;
  private static RbacClusters rbacClusters;
  private static String mdsConfigPort;
  /**
   * The port the running metadata service actually listens on, looked up after startup; every
   * metadataServerUrls value and every REST client URL is built from it.
   */
  private static int actualMdsPort;
  private static SslConfigs sslConfigs;
  private static HttpClient httpClient;

  private String quorum;

  /**
   * TestNG builds one test instance for each row that quorums returns, and setUp later passes
   * quorum into QuorumTestInfo.
   */
  @Factory(dataProvider = "quorums")
  public MdsKafkaLdapWithOAuthIntegrationTest(String quorum) {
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
    httpClient = HttpClient.builder().build();


    // Start the identity provider used for the OAuth tests
    idp = new IdentityProviderService();
    // Allows up to ten minutes for the identity provider to start before start() gives up.
    idp.setStartupTimeout(Duration.ofMinutes(10));
    idp.start();

    // Set before any producer is built, so that Kafka's OAUTHBEARER client may call the identity
    // provider's token endpoint; "*" allows any URL.
    System.setProperty("org.apache.kafka.sasl.oauthbearer.allowed.urls", "*");

    ldapServer = LdapServer.defaultServerNoUsers().start();

    int actualLdapPort = ldapServer.actualPort();

    // Set up example.com LDAP
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // The user has to exist in LDAP before the cluster comes up and before any test tries a
    // username and password login.
    ldapCrud.createUser(TEST_USER, TEST_PASSWORD);

    // The acquired port is written into the listener settings below, and tearDown releases it
    // again.
    mdsConfigPort = MdsTestUtil.acquirePort(8090);
    RbacClusters.Config clusterConfig = KafkaConfigTool.ldapWithOauth(actualLdapPort, BROKER_USER, -1, idp)
        .withManagedCluster(true);
    clusterConfig.overrideMetadataBrokerConfig("confluent.metadata.server.listeners",
        "https://0.0.0.0:" + mdsConfigPort);
    clusterConfig.overrideMetadataBrokerConfig(
        "confluent.metadata.server.advertised.listeners",
        "https://localhost:" + mdsConfigPort);

    sslConfigs = new SslConfigs();
    Map<String, String> sslServerConfigs = sslConfigs.serverConfigs();
    // Each SSL server setting is copied under the confluent.metadata.server. prefix, so the
    // metadata service's HTTPS listener uses the SSL material the test clients trust.
    sslServerConfigs.forEach(
        (key, value) -> clusterConfig.overrideMetadataBrokerConfig("confluent.metadata.server." + key,
            value));

    rbacClusters = new RbacClusters(clusterConfig, new QuorumTestInfo(quorum));
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);


    // Grants roles on the Kafka cluster, whose TOKEN listener the LDAP and bearer-token producers
    // use; without them those sends fail topic authorization.
    rbacClusters.assignRole("User", TEST_USER, "ResourceOwner",
        rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", topic, PatternType.LITERAL)));
    rbacClusters.assignRole("User", TEST_IDP_CLIENT_ID, "ResourceOwner",
        rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", topic, PatternType.LITERAL)));

    // The topic gets 1 partition and replication factor 1 on the metadata cluster, where the
    // identity provider producers are pointed.
    rbacClusters.metadataCluster.createTopic(topic, 1, 1);

    // Needed because OAuthBearerLoginCallbackHandlerConfig points bootstrap at the metadata
    // cluster, so the identity provider client also needs ResourceOwner there.
    rbacClusters.assignRole("User", TEST_IDP_CLIENT_ID, "ResourceOwner",
        rbacClusters.metadataClusterId(),
        Collections.singleton(new ResourcePattern("Topic", topic, PatternType.LITERAL)));
  }

  @AfterClass
  public static void tearDown() {
    // Stops the clusters first, then the LDAP server and the identity provider they authenticate
    // against, and finally frees the port taken in setUp.
    rbacClusters.shutdown();
    ldapServer.stop();
    idp.shutdown();
    MdsTestUtil.releasePort(Integer.parseInt(mdsConfigPort));
  }

  /**
   * Disabled because it is a helper with parameters that the tests call themselves. The send
   * blocks for up to 60 seconds, so a broker-side rejection comes back as an ExecutionException
   * and a slow send as a TimeoutException.
   */
  @Test(enabled = false)
  public static void verifyProduce(Properties props, String topic) throws Exception {

    KafkaProducer<String, String> producer = createProducer(props);
    // Checks that the send ran without error and that the broker gave the record an offset.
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

  /**
   * Builds a metadata service REST client that logs in with HTTP Basic credentials "user:password"
   * over HTTPS. The SSL client settings are added under the confluent.metadata. prefix.
   */
  private static RestClient createRestClient(String userName, String password) throws Exception {
    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.metadata.bootstrap.server.urls", "https://localhost:" + actualMdsPort);
    configs.put("confluent.metadata.http.auth.credentials.provider",
        BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());
    configs.put("confluent.metadata.basic.auth.user.info",
        String.format("%s:%s", userName, password));
    configs.put("confluent.metadata.basic.auth.credentials.provider",
        BuiltInAuthProviders.BasicAuthCredentialProviders.USER_INFO.name());
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    sslClientConfigs.forEach((key, value) -> configs.put("confluent.metadata." + key, value));
    return new RestClient(configs);
  }

  private static KafkaProducer<String, String> createProducer(Properties props) {
    return new KafkaProducer<>(props);
  }

  /**
   * Only builds and closes a producer; the failure tests expect a KafkaException from this step,
   * so the SASL login is attempted while the producer is being constructed, before any record is
   * sent.
   */
  private static void createProducerAndClose(Properties props) {
    KafkaProducer<String, String> kp = createProducer(props);
    if (kp != null) {
      kp.close();
    }
  }

  @Test
  public void testLdapAuthenticationSuccess() throws Exception {
    // Correct LDAP password, so construction must succeed with no exception.
    createProducerAndClose(TokenUserLoginCallbackHandlerConfig(TEST_PASSWORD));
  }

  @Test
  public void testIdPAuthenticationSuccess() throws Exception {
    createProducerAndClose(OAuthBearerLoginCallbackHandlerConfig(
        TEST_IDP_CLIENT_ID,
        TEST_IDP_CLIENT_SECRET
    ));
  }

  /**
   * Same LDAP user with a wrong password; the expected KafkaException comes from producer
   * construction.
   */
  @Test(expectedExceptions = KafkaException.class)
  public void testLdapAuthenticationFail_InvalidPassword() throws Exception {
    createProducerAndClose(TokenUserLoginCallbackHandlerConfig("invalid"));
  }

  @Test(expectedExceptions = KafkaException.class)
  public void testIdPAuthenticationFail_InvalidSecret() throws Exception {
    createProducerAndClose(OAuthBearerLoginCallbackHandlerConfig(
        TEST_IDP_CLIENT_ID,
        "invalid"
    ));
  }

  /**
   * An empty password must also be rejected during construction, just as a wrong one is.
   */
  @Test(expectedExceptions = KafkaException.class)
  public void testLdapAuthenticationFail_EmptyStringPassword() throws Exception {
    createProducerAndClose(TokenUserLoginCallbackHandlerConfig(""));
  }

  @Test(expectedExceptions = KafkaException.class)
  public void testIdPAuthenticationFail_EmptyStringPassword() throws Exception {
    createProducerAndClose(OAuthBearerLoginCallbackHandlerConfig(
        TEST_IDP_CLIENT_ID,
        ""
    ));
  }

  /**
   * Sends one record with the username and password handler, so it checks authorization on the
   * topic as well as login.
   */
  @Test
  public void testTokenUserCallbackHandler() throws Exception {
    verifyProduce(TokenUserLoginCallbackHandlerConfig(TEST_PASSWORD), topic);
  }

  @Test
  public void testTokenUserCallbackHandlerWithIdPCredentials() throws Exception {
    verifyProduce(OAuthBearerLoginCallbackHandlerConfig(
        TEST_IDP_CLIENT_ID,
        TEST_IDP_CLIENT_SECRET
    ), topic);
  }

  /**
   * Gets a token by logging in to the metadata service with the LDAP user's Basic credentials,
   * then sends with that token as a bearer token.
   */
  @Test
  public void testTokenBearerCallbackHandler() throws Exception {
    RestClient restClient = createRestClient(TEST_USER, TEST_PASSWORD);
    String token = restClient.login().value();
    verifyProduce(TokenBearerLoginCallbackHandlerConfig(token), topic);
  }

  /**
   * The token comes straight from the identity provider, not from the metadata service, so this
   * checks that the TOKEN listener accepts identity provider tokens.
   */
  @Test
  public void testTokenBearerCallbackHandlerWithIdPTokenOfSuperUser() throws Exception {
    String token = getJwtFromIdp(
        ADMIN_CLIENT_ID,
        ADMIN_CLIENT_SECRET
    );
    verifyProduce(TokenBearerLoginCallbackHandlerConfig(token), topic);
  }

  @Test
  public void testTokenBearerCallbackHandlerWithIdPTokenOfNormalUser() throws Exception {
    String token = getJwtFromIdp(
        TEST_IDP_CLIENT_ID,
        TEST_IDP_CLIENT_SECRET
    );
    verifyProduce(TokenBearerLoginCallbackHandlerConfig(token), topic);
  }

  /**
   * app1-developer can log in but was given no role in setUp. The future's get throws an
   * ExecutionException that wraps TopicAuthorizationException, and the message pattern must match
   * it.
   */
  @Test(expectedExceptions = ExecutionException.class, expectedExceptionsMessageRegExp = ".*org.apache.kafka.common.errors.TopicAuthorizationException: Not authorized to access topics.*")
  public void testTokenUserCallbackHandlerWithoutNecessaryRoleToClient() throws Exception {
    Properties props = OAuthBearerLoginCallbackHandlerConfig("app1-developer", "app1-developer");
    KafkaProducer<String, String> producer = createProducer(props);

    // The finally block closes the producer even when get throws, which is the expected path.
    try {
      // Send records
      producer.send(new ProducerRecord<>(topic, "key", "value")).get(60, TimeUnit.SECONDS);
    } finally {
      // Close producer
      producer.close();
    }
    // Reached only if the send succeeded, which would mean authorization was not enforced.
    Assert.fail("Expected exception for unauthorized access to topic");
  }

  /**
   * Common base for every login variant: the TOKEN listener, SASL_PLAINTEXT, the OAUTHBEARER
   * mechanism and String serializers. Callers then add the callback handler and JAAS settings.
   */
  private Properties setupClientConfig() {
    Properties props = new Properties();
    props.setProperty(BOOTSTRAP_SERVERS_CONFIG, rbacClusters.kafkaCluster.bootstrapServers("TOKEN"));
    props.setProperty(SECURITY_PROTOCOL_CONFIG, "SASL_PLAINTEXT");
    props.setProperty(SASL_MECHANISM, "OAUTHBEARER");
    props.setProperty(KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    props.setProperty(VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    return props;
  }

  /**
   * Builds Properties for logging in with LDAP username and password through the metadata service.
   * The password is placed inside the JAAS string as given, so "" becomes password="".
   */
  private Properties TokenUserLoginCallbackHandlerConfig(String password) throws Exception {
    Properties callbackConfig = setupClientConfig();
    callbackConfig.setProperty(
        SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS,
        TokenUserLoginCallbackHandler.class.getName()
    );
    // TEST_USER is fixed; only the password changes between tests. metadataServerUrls must use the
    // actual port, not the configured one.
    callbackConfig.setProperty(
        SaslConfigs.SASL_JAAS_CONFIG,
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required"
            + "  username=\"" + TEST_USER +  "\" "
            + "password=\"" + password + "\" "
            + "metadataServerUrls=\"https://localhost:" + actualMdsPort + "\";"
    );
    // The SSL client settings are added without a prefix, unlike the bearer-token variant below.
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    callbackConfig.putAll(sslClientConfigs);
    return callbackConfig;
  }

  /**
   * Builds Properties that present an already issued token, from the metadata service or from the
   * identity provider, as the bearer credential.
   */
  private Properties TokenBearerLoginCallbackHandlerConfig(String token) throws Exception {
    Properties callbackConfig = setupClientConfig();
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
    // Here the SSL settings get the confluent.metadata. prefix before being added.
    sslClientConfigs.forEach((key, value) -> callbackConfig.put("confluent.metadata." + key, value));
    return callbackConfig;
  }

  /**
   * Builds Properties for Kafka's standard OAuth client-credentials login handler, which gets its
   * own token from the identity provider's endpoint.
   */
  private Properties OAuthBearerLoginCallbackHandlerConfig(String clientId, String clientSecret) throws Exception {
    Properties callbackConfig = setupClientConfig();
    // Replaces the TOKEN bootstrap from setupClientConfig with the metadata cluster's EXTERNAL
    // listener, which is why setUp also grants the role there.
    callbackConfig.setProperty(BOOTSTRAP_SERVERS_CONFIG, rbacClusters.metadataCluster.bootstrapServers("EXTERNAL"));
    callbackConfig.setProperty(
        SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS,
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginCallbackHandler"
    );
    // The token endpoint comes from the running identity provider, so it matches whatever address
    // it started on.
    callbackConfig.setProperty(
        SaslConfigs.SASL_OAUTHBEARER_TOKEN_ENDPOINT_URL,
        idp.getTokenEndpoint()
    );
    callbackConfig.setProperty(
        SaslConfigs.SASL_JAAS_CONFIG,
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required"
            + "  clientId=\"" + clientId + "\" "
            + "clientSecret=\"" + clientSecret + "\";"
    );
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    callbackConfig.putAll(sslClientConfigs);
    return callbackConfig;
  }


  /**
   * Gets an access token through the OAuth client_credentials grant: a form-encoded POST to the
   * token endpoint with HTTP Basic client authentication, then the access_token field of the JSON
   * reply.
   */
  private String getJwtFromIdp(String clientId, String clientSecret) throws Exception {
    // The Basic value is Base64 of "id:secret" in UTF-8; for id "x" and secret "y" the bytes of
    // "x:y" encode to "eDp5".
    String encodedCredentials = Base64.getEncoder().encodeToString(
        (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8)
    );

    Form payload = new Form()
        .param("grant_type", "client_credentials");

    // The reply is read as a Map and blocked on with get(); if the reply has no access_token the
    // cast returns null, and that null goes into the JAAS string.
    return ((String)
        httpClient
            .target(URI.create(idp.getTokenEndpoint()))
            .request()
            .header(HttpHeaders.AUTHORIZATION, "Basic " + encodedCredentials)
            .accept(MediaType.APPLICATION_JSON)
            .rx()
            .post(Entity.entity(payload, MediaType.APPLICATION_FORM_URLENCODED))
            .thenApply(response -> response.readEntity(Map.class))
            .thenApply(map -> map.get("access_token"))
            .toCompletableFuture()
            .get()
    );
  }

}
