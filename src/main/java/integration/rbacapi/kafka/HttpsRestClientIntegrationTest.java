package integration.rbacapi.kafka;

import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.MdsTestUtil;
import utils.SslConfigs;

@Test(groups = "classParallelTests")
public class HttpsRestClientIntegrationTest {
  /**
   * Candidate port fixed at class initialization; setUp reserves it through acquirePort before
   * building the config.
   */
  private static int mdsTestPort = MdsTestUtil.getUniqueishMdsPort();
  private static final String BROKER_USER = "kafka";
  private static final String APP1_TOPIC = "app1-topic";
  private static String clusterId;
  private static RbacClusters rbacClusters;
  private static SslConfigs sslConfigs;
  private static String mdsConfigPort;
  private static int actualMdsPort;

  @BeforeClass
  public static void setUp() throws Throwable {
    // Must come first, since the listener URLs below embed the reserved port.
    mdsConfigPort = MdsTestUtil.acquirePort(mdsTestPort); 
    RbacClusters.Config rbacConfig =
        new RbacClusters.Config()
          .users(BROKER_USER, Collections.emptyList())
          .withLdapGroups()
          .overrideMetadataBrokerConfig(
              "confluent.metadata.server.listeners", "https://0.0.0.0:" + mdsConfigPort)
          .overrideMetadataBrokerConfig(
              "confluent.metadata.server.advertised.listeners", "https://localhost:" + mdsConfigPort);
    sslConfigs = new SslConfigs();
    Map<String, String> sslServerConfigs = sslConfigs.serverConfigs();
    // Server SSL keys get the MDS server prefix so that the HTTPS listener is configured with
    // them.
    sslServerConfigs.forEach(
        (key, value) -> rbacConfig.overrideMetadataBrokerConfig(
            "confluent.metadata.server." + key, value));
    rbacClusters = new RbacClusters(rbacConfig);
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    
    // Cluster id used to build the cluster scope of each action.
    clusterId = rbacClusters.kafkaClusterId();
  }
  
  @AfterClass
  public static void tearDown() {
    // Cleanup errors are printed rather than thrown; releasePort sits in the same try, so it is
    // skipped if shutdown throws.
    try {
      rbacClusters.shutdown();
      MdsTestUtil.releasePort(Integer.parseInt(mdsConfigPort));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  @Test
  public void testAuthorizationWithHostNameVerificationDisabled() throws Exception {
    // RestClient expects all configs to be in confluent.metadata.* namespace
    Map<String, Object> restUtilsConfig = new HashMap<>();
    // Connects by IP address, which the server certificate need not name, so this test depends on
    // host-name verification being off.
    restUtilsConfig.put("confluent.metadata.bootstrap.server.urls", "https://" + "127.0.0.1" + ":" + actualMdsPort);
    
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    // The SSL keys are added both unprefixed and, below, under "confluent.metadata."; the prefixed
    // copies are the ones RestClient reads.
    restUtilsConfig.putAll(sslClientConfigs);
    
    sslClientConfigs = sslConfigs.clientConfigs();
    sslClientConfigs.forEach(
        (key, value) -> restUtilsConfig.put(
            "confluent.metadata." + key, value));
    // disable hostName verification
    restUtilsConfig.put("confluent.metadata.ssl.endpoint.identification.algorithm", "");
    
    RestClient restClient = new RestClient(restUtilsConfig);
    
    // try-with-resources closes the authorizer, and the client it wraps, once the check is done.
    try (RestAuthorizer restAuthorizer = new RestAuthorizer(restClient)) {
      Action actionWrite =
          new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"), APP1_TOPIC, new Operation("Write"));
      verifyAuthorizeCall(restAuthorizer, userPrincipal("ANONYMOUS"), actionWrite, false);      
    }
  }

  @Test
  public void testAuthorizationWithSslIdentificationAlgorithmHttps() throws Exception {
    // RestClient expects all configs to be in confluent.metadata.* namespace
    Map<String, Object> restUtilsConfig = new HashMap<>();
    // Uses localhost, so with "https" identification the server certificate must match that host
    // name for the handshake to succeed.
    restUtilsConfig.put("confluent.metadata.bootstrap.server.urls", "https://localhost:" + actualMdsPort);
    
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    restUtilsConfig.putAll(sslClientConfigs);
    
    sslClientConfigs = sslConfigs.clientConfigs();
    sslClientConfigs.forEach(
        (key, value) -> restUtilsConfig.put(
            "confluent.metadata." + key, value));
    
    restUtilsConfig.put("confluent.metadata.ssl.endpoint.identification.algorithm", "https");
    
    RestClient restClient = new RestClient(restUtilsConfig);
    
    try (RestAuthorizer restAuthorizer = new RestAuthorizer(restClient)) {
      Action actionWrite =
          new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"), APP1_TOPIC, new Operation("Write"));
      verifyAuthorizeCall(restAuthorizer, userPrincipal("ANONYMOUS"), actionWrite, false);      
    }
  }

  private KafkaPrincipal userPrincipal(String username) {
    return new KafkaPrincipal("User", username);
  }

  /**
   * Sends one action with an empty host string and asserts exactly one result. authorized=false
   * accepts any result other than ALLOWED, so a DENIED answer passes.
   */
  private void verifyAuthorizeCall(RestAuthorizer restAuthorizer,
                                   KafkaPrincipal principal,
                                   Action action,
                                   boolean authorized) {

    List<AuthorizeResult> result = restAuthorizer.authorize(
        principal,
        "",
        Collections.singletonList(action));
    Assert.assertTrue(result.size() == 1);
    Assert.assertEquals(authorized, result.get(0) == AuthorizeResult.ALLOWED);
  }
}
