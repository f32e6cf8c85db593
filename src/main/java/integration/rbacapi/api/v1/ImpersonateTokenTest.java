/*
 * Exercises the metadata server's token impersonation endpoint against live test clusters, and
 * checks how RbacApiAppConfig parses its impersonation user lists. setUp starts an LDAP server
 * with two users and one shared cluster whose settings name mds as the only impersonation super
 * user and protectedPrincipal as a protected user. It also builds two REST clients on that
 * cluster, one for each user. The SSL test and the invalid-configuration test each start and stop
 * their own cluster. The parsing tests only build RbacApiAppConfig from a property map and touch
 * no server.
 */
package integration.rbacapi.api.v1;

import io.confluent.common.security.auth.entity.ImpersonateTokenRequest;
import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rest.RestConfig;
import io.confluent.rest.SslConfig;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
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

public class ImpersonateTokenTest {
  private LdapServer ldapServer;
  private RbacClusters rbacClusters;
  /**
   * Set in setUp and released in tearDown; the tests that start their own cluster keep their port
   * in a local variable so this one is not overwritten.
   */
  private int actualMdsPort;
  private V1RbacRestApi rbacRestApiWithSuperUser;
  private V1RbacRestApi rbacRestApi;
  /**
   * Assigned only inside testImpersonateTokenWithSSL and read by sslClientConfigs, so that helper
   * must not be called before the assignment.
   */
  private SslConfigs sslConfigs;
  private String quorum;

  /**
   * TestNG creates one instance per quorums row, currently only "kraft", and every cluster the
   * instance starts receives that quorum through QuorumTestInfo.
   */
  @Factory(dataProvider = "quorums")
  public ImpersonateTokenTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  private static Object[][] quorums() {
    return new Object[][] {{"kraft"}};
  }

  @BeforeClass
  public void setUp() throws Throwable {
    // The server starts with no users, so the two created here are the only accounts the shared
    // cluster can authenticate.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUser("mds");
    ldapCrud.createUser("not-a-super-user");

    // mds is passed in as the broker super user, and the two overrides make it the only
    // impersonation super user and protectedPrincipal the user that may not be impersonated;
    // testImpersonateTokenForProtectedUser depends on the second setting.
    RbacClusters.Config config = KafkaConfigTool.ldapWithTokens(actualLdapPort, "mds");
    config.overrideMetadataBrokerConfig(
        "confluent.metadata.server.impersonation.super.users", "User:mds");
    config.overrideMetadataBrokerConfig(
        "confluent.metadata.server.impersonation.protected.users", "User:protectedPrincipal");
    rbacClusters = new RbacClusters(config, new QuorumTestInfo(quorum));

    // Both clients target the same port and differ only in the user they are built for, so the 200
    // and 403 cases compare callers and nothing else.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    rbacRestApiWithSuperUser =
        V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "mds");
    rbacRestApi =
        V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "not-a-super-user");
  }

  @AfterClass
  public void tearDown() {
    // LDAP stops first, then the shared cluster shuts down and its port is released.
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void testImpersonateToken() throws Exception {
    ImpersonateTokenRequest impersonateTokenRequest =
        new ImpersonateTokenRequest("targetPrincipal", ImpersonateTokenRequest.PrincipalType.USER.type);
    Response<AuthenticationResponse> response =
        rbacRestApiWithSuperUser.impersonateToken(impersonateTokenRequest).execute();
    MatcherAssert.assertThat(response.isSuccessful(), Is.is(true));
    MatcherAssert.assertThat(response.code(), Is.is(200));
    // Signature checks and all validators are turned off so the claims can be read without the
    // server's key; only the subject and the proxy claim are asserted.
    JwtConsumer jwtConsumer =
        new JwtConsumerBuilder()
            .setSkipSignatureVerification()
            .setDisableRequireSignature()
            .setSkipAllValidators()
            .build();
    JwtClaims jwtClaims = jwtConsumer.processToClaims(response.body().authenticationToken());
    MatcherAssert.assertThat(jwtClaims.getSubject(), Is.is("targetPrincipal"));
    // The proxy claim names the caller that requested the token, here the LDAP user mds, while the
    // subject is the impersonated user.
    MatcherAssert.assertThat(jwtClaims.getClaimValue("cp_proxy"), Is.is("mds"));
  }

  @Test
  public void testImpersonateTokenWithSSL() throws Exception {
    // Certificates are generated only for mds, and this cluster requires mutual TLS instead of the
    // LDAP login the shared cluster uses.
    List<String> allUsers = Arrays.asList("mds");
    sslConfigs = new SslConfigs(allUsers);
    RbacClusters.Config config =
        KafkaConfigTool.hashWithTokensAndMtls(sslConfigs, "REQUIRED", "mds", allUsers);
    config.overrideMetadataBrokerConfig(
        "confluent.metadata.server.impersonation.super.users", "User:mds");
    config.overrideMetadataBrokerConfig(
        "confluent.metadata.server.impersonation.protected.users", "User:protectedPrincipal");
    RbacClusters rbacSSLClusters = new RbacClusters(config, new QuorumTestInfo(quorum));

    int actualSSLMdsPort = MdsTestUtil.lookupActualMdsPort(rbacSSLClusters);
    try {
      SslConfig userSslConfig = sslClientConfigs("mds");
      TrustManagerFactory tmf = getTrustManagerFactory(userSslConfig);
      V1RbacRestApi rbacRestApiWithSuperUserWithSSL =
          V1RbacRetrofitFactory.build("https://localhost:" + actualSSLMdsPort, true, userSslConfig, tmf);

      ImpersonateTokenRequest impersonateTokenRequest =
          new ImpersonateTokenRequest("targetPrincipal", ImpersonateTokenRequest.PrincipalType.USER.type);
      Response<AuthenticationResponse> response =
          rbacRestApiWithSuperUserWithSSL.impersonateToken(impersonateTokenRequest).execute();
      MatcherAssert.assertThat(response.isSuccessful(), Is.is(true));
      MatcherAssert.assertThat(response.code(), Is.is(200));
      JwtConsumer jwtConsumer =
          new JwtConsumerBuilder()
              .setSkipSignatureVerification()
              .setDisableRequireSignature()
              .setSkipAllValidators()
              .build();
      JwtClaims jwtClaims = jwtConsumer.processToClaims(response.body().authenticationToken());
      MatcherAssert.assertThat(jwtClaims.getSubject(), Is.is("targetPrincipal"));
      // Under mutual TLS the caller principal is the certificate's distinguished name, so the
      // proxy claim holds "O=client,CN=mds" rather than the bare name mds.
      MatcherAssert.assertThat(jwtClaims.getClaimValue("cp_proxy"), Is.is("O=client,CN=mds"));
    } finally {
      rbacSSLClusters.shutdown();
      MdsTestUtil.releasePort(actualSSLMdsPort);
    }
  }

  @Test
  public void testImpersonateTokenForProtectedUser() throws IOException {
    ImpersonateTokenRequest impersonateTokenRequest =
        new ImpersonateTokenRequest("protectedPrincipal", ImpersonateTokenRequest.PrincipalType.USER.type);
    Response<AuthenticationResponse> response =
        rbacRestApiWithSuperUser.impersonateToken(impersonateTokenRequest).execute();
    // protectedPrincipal is listed as protected in setUp, so the request is refused with 403 even
    // though the caller is the impersonation super user.
    MatcherAssert.assertThat(response.isSuccessful(), Is.is(false));
    MatcherAssert.assertThat(response.code(), Is.is(403));
  }

  @Test
  public void testImpersonateTokenWithInvalidSuperUser() throws IOException {
    ImpersonateTokenRequest impersonateTokenRequest =
        new ImpersonateTokenRequest("targetPrincipal", ImpersonateTokenRequest.PrincipalType.USER.type);
    // The caller is a user known to LDAP but not listed as an impersonation super user, and the
    // expected code is 403.
    Response<AuthenticationResponse> response =
        rbacRestApi.impersonateToken(impersonateTokenRequest).execute();
    MatcherAssert.assertThat(response.isSuccessful(), Is.is(false));
    MatcherAssert.assertThat(response.code(), Is.is(403));
  }

  @Test
  public void testParseUserFromRbacConfig() {
    Map<String, String> props = new HashMap<>();
    // Add super users
    props.put("impersonation.super.users", "User:su1;User:su2,cu2;User:su3");
    // Add protected users
    props.put("impersonation.protected.users", "User:p1,c1;User:p2;User:p3;User:p4");
    // The expected sets show the parsing rule: entries are split on ';' only, the "User:" prefix
    // is dropped, and a comma stays inside the name. For example "User:su2,cu2" becomes "su2,cu2".
    RbacApiAppConfig config = new RbacApiAppConfig(props);

    // Parse users
    Set<String> superUsers =
        config.parseUsers(config.getString("impersonation.super.users"));
    Set<String> protectedUsers =
        config.parseUsers(config.getString("impersonation.protected.users"));

    Set<String> expectedSuperUsers =
        Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("su1", "su2,cu2", "su3")));
    Set<String> expectedProtectedUsers =
        Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("p1,c1", "p2", "p3", "p4")));
    MatcherAssert.assertThat(superUsers, Is.is(expectedSuperUsers));
    MatcherAssert.assertThat(protectedUsers, Is.is(expectedProtectedUsers));
  }

  @Test
  public void testParseUserFromRbacConfigWithWrongInput() {
    Map<String, String> props = new HashMap<>();
    // Add super users
    props.put("impersonation.super.users", "User:su1,User:su2;User:su3");
    // Because a comma does not separate entries, "User:su1,User:su2" is one entry, so the result
    // cannot equal {su1, su2, su3}; only that inequality is asserted.
    RbacApiAppConfig config = new RbacApiAppConfig(props);

    Set<String> superUsers =
        config.parseUsers(config.getString("impersonation.super.users"));
    Set<String> expectedSuperUsers =
        Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("su1", "su2", "su3")));
    MatcherAssert.assertThat(superUsers, Is.is(CoreMatchers.not(expectedSuperUsers)));
  }

  @Test(
      expectedExceptions = IllegalArgumentException.class,
      expectedExceptionsMessageRegExp = ".*expected principal type should be User.*")
  public void testParseUserFromRbacConfigWithWrongPrincipalType() {
    Map<String, String> props = new HashMap<>();
    // Add super users
    props.put("impersonation.super.users", "User:su1;Group:su2;User:su3");
    // The Group entry makes parseUsers throw IllegalArgumentException, whose message must match
    // the principal type regex in the annotation.
    RbacApiAppConfig config = new RbacApiAppConfig(props);

    config.parseUsers(config.getString("impersonation.super.users"));
  }

  @Test(
      expectedExceptions = IllegalArgumentException.class,
      expectedExceptionsMessageRegExp = ".*expected a string in format principalType:principalName.*")
  public void testParseUserFromRbacConfigWithWrongInputCausingException() {
    Map<String, String> props = new HashMap<>();
    // Add super users
    props.put(
        "impersonation.super.users", ";a");
    // The value holds an entry, "a", with no principalType:principalName form, so parsing throws
    // with the format message.
    RbacApiAppConfig config = new RbacApiAppConfig(props);
    config.parseUsers(config.getString("impersonation.super.users"));
  }

  @Test
  public void testInvalidImpersonationConfigurationShouldNotKillApp() throws Exception {
    int actualLdapPort = ldapServer.actualPort();
    // The shared LDAP server is reused, but the new cluster gets a super user list with a Group
    // entry, which parseUsers rejects.
    RbacClusters.Config config = KafkaConfigTool.ldapWithTokens(actualLdapPort, "mds");
    config.overrideMetadataBrokerConfig(
        "confluent.metadata.server.impersonation.super.users", "User:mds;Group:su2;User:su3");

    RbacClusters someotherRbacCluster = new RbacClusters(config, new QuorumTestInfo(quorum));
    // A local port, so the port field looked up in setUp stays the one tearDown releases.
    int someotherMdsPort = MdsTestUtil.lookupActualMdsPort(someotherRbacCluster);
    try {
      V1RbacRestApi rbacRestApi =
          V1RbacRetrofitFactory.build(
              MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, someotherMdsPort, "mds");
      ImpersonateTokenRequest impersonateTokenRequest =
          new ImpersonateTokenRequest("targetPrincipal", ImpersonateTokenRequest.PrincipalType.USER.type);
      Response<AuthenticationResponse> response =
          rbacRestApi.impersonateToken(impersonateTokenRequest).execute();
      // Only the failure is asserted, not a status code, since the impersonation list could not be
      // parsed.
      MatcherAssert.assertThat(response.isSuccessful(), Is.is(false));
    } finally {
      someotherRbacCluster.shutdown();
      MdsTestUtil.releasePort(someotherMdsPort);
    }
  }

  private SslConfig sslClientConfigs(String user) {
    // The user's client settings go through the base RestConfig definition to produce an
    // SslConfig, which supplies both the client certificate and the truststore path and password.
    Map<String, String> sslConfig = sslConfigs.clientConfigs(user);
    RestConfig restConfig = new RestConfig(RestConfig.baseConfigDef(), sslConfig);
    return restConfig.getBaseSslConfig();
  }

  private TrustManagerFactory getTrustManagerFactory(SslConfig sslConfig)
      throws Exception {
    // The truststore is opened with the type reported by getKeyStoreType, loaded from the
    // truststore path and password, and then used to initialise a trust manager factory of the
    // platform's default algorithm.
    KeyStore trustStore = KeyStore.getInstance(sslConfig.getKeyStoreType());
    trustStore.load(
        Files.newInputStream(Paths.get(sslConfig.getTrustStorePath())),
        sslConfig.getTrustStorePassword().toCharArray());

    TrustManagerFactory tmf =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trustStore);
    return tmf;
  }
}
