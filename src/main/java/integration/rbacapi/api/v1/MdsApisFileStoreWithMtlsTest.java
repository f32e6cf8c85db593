/*
 * Integration tests for a REST metadata service that issues tokens and requires mutual TLS, run
 * against a cluster started once per class instance. setUp creates SSL material for all three
 * users, starts the clusters with client auth set to REQUIRED and records the port the service
 * really bound. Each test builds a Retrofit client from one user's client certificate, a trust
 * manager over that config's truststore and, in most tests, a login user name. Token tests decode
 * the issued JWT and check its claims, while the RBAC tests grant roles through the brokerUser
 * client and expect app2Developer to be refused.
 */
package integration.rbacapi.api.v1;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rest.RestConfig;
import io.confluent.rest.SslConfig;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.TrustManagerFactory;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;
import utils.SslConfigs;

@Test(groups = "tokenTests")
public class MdsApisFileStoreWithMtlsTest {

  /**
   * Passed to the config tool apart from allUsers, and used by the RBAC tests as the client that
   * can grant roles and read other principals' bindings.
   */
  private final String brokerUser = "mdsUser";

  private final String app1Developer = "app1-developer";
  private final String app2Developer = "app2-developer";

  /**
   * Set once in setUp and read by every test, so role bindings added by one test stay visible to
   * the others.
   */
  private RbacClusters rbacClusters;
  private int actualMdsPort;
  private SslConfigs sslConfigs;

  /**
   * Each of these users gets an SSL identity and is known to the login store; a name outside this
   * list, such as app9-developer, is expected to fail login.
   */
  private final List<String> allUsers = Arrays.asList(brokerUser, app1Developer, app2Developer);
  /**
   * Compared with assertEquals on whole lists, so both the order and the entries must match what
   * the server returns.
   */
  private final List<String> allRbacRoles =
      Arrays.asList(
          "AuditAdmin",
          "ClusterAdmin",
          "DeveloperManage",
          "DeveloperRead",
          "DeveloperWrite",
          "Operator",
          "ResourceOwner",
          "SecurityAdmin",
          "SystemAdmin",
          "UserAdmin");

  private String quorum;

  /**
   * TestNG builds one instance of the class per row returned by quorums.
   */
  @Factory(dataProvider = "quorums")
  public MdsApisFileStoreWithMtlsTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  private static Object[][] quorums() {
    // Only the kraft row exists, so the whole class runs once.
    return new Object[][] {
      {"kraft"}
    };
  }

  @BeforeClass
  public void setUp() throws Exception {
    sslConfigs = new SslConfigs(allUsers);
    // Client auth is REQUIRED, so every connection must present a certificate from sslConfigs.
    RbacClusters.Config rbacClustersConfig = KafkaConfigTool.hashWithTokensAndMtls(sslConfigs,
        "REQUIRED", brokerUser, allUsers);
    rbacClusters = new RbacClusters(rbacClustersConfig, new QuorumTestInfo(this.quorum));
    // Tests build their URLs from the bound port, not from a configured value, so this lookup must
    // follow cluster start.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
  }

  @AfterClass
  public void tearDown() {
    rbacClusters.shutdown();
  }

  @Test
  public void testAuthenticationWithCertOnly() throws Exception {
    // No login user name is passed, so the subject asserted below can only come from the
    // certificate's principal.
    SslConfig userSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(userSslConfig);
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:" + actualMdsPort, true, userSslConfig, tmf);
    String confluentToken = Objects.requireNonNull(rbacRestApi.issueToken().execute().body()).authenticationToken();

    // Signature and claim validation are switched off, so the consumer only decodes the token; the
    // test checks claim values, not whether the token is valid.
    JwtConsumer jwtConsumer = new JwtConsumerBuilder()
        .setSkipSignatureVerification()
        .setDisableRequireSignature()
        .setSkipAllValidators()
        .build();

    JwtClaims jwtClaims = jwtConsumer.processToClaims(confluentToken);

    assertEquals(jwtClaims.getIssuer(), "Confluent");
    assertEquals(jwtClaims.getClaimValue("sub"), app1Developer);
  }

  /**
   * Trying to login with file and a client cert of the same principal should yield that principal as the login
   * result
   */
  @Test
  public void testAuthenticationWithFileAndCertOfSamePrincipal() throws Exception {
    SslConfig sameUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(sameUserSslConfig);
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:" + actualMdsPort, true, sameUserSslConfig, tmf, app1Developer);
    String confluentToken = Objects.requireNonNull(rbacRestApi.issueToken().execute().body()).authenticationToken();

    JwtConsumer jwtConsumer = new JwtConsumerBuilder()
        .setSkipSignatureVerification()
        .setDisableRequireSignature()
        .setSkipAllValidators()
        .build();

    JwtClaims jwtClaims = jwtConsumer.processToClaims(confluentToken);

    assertEquals(jwtClaims.getIssuer(), "Confluent");
    assertEquals(jwtClaims.getClaimValue("sub"), app1Developer);
  }

  /**
   * Trying to login with file and a client cert of a different principal should yield the file principal as the
   * login result.
   */
  @Test
  public void testAuthenticationWithFileAndCertOfDifferentPrincipal() throws Exception {
    SslConfig anotherUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anotherUserSslConfig);
    // The certificate belongs to app1Developer while the login name is app2Developer, and the
    // expected subject is app2Developer, so the login name takes precedence over the certificate.
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:" + actualMdsPort, true, anotherUserSslConfig, tmf, app2Developer);
    String confluentToken = Objects.requireNonNull(rbacRestApi.issueToken().execute().body()).authenticationToken();

    JwtConsumer jwtConsumer = new JwtConsumerBuilder()
        .setSkipSignatureVerification()
        .setDisableRequireSignature()
        .setSkipAllValidators()
        .build();

    JwtClaims jwtClaims = jwtConsumer.processToClaims(confluentToken);

    assertEquals(jwtClaims.getIssuer(), "Confluent");
    assertEquals(jwtClaims.getClaimValue("sub"), app2Developer);
  }

  /**
   * Trying to authenticate with file based login only, without a client cert, should not succeed.
   */
  @Test
  public void testAuthenticationWithFileOnly() {
    // This client carries no certificate, so the mTLS listener ends the connection without an HTTP
    // response and execute throws instead of returning a status.
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, app2Developer);
    try {
      rbacRestApi.issueToken().execute();
      fail("Expected IOException to be thrown when trying to authenticate without cert");
    } catch (IOException e) {
      // The assertion expects the message to start with this fixed URL prefix.
      assertTrue(e.getMessage().startsWith("unexpected end of stream on http://localhost:8000/"));
    }
  }

  @Test
  public void testAuthenticateUsingInvalidCredential() throws Exception {
    SslConfig anyUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    // The certificate is valid, but app9-developer is not in allUsers, so the service is expected
    // to answer 401 rather than drop the connection.
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:" + actualMdsPort, true, anyUserSslConfig, tmf, "app9-developer");
    Response<AuthenticationResponse> response = rbacRestApi.issueToken().execute();
    assertEquals(response.code(), 401);
  }

  @Test
  public void testActiveNodes() throws Exception {
    SslConfig anyUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:" + actualMdsPort, true, anyUserSslConfig, tmf, app2Developer);

    assertTrue(rbacRestApi.activeNodes("http").execute().isSuccessful());
    assertTrue(rbacRestApi.activeNodes("https").execute().isSuccessful());

    // Each request is sent again because execute on a Retrofit call consumes it, and the body is
    // needed after the success checks.
    List<String> httpResultList = rbacRestApi.activeNodes("http").execute().body();
    List<String> httpsResultList = rbacRestApi.activeNodes("https").execute().body();

    assertNotNull(httpResultList);
    // The assertions expect no http endpoint and exactly one https endpoint from the single
    // running node.
    assertTrue(httpResultList.isEmpty());
    assertNotNull(httpsResultList);
    assertEquals(httpsResultList.size(), 1); // Just one node
  }

  @Test
  public void testRbacRolesApi() throws Exception {
    SslConfig anyUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:" + actualMdsPort, true, anyUserSslConfig, tmf, app2Developer);

    // The response is compared as-is against allRbacRoles, so a null body or a reordered list
    // fails the test.
    List<String> roleNames = rbacRestApi.getRoleNames().execute().body();

    assertEquals(roleNames, allRbacRoles);
  }

  @Test
  public void testRoleAssignment() throws Exception {
    SslConfig anyUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:" + actualMdsPort, true, anyUserSslConfig, tmf, app2Developer);
    V1RbacRestApi superUserRbacRestApi = V1RbacRetrofitFactory.build("https://localhost:" + actualMdsPort, true, anyUserSslConfig, tmf, brokerUser);


    // app2Developer cannot grant roles, so the same request that brokerUser makes next is expected
    // to be rejected first.
    assertFalse(rbacRestApi.addClusterRoleForPrincipal("User:" + app1Developer, "AuditAdmin",
        new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().isSuccessful());
    // Later tests add this same AuditAdmin binding again and expect success, so re-adding an
    // existing binding must not fail.
    assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal("User:" + app1Developer, "AuditAdmin",
        new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().isSuccessful());
  }

  @Test
  public void testRoleBindings() throws Exception {
    SslConfig anyUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    V1RbacRestApi superUserRbacRestApi = V1RbacRetrofitFactory.build("https://localhost:" + actualMdsPort, true, anyUserSslConfig, tmf, brokerUser);
    assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal("User:" + app1Developer, "AuditAdmin",
        new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().isSuccessful());
    assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal("User:" + app1Developer, "UserAdmin",
        new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().isSuccessful());


    // brokerUser can read app1Developer's roles, while app2Developer, asking for the same data
    // below, is expected to get 403.
    List<String> userRoles = superUserRbacRestApi.getRoleNamesForPrincipal("User:" + app1Developer,
        new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().body();
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:" + actualMdsPort, true, anyUserSslConfig, tmf, app2Developer);
    int failureResponse = rbacRestApi.getRoleNamesForPrincipal("User:" + app1Developer,
        new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().code();

    assertEquals(failureResponse, 403);
    assertNotNull(userRoles);
    // containsAll is used rather than equality, so roles left over from other tests on the shared
    // cluster do not break this check.
    assertTrue(userRoles.containsAll(Arrays.asList("AuditAdmin", "UserAdmin")));
  }

  @Test
  public void testGetResourcesForPrincipal() throws Exception {
    SslConfig anyUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    V1RbacRestApi superUserRbacRestApi = V1RbacRetrofitFactory.build("https://localhost:" + actualMdsPort, true, anyUserSslConfig, tmf, brokerUser);
    assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal("User:" + app1Developer, "AuditAdmin",
        new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().isSuccessful());


    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:" + actualMdsPort, true, anyUserSslConfig, tmf, app2Developer);
    int failureResponse = rbacRestApi.getResourcesForPrincipal("User:" + app1Developer,
        new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().code();
    // Only the map's size is checked: one top-level entry is expected for app1Developer at cluster
    // scope.
    Map<String, Map<String, List<ResourcePattern>>> resources = superUserRbacRestApi.getResourcesForPrincipal("User:" + app1Developer,
        new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().body();

    assertEquals(failureResponse, 403);
    assertNotNull(resources);
    assertEquals(resources.size(), 1);
  }

  @Test
  public void testGetManagedResourcesForPrincipal() throws Exception {
    SslConfig anyUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    V1RbacRestApi superUserRbacRestApi = V1RbacRetrofitFactory.build("https://localhost:" + actualMdsPort, true, anyUserSslConfig, tmf, brokerUser);
    assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal("User:" + app1Developer, "AuditAdmin",
        new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().isSuccessful());
    assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal("User:" + app1Developer, "UserAdmin",
        new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().isSuccessful());

    KafkaPrincipal testKafkaPrincipal = new KafkaPrincipal("User", app1Developer);
    // The null second argument is sent unchanged, and the response is keyed by the KafkaPrincipal
    // built above.
    ManagedRoleBindings response = superUserRbacRestApi.getManagedResourcesForPrincipal(testKafkaPrincipal, null,
        new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().body();

    assertNotNull(response);
    assertNotNull(response.getClusterRoleBindings());
    // One principal with two cluster roles is expected, AuditAdmin and UserAdmin; no test grants
    // app1Developer any other role, so these counts hold in any test order.
    assertEquals(response.getClusterRoleBindings().size(), 1);
    assertEquals(response.getClusterRoleBindings().get(testKafkaPrincipal).size(), 2);
  }

  private SslConfig sslClientConfigs(final String user) {
    // The per-user map holds that user's keystore, which provides the client certificate, and the
    // shared truststore settings.
    Map<String, String> sslConfig = sslConfigs.clientConfigs(user);
    // Build the REST SSL config from the client SSL configs
    RestConfig restConfig = new RestConfig(RestConfig.baseConfigDef(), sslConfig);
    return restConfig.getBaseSslConfig();
  }

  private TrustManagerFactory getTrustManagerFactory(SslConfig sslConfig) throws Exception {
    // The truststore is opened with the keystore type from the same config, so both stores must be
    // of that type for load to succeed.
    KeyStore trustStore = KeyStore.getInstance(sslConfig.getKeyStoreType());
    trustStore.load(
        Files.newInputStream(Paths.get(sslConfig.getTrustStorePath())),
        sslConfig.getTrustStorePassword().toCharArray()
    );
    // Trust managers from the default algorithm, initialized over this truststore, let the client
    // accept the service's certificate during the TLS handshake.
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trustStore);
    return tmf;
  }
}
