/*
 * Checks that the metadata cluster fails to start when the token key path points at a file holding
 * only a public key while the LDAP-with-tokens setup expects a key pair. An embedded LDAP server
 * with no users supplies the port for the config and is stopped in a finally block whether the
 * assertions pass or not. tearDown shuts down any cluster the test created.
 */
package configuration;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.server.LdapServer;

import java.time.Duration;

import org.junit.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.QuorumTestInfo;

@Test
public class TokenConfigIntegrationTest {

  private static final String BROKER_SUPER_USER = "kafka";

  private RbacClusters rbacClusters;
  private EmbeddedKafkaCluster cluster;
  private String quorum;

  @Factory(dataProvider = "quorums")
  public TokenConfigIntegrationTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  private static Object[][] quorums() {
    return new Object[][]{
        {"kraft"}
    };
  }

  @AfterMethod
  public void tearDown() {
    if (rbacClusters != null) {
      rbacClusters.shutdown();
      rbacClusters = null;
    }
    if (cluster != null) {
      cluster.shutdown();
      cluster = null;
    }
  }

  @Test
  public void publicKeyFailsWhenExpectingKeyPair() {
    LdapServer ldapServer = LdapServer.defaultServerNoUsers().start();
    try {
      int actualLdapPort = ldapServer.actualPort();
      KafkaConfigTool.TokenPemFiles pemFiles = KafkaConfigTool.createTokenPemFiles();
      RbacClusters.Config config = KafkaConfigTool.ldapWithTokens(actualLdapPort, BROKER_SUPER_USER)
          .overrideMetadataBrokerConfig("confluent.metadata.server.token.key.path", pemFiles.tokenPublicKey);
      KafkaConfigTool.minimizeBackgroundServices(config);
      try {
        rbacClusters = new RbacClusters(config, false, new QuorumTestInfo(quorum));
        rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
        Assert.fail();
      } catch (Exception e) {
        Assert.assertTrue(e.getCause() instanceof IllegalStateException);
      }
    } finally {
      // Runs even when an assertion fails, so the LDAP server never outlives the test.
      ldapServer.stop();
    }
  }

}
