/*
 * Integration tests for a metadata service's token and RBAC REST endpoints. The server accepts
 * client certificates in REQUESTED mode alongside file-stored user credentials. setUp builds one
 * cluster from generated SSL material, and every test in the instance shares that cluster and its
 * port. Each test builds its own SslConfig and TrustManagerFactory through the private helpers,
 * then a Retrofit client with or without a trailing user name. It then checks either the subject
 * of the issued JWT or the HTTP status and body of an RBAC call. tearDown shuts the cluster down
 * after all tests have run.
 */
package integration.rbacapi.api.v1;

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

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.TrustManagerFactory;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.testng.Assert;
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

/**
 * The group name lets these token tests be selected or excluded as a set when the suite runs.
 */
@Test(groups = {"tokenTests"})
public class MdsApisFileStoreWithRequestedMtlsTest {

  // Used both as a file-store user and as the principal whose clients are expected to succeed at
  // role assignment, so the tests treat it as the superuser.
  private final String brokerUser = "mdsUser";
  // Gets SSL material in setUp but is left out of the user list handed to the cluster config, so
  // it has a certificate and no file-store entry.
  private final String absentUserFromFile = "absent-app-developer";
  private final String app1Developer = "app1-developer";
  private final String app2Developer = "app2-developer";

  // Passed to KafkaConfigTool as the known users; absentUserFromFile is deliberately not in this
  // list.
  private final List<String> allUsers = Arrays.asList(brokerUser, app1Developer, app2Developer);
  // The role-name tests compare this with assertEquals on two Lists, so the order here must match
  // the order the server returns, not just the same members.
  private final List<String> allRbacRoles = Arrays.asList("AuditAdmin", "ClusterAdmin", "DeveloperManage",
      "DeveloperRead", "DeveloperWrite", "Operator", "ResourceOwner",
      "SecurityAdmin", "SystemAdmin", "UserAdmin");

  // Filled in by setUp from the running cluster, so it is only valid after setUp and is read by
  // every test when building URLs.
  private int actualMdsPort;
  private RbacClusters rbacClusters;
  private SslConfigs sslConfigs;
  private String quorum;

  // TestNG makes one test-class instance per data-provider row, so each quorum value gets its own
  // cluster through its own setUp.
  @Factory(dataProvider = "quorums")
  public MdsApisFileStoreWithRequestedMtlsTest(String quorum) {
    this.quorum = quorum;
  }

  // A single row, so exactly one instance runs, with quorum set to "kraft".
  @DataProvider
  private static Object[][] quorums() {
    return new Object[][] {
        {"kraft"}
    };
  }

  @BeforeClass
  public void setUp() throws Exception {
    // Arrays.asList is fixed-size and add would throw UnsupportedOperationException, so the list
    // is copied before the extra user is appended.
    List<String> sslUsers = new ArrayList<>(allUsers);
    sslUsers.add(absentUserFromFile);
    sslConfigs = new SslConfigs(sslUsers);
    // "REQUESTED" asks clients for a certificate without requiring one, which is why the
    // no-certificate tests can still authenticate with file credentials.
    RbacClusters.Config rbacClustersConfig =
        KafkaConfigTool.hashWithTokensAndMtls(sslConfigs, "REQUESTED",
            brokerUser, allUsers);
    rbacClusters = new RbacClusters(rbacClustersConfig, new QuorumTestInfo(quorum));
    // Must run after the clusters are constructed, since the port is read from the running
    // instance rather than from config.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
  }

  @AfterClass
  public void tearDown() {
    // Runs once after every test in the instance, because the cluster is shared and not rebuilt
    // per test.
    rbacClusters.shutdown();
  }

  /* returns token - that is correct */
  @Test
  public void testAuthenticationWithCertOnly() throws Exception {
    // A full client config with keystore, so the TLS handshake presents app1-developer's
    // certificate and no file-store user is named.
    SslConfig userSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(userSslConfig);
    // The four-argument overload names no user, so the token subject can only come from the
    // certificate.
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, userSslConfig, tmf);
    String confluentToken = Objects.requireNonNull(rbacRestApi.issueToken().execute()
        .body()).authenticationToken();
    // The consumer skips signature checks and all validators because the test only decodes the
    // claims; it does not verify the token.
    JwtConsumer jwtConsumer = new JwtConsumerBuilder().setSkipSignatureVerification()
        .setDisableRequireSignature()
        .setSkipAllValidators().build();
    JwtClaims jwtClaims = jwtConsumer.processToClaims(confluentToken);

    // The issuer and subject claims are the only parts of the token checked here.
    Assert.assertEquals(jwtClaims.getIssuer(), "Confluent");
    Assert.assertEquals(jwtClaims.getClaimValue("sub"), app1Developer);
  }

  /* return 200 with token using certificate. This is because of REQUESTED mode in SSL*/
  @Test
  public void testAuthenticationWithAbsentUserUsingCerts() throws Exception {
    // This user has a certificate but is not in allUsers, so success shows the certificate alone
    // is enough to get a token.
    SslConfig userSslConfig = sslClientConfigs(absentUserFromFile);
    TrustManagerFactory tmf = getTrustManagerFactory(userSslConfig);
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, userSslConfig, tmf);
    String confluentToken = Objects.requireNonNull(rbacRestApi.issueToken().execute()
        .body()).authenticationToken();
    JwtConsumer jwtConsumer = new JwtConsumerBuilder().setSkipSignatureVerification()
        .setDisableRequireSignature()
        .setSkipAllValidators().build();
    JwtClaims jwtClaims = jwtConsumer.processToClaims(confluentToken);

    Assert.assertEquals(jwtClaims.getIssuer(), "Confluent");
    // The subject is taken from the certificate even though the name is absent from the file
    // store.
    Assert.assertEquals(jwtClaims.getClaimValue("sub"), absentUserFromFile);
  }

  /* Returns token for the principal shared by cert and filestore */
  @Test
  public void testAuthenticationWithFileAndCertOfSamePrincipal() throws Exception {
    SslConfig sameUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(sameUserSslConfig);
    // The trailing argument names app1-developer, the same principal as the certificate, so either
    // source would give the same subject.
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, sameUserSslConfig, tmf, app1Developer);
    String confluentToken = Objects.requireNonNull(rbacRestApi.issueToken().execute()
        .body()).authenticationToken();
    JwtConsumer jwtConsumer = new JwtConsumerBuilder().setSkipSignatureVerification()
        .setDisableRequireSignature()
        .setSkipAllValidators().build();
    JwtClaims jwtClaims = jwtConsumer.processToClaims(confluentToken);

    Assert.assertEquals(jwtClaims.getIssuer(), "Confluent");
    Assert.assertEquals(jwtClaims.getClaimValue("sub"), app1Developer);
  }

  /* Returns token - where principal from filestore wins */
  @Test
  public void testAuthenticationWithFileAndCertOfDifferentPrincipal() throws Exception {
    SslConfig anotherUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anotherUserSslConfig);
    // The certificate is app1-developer's but the named user is app2-developer; the assertion
    // below expects the named user as the token subject.
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anotherUserSslConfig, tmf, app2Developer);
    String confluentToken = Objects.requireNonNull(rbacRestApi.issueToken().execute()
        .body()).authenticationToken();
    JwtConsumer jwtConsumer = new JwtConsumerBuilder().setSkipSignatureVerification()
        .setDisableRequireSignature()
        .setSkipAllValidators().build();
    JwtClaims jwtClaims = jwtConsumer.processToClaims(confluentToken);

    Assert.assertEquals(jwtClaims.getIssuer(), "Confluent");
    Assert.assertEquals(jwtClaims.getClaimValue("sub"), app2Developer);
  }

  /* returns token - principal from filestore wins */
  @Test
  public void testAuthenticationWithFileOnly() throws Exception {
    // No keystore, so no client certificate is sent; the only identity available is the named
    // app2-developer.
    SslConfig anyUserSslConfig = sslClientConfigsWithoutKeystore(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anyUserSslConfig, tmf, app2Developer);
    String confluentToken = Objects.requireNonNull(rbacRestApi.issueToken().execute()
        .body()).authenticationToken();
    JwtConsumer jwtConsumer = new JwtConsumerBuilder().setSkipSignatureVerification()
        .setDisableRequireSignature()
        .setSkipAllValidators().build();
    JwtClaims jwtClaims = jwtConsumer.processToClaims(confluentToken);

    Assert.assertEquals(jwtClaims.getIssuer(), "Confluent");
    Assert.assertEquals(jwtClaims.getClaimValue("sub"), app2Developer);
  }

  /* returns 401 - expected since no keystore is shared with the client */
  @Test
  public void testAuthenticationWithoutFileWithoutCertificate() throws Exception {
    // No certificate and no named user, so there is no identity to authenticate and the server is
    // expected to reply 401.
    SslConfig anyUserSslConfig = sslClientConfigsWithoutKeystore(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anyUserSslConfig, tmf);

    Response<AuthenticationResponse> response = rbacRestApi.issueToken().execute();
    // Checked on the raw Response because a 401 body would not deserialize into an
    // AuthenticationResponse.
    Assert.assertEquals(response.code(), 401);
  }

  /* returns 401 - no invalid credential in filestore */
  @Test
  public void testAuthenticateUsingInvalidCredential() throws Exception {
    SslConfig anyUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    // app9-developer is not among the configured users, and the test expects 401 even though
    // app1-developer's valid certificate is also presented.
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anyUserSslConfig, tmf, "app9-developer");

    Response<AuthenticationResponse> response = rbacRestApi.issueToken().execute();
    Assert.assertEquals(response.code(), 401);
  }

  @Test
  public void testActiveNodes() throws Exception {
    SslConfig anyUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anyUserSslConfig, tmf, app2Developer);

    // Each protocol is queried twice, once for the success flag and once for the body, so four
    // requests are made in total.
    Assert.assertTrue(rbacRestApi.activeNodes("http").execute().isSuccessful());
    Assert.assertTrue(rbacRestApi.activeNodes("https").execute().isSuccessful());
    List<String> httpResultList = rbacRestApi.activeNodes("http").execute().body();
    List<String> httpsResultList = rbacRestApi.activeNodes("https").execute().body();

    Assert.assertNotNull(httpResultList);
    // Expects no http nodes and exactly one https node.
    Assert.assertTrue(httpResultList.isEmpty());
    Assert.assertNotNull(httpsResultList);
    Assert.assertEquals(httpsResultList.size(), 1);
  }

  @Test
  public void testActiveNodesWithoutCert() throws Exception {
    // Same checks as testActiveNodes, but with no client certificate, relying only on the named
    // user.
    SslConfig anyUserSslConfig = sslClientConfigsWithoutKeystore(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anyUserSslConfig, tmf, app2Developer);

    Assert.assertTrue(rbacRestApi.activeNodes("http").execute().isSuccessful());
    Assert.assertTrue(rbacRestApi.activeNodes("https").execute().isSuccessful());
    List<String> httpResultList = rbacRestApi.activeNodes("http").execute().body();
    List<String> httpsResultList = rbacRestApi.activeNodes("https").execute().body();

    Assert.assertNotNull(httpResultList);
    Assert.assertTrue(httpResultList.isEmpty());
    Assert.assertNotNull(httpsResultList);
    Assert.assertEquals(httpsResultList.size(), 1);
  }

  @Test
  public void testRbacRolesApi() throws Exception {
    SslConfig anyUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anyUserSslConfig, tmf, app2Developer);
    List<String> roleNames = rbacRestApi.getRoleNames().execute().body();
    // An exact ordered list comparison, so a reordered or extra role from the server fails the
    // test.
    Assert.assertEquals(roleNames, allRbacRoles);
  }

  @Test
  public void testRbacRolesApiWithoutCert() throws Exception {
    SslConfig anyUserSslConfig = sslClientConfigsWithoutKeystore(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anyUserSslConfig, tmf, app2Developer);
    // Same role list check as above, authenticated by name only with no certificate presented.
    List<String> roleNames = rbacRestApi.getRoleNames().execute().body();
    Assert.assertEquals(roleNames, allRbacRoles);
  }

  @Test
  public void testRoleAssignment() throws Exception {

    SslConfig anyUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anyUserSslConfig, tmf, app2Developer);
    // Shares the same certificate and trust material as rbacRestApi; only the named user differs,
    // so the outcome of each call depends on that name.
    V1RbacRestApi superUserRbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anyUserSslConfig, tmf, brokerUser);

    // Failed role assignment by non superuser, executed by app2-developer.
    Assert.assertFalse(rbacRestApi.addClusterRoleForPrincipal("User:app1-developer",
            "AuditAdmin", new MdsScope(Scope
                .kafkaClusterScope(rbacClusters.metadataClusterId())))
        .execute().isSuccessful());

    // Role assignment by super user, executed by mdsUser.
    Assert.assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal("User:app1-developer",
            "AuditAdmin", new MdsScope(Scope
                .kafkaClusterScope(rbacClusters.metadataClusterId())))
        .execute().isSuccessful());
  }

  @Test
  public void testRoleAssignmentWithoutCert() throws Exception {

    // Repeats testRoleAssignment with no certificate, so both the refusal and the success rest on
    // the named user alone.
    SslConfig anyUserSslConfig = sslClientConfigsWithoutKeystore(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anyUserSslConfig, tmf, app2Developer);
    V1RbacRestApi superUserRbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anyUserSslConfig, tmf, brokerUser);

    // Failed role assignment by non superuser, executed by app2-developer.
    Assert.assertFalse(rbacRestApi.addClusterRoleForPrincipal("User:app1-developer",
            "AuditAdmin", new MdsScope(Scope
                .kafkaClusterScope(rbacClusters.metadataClusterId())))
        .execute().isSuccessful());

    // Role assignment by super user, executed by mdsUser.
    Assert.assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal("User:app1-developer",
            "AuditAdmin", new MdsScope(Scope
                .kafkaClusterScope(rbacClusters.metadataClusterId())))
        .execute().isSuccessful());
  }

  @Test
  public void testRoleBindings() throws Exception {

    SslConfig anyUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    // Every role call here goes through the mdsUser client until the app2-developer client is
    // built further down.
    V1RbacRestApi superUserRbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anyUserSslConfig, tmf, brokerUser);


    // Role assignment by super user, executed by mdsUser.
    Assert.assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal("User:app1-developer",
            "AuditAdmin", new MdsScope(Scope
                .kafkaClusterScope(rbacClusters.metadataClusterId())))
        .execute().isSuccessful());
    Assert.assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal("User:app1-developer",
            "UserAdmin", new MdsScope(Scope
                .kafkaClusterScope(rbacClusters.metadataClusterId())))
        .execute().isSuccessful());

    // Successful get roles by super user, executed by mdsUser.
    List<String> userRoles = superUserRbacRestApi
        .getRoleNamesForPrincipal("User:app1-developer", new MdsScope(Scope
            .kafkaClusterScope(rbacClusters.metadataClusterId())))
        .execute().body();
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anyUserSslConfig, tmf, app2Developer);

    //Failed get roles by non-super user, executed by app2-developer.
    int failureResponse = rbacRestApi
        .getRoleNamesForPrincipal("User:app1-developer", new MdsScope(Scope
            .kafkaClusterScope(rbacClusters.metadataClusterId())))
        .execute().code();

    // The assertions are grouped after both calls, so a failed status check does not hide whether
    // the superuser read returned the roles.
    Assert.assertEquals(failureResponse, 403);
    Assert.assertNotNull(userRoles);
    // containsAll rather than equality, because the cluster is shared and other tests in this
    // class may already have granted app1-developer further roles.
    Assert.assertTrue(userRoles.containsAll(Arrays.asList("AuditAdmin", "UserAdmin")));
  }

  @Test
  public void testGetResourcesForPrincipal() throws Exception {

    SslConfig anyUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    // Grants AuditAdmin first so that app1-developer has at least one binding for the resource
    // lookup to return.
    V1RbacRestApi superUserRbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anyUserSslConfig, tmf, brokerUser);

    // Role assignment by super user, executed by mdsUser.
    Assert.assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal("User:app1-developer",
            "AuditAdmin", new MdsScope(Scope
                .kafkaClusterScope(rbacClusters.metadataClusterId())))
        .execute().isSuccessful());

    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anyUserSslConfig, tmf, app2Developer);

    //Failed GetResourcesForPrincipal by non-super user, executed by app2-developer.
    int failureResponse = rbacRestApi
        .getResourcesForPrincipal("User:app1-developer", new MdsScope(Scope
            .kafkaClusterScope(rbacClusters.metadataClusterId())))
        .execute().code();

    // Successful GetResourcesForPrincipal by super user, executed by mdsUser.
    Map<String, Map<String, List<ResourcePattern>>> resources = superUserRbacRestApi
        .getResourcesForPrincipal("User:app1-developer", new MdsScope(Scope
            .kafkaClusterScope(rbacClusters.metadataClusterId())))
        .execute().body();

    // A non-superuser is expected to be refused with 403, while the superuser gets a map with
    // exactly one top-level entry.
    Assert.assertEquals(failureResponse, 403);
    Assert.assertNotNull(resources);
    Assert.assertEquals(resources.size(), 1);
  }

  @Test
  public void testGetManagedResourcesForPrincipal() throws Exception {

    SslConfig anyUserSslConfig = sslClientConfigs(app1Developer);
    TrustManagerFactory tmf = getTrustManagerFactory(anyUserSslConfig);
    V1RbacRestApi superUserRbacRestApi = V1RbacRetrofitFactory.build("https://localhost:"
        + actualMdsPort, true, anyUserSslConfig, tmf, brokerUser);

    // Role assignment by super user, executed by mdsUser.
    Assert.assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal("User:app1-developer",
            "AuditAdmin", new MdsScope(Scope
                .kafkaClusterScope(rbacClusters.metadataClusterId())))
        .execute().isSuccessful());
    Assert.assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal("User:app1-developer",
            "UserAdmin", new MdsScope(Scope
                .kafkaClusterScope(rbacClusters.metadataClusterId())))
        .execute().isSuccessful());

    // Successful GetManagedResourcesForPrincipal by super user, executed by mdsUser.
    KafkaPrincipal testKafkaPrincipal = new KafkaPrincipal("User", "app1-developer");
    // Passes null as the second argument and scopes the lookup to the metadata cluster id.
    ManagedRoleBindings response = superUserRbacRestApi.getManagedResourcesForPrincipal
        (testKafkaPrincipal, null, new MdsScope(Scope
            .kafkaClusterScope(rbacClusters.metadataClusterId())))
        .execute().body();

    Assert.assertNotNull(response);
    Assert.assertNotNull(response.getClusterRoleBindings());
    Assert.assertEquals(response.getClusterRoleBindings().size(), 1);
    // Expects one principal key with two bindings, matching the AuditAdmin and UserAdmin grants
    // above.
    Assert.assertEquals(response.getClusterRoleBindings().get(testKafkaPrincipal).size(), 2);
  }


  // Turns the generated client SSL properties for one user into an SslConfig via RestConfig,
  // keeping both keystore and truststore.
  private SslConfig sslClientConfigs(String user) {
    Map<String, String> sslConfig = sslConfigs.clientConfigs(user);
    RestConfig restConfig = new RestConfig(RestConfig.baseConfigDef(), sslConfig);
    return restConfig.getBaseSslConfig();
  }

  // Builds a truststore-only config by deleting the three keystore keys, so the client trusts the
  // server but offers no certificate.
  private SslConfig sslClientConfigsWithoutKeystore(String user) {
    Map<String, String> sslConfig = sslConfigs.clientConfigs(user);
    sslConfig.remove("ssl.keystore.location");
    sslConfig.remove("ssl.keystore.password");
    sslConfig.remove("ssl.key.password");
    // Guards the helper: if clientConfigs ever returns keys besides the three removed and two
    // truststore entries, the test fails here.
    Assert.assertEquals(sslConfig.size(), 2, "Expected only truststore SSL configs");

    RestConfig restConfig = new RestConfig(RestConfig.baseConfigDef(), sslConfig);
    return restConfig.getBaseSslConfig();
  }

  // Builds trust managers from the client's truststore so the HTTPS client accepts the server's
  // certificate.
  private TrustManagerFactory getTrustManagerFactory(SslConfig sslConfig) throws Exception {
    KeyStore trustStore = KeyStore.getInstance(sslConfig.getKeyStoreType());
    // The store type is read from the keystore-type setting, and the file must load with the
    // truststore password or load throws.
    trustStore.load(Files.newInputStream(Paths.get(sslConfig.getTrustStorePath())),
        sslConfig.getTrustStorePassword().toCharArray());

    TrustManagerFactory tmf =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // Uses the platform default algorithm, initialised with just the loaded truststore.
    tmf.init(trustStore);

    return tmf;
  }
}
