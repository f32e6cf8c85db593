/*
 * Integration test that starts an LDAP server and RBAC clusters using a custom access rule
 * provider, then calls the roles REST endpoint with Basic credentials. setUp must finish before
 * any test, because it creates the LDAP users and waits until the endpoint answers. One test
 * expects a 200 for the valid user. The other expects the broker user's request to fail with a 500
 * whose body is a generic error, with no stack trace and no exception message.
 */
package integration.rbacapi.errors;

import static integration.rbacapi.fixtures.security.InvalidAuthenticator.VALID_USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static utils.MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER;

import integration.rbacapi.fixtures.security.InvalidAuthenticator;
import integration.rbacapi.fixtures.security.SecurityContextExceptionRbacProvider;
import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.awaitility.Awaitility;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import utils.KafkaConfigSetupHelper;

@Category(IntegrationTest.class)
public class SecurityContextExceptionTest {
  private static RbacClusters rbacClusters;
  /**
   * Used both as an LDAP user and as the credentials in the failing-request test.
   */
  private final static String BROKER_USER = "mds";

  /**
   * Shared by all tests and closed only in tearDown.
   */
  private static final Client client = ClientBuilder.newClient();

  @BeforeClass
  public static void setUp() throws Throwable {
    // The LDAP server is started before users are created and before the clusters start.
    LdapServer.defaultServerNoUsers().start();
    // The metadata broker's access rule providers are replaced by the test provider's name.
    RbacClusters.Config rbacConfig =
            KafkaConfigSetupHelper.justLDAP(BROKER_USER)
                    .overrideMetadataBrokerConfig("confluent.authorizer.access.rule.providers",
                            SecurityContextExceptionRbacProvider.PROVIDER_NAME);
    LdapCrud ldapCrud = new ExampleComLdapCrud();
    ldapCrud.createUser(BROKER_USER);
    ldapCrud.createUser(VALID_USER);
    rbacClusters = new RbacClusters(rbacConfig);

    RbacRestApi restApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, VALID_USER, VALID_USER);
    // Retries getRoles for up to 30 seconds, skipping ConnectException while the listener is still
    // coming up. If it never succeeds, setUp fails.
    Awaitility.given().ignoreException(ConnectException.class).await().atMost(30, TimeUnit.SECONDS).until(
            () -> {
              return restApi.getRoles().execute().isSuccessful();
            }
    );
  }

  @AfterClass
  public static void tearDown() {
    // The finally block closes the client and clears security configs even if shutdown throws. The
    // thread-leak check runs last.
    try {
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
    } finally {
      client.close();
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  @Test
  public void testSecurityExceptionReturnsValidResponseWithValidUser() {
    String decodedUserPass = VALID_USER + ":" + VALID_USER;
    // Basic auth sends base64 of "user:password". Here the password is the same as the user name.
    String authToken =  Base64.getEncoder().encodeToString(decodedUserPass.getBytes());
    Response response = client.target(DEFAULT_HTTP_ADVERTISED_LISTENER).path("/security/1.0/roles")
            .request()
            .header("Authorization", "Basic " + authToken)
            .get();
    assertEquals(200, response.getStatus());
  }

  @Test
  public void testSecurityExceptionDoesNotContainStackTraceWhenAuthNThrows() {
    String decodedUserPass = BROKER_USER + ":" + BROKER_USER;
    String authToken =  Base64.getEncoder().encodeToString(decodedUserPass.getBytes());
    Response response = client.target(DEFAULT_HTTP_ADVERTISED_LISTENER).path("/security/1.0/roles")
            .request()
            .header("Authorization", "Basic " + authToken)
            .get();
    // Expects a 500 server error, not an authentication failure status.
    assertEquals(500, response.getStatus());
    String content = response.readEntity(String.class);
    // A "caused by" phrase in the lowercased body would mean a stack trace was returned.
    assertFalse(content.toLowerCase().contains("caused by"));
    assertFalse(content.toLowerCase().contains(InvalidAuthenticator.AUTH_EXCEPTION_MESSAGE));
    assertTrue(content.toLowerCase().contains("internal server error"));
  }

}
