/*
 * Integration tests for the metadata service's v1 RBAC REST API, run against a KRaft cluster whose
 * users authenticate with hashed file-based credentials. A TestNG factory builds one instance per
 * quorum row; setUp starts that instance's clusters and finds the listening port, which every test
 * uses to build Retrofit clients that log in as one of the configured users. The tests check token
 * issuing, active-node listing and role names, then compare what the superuser and a developer may
 * do with cluster role bindings on the metadata cluster scope. Bindings added by one test stay in
 * the shared cluster until tearDown, so later assertions can see them.
 */
package integration.rbacapi.api.v1;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertTrue;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;

import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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

@Test(groups = "tokenTests")
public class MdsApisFileStoreTest {

  /**
   * Acts as the superuser: tests expect its binding changes and reads on other principals to
   * succeed where app2Developer's are refused.
   */
  private final String brokerUser = "mdsUser";
  private final String app1Developer = "app1-developer";
  private final String app2Developer = "app2-developer";
  /**
   * The users given credentials at setUp; a name outside this list, such as app9-developer, cannot
   * authenticate.
   */
  private final List<String> allUsers = Arrays.asList(brokerUser, app1Developer, app2Developer);
  /**
   * assertEquals on lists compares element by element, so the server must return exactly these ten
   * names in this order.
   */
  private final List<String> allRbacRoles = Arrays
      .asList("AuditAdmin", "ClusterAdmin", "DeveloperManage", "DeveloperRead",
      "DeveloperWrite", "Operator", "ResourceOwner", "SecurityAdmin",
      "SystemAdmin", "UserAdmin");

  /**
   * Still 0 when setUp passes it to hashWithTokens; the real port is read back only after the
   * clusters start.
   */
  private int actualMdsPort;
  private RbacClusters rbacClusters;
  private String quorum;

  /**
   * Runs once per row of quorums, so each quorum gets its own instance, clusters and port.
   */
  @Factory(dataProvider = "quorums")
  public MdsApisFileStoreTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  private static Object[][] quorums() {
    // Only the kraft row is supplied, so one instance is built.
    return new Object[][] {
        {"kraft"},
    };
  }

  @BeforeClass
  public void setUp() throws Exception {
    RbacClusters.Config rbacClustersConfig =
        KafkaConfigTool.hashWithTokens(brokerUser, allUsers, actualMdsPort);
    rbacClusters = new RbacClusters(rbacClustersConfig, new QuorumTestInfo(quorum));
    // Must follow the RbacClusters constructor, since the port is only known once the clusters are
    // running.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
  }

  @AfterClass
  public void tearDown() {
    // Runs after every test of this instance, so bindings added earlier are discarded only here.
    rbacClusters.shutdown();
  }

  @Test
  public void testAuthenticateSuccess() throws Exception {
    V1RbacRestApi rbacRestApi =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, app2Developer);
    String confluentToken =
        Objects.requireNonNull(rbacRestApi.issueToken().execute().body()).authenticationToken();
    JwtConsumerBuilder builder = new JwtConsumerBuilder();
    // Signature checks and all validators are skipped; the test only reads the issuer and subject
    // claims from the token payload.
    JwtConsumer jwtConsumer = builder.setSkipSignatureVerification()
        .setDisableRequireSignature()
        .setSkipAllValidators()
        .build();

    JwtClaims jwtClaims = jwtConsumer.processToClaims(confluentToken);
    assertEquals(jwtClaims.getIssuer(), "Confluent");
    // The subject must be the user the client authenticated as, so a token issued to app2Developer
    // carries that name.
    assertEquals(jwtClaims.getClaimValue("sub"), app2Developer);
  }

  @Test
  public void testAuthenticateUsingInvalidCredential() throws Exception {
    V1RbacRestApi rbacRestApi =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "app9-developer");
    Response<AuthenticationResponse> response = rbacRestApi.issueToken().execute();
    // 401, not 403, because the user is absent from allUsers and never authenticates.
    assertEquals(response.code(), 401);
  }

  @Test
  public void testActiveNodes() throws Exception {
    V1RbacRestApi rbacRestApi =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, app2Developer);
    // Each scheme is queried twice: once to check the status and once to read the body.
    assertTrue(rbacRestApi.activeNodes("http").execute().isSuccessful());
    assertTrue(rbacRestApi.activeNodes("https").execute().isSuccessful());
    List<String> httpResultList = rbacRestApi.activeNodes("http").execute().body();
    List<String> httpsResultList = rbacRestApi.activeNodes("https").execute().body();
    assertNotNull(httpResultList);
    // Expects exactly one node for http and an empty, non-null list for https.
    assertEquals(httpResultList.size(), 1);
    assertNotNull(httpsResultList);
    assertTrue(httpsResultList.isEmpty());
  }

  @Test
  public void testRbacRolesApi() throws Exception {
    V1RbacRestApi rbacRestApi =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, app2Developer);
    List<String> roleNames = rbacRestApi.getRoleNames().execute().body();
    assertEquals(roleNames, allRbacRoles);

  }

  @Test
  public void testRoleAssignment() throws Exception {
    V1RbacRestApi rbacRestApi =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, app2Developer);
    V1RbacRestApi superUserRbacRestApi =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, brokerUser);
    // app2Developer is authenticated but lacks rights to grant roles, so the same request fails
    // for it and succeeds for brokerUser.
    assertFalse(rbacRestApi.addClusterRoleForPrincipal("User:app1-developer", "AuditAdmin",
        new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
        .isSuccessful());
    assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal("User:app1-developer", "AuditAdmin",
        new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
        .isSuccessful());
  }

  @Test
  public void testRoleBindings() throws Exception {
    V1RbacRestApi superUserRbacRestApi =
        V1RbacRetrofitFactory
            .build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, brokerUser, brokerUser);
    assertTrue(
        superUserRbacRestApi
            .addClusterRoleForPrincipal("User:app1-developer", "AuditAdmin",
                new MdsScope(
                    Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
            .isSuccessful());
    assertTrue(
        superUserRbacRestApi.addClusterRoleForPrincipal("User:app1-developer", "UserAdmin",
            new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
            .isSuccessful());
    // Roles are read back through the superuser client, which may view other principals' bindings.
    List<String> userRoles =
        superUserRbacRestApi.getRoleNamesForPrincipal("User:app1-developer",
            new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
            .body();

    V1RbacRestApi rbacRestApi =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, app2Developer);
    // Only the status code is kept; app2Developer may not read another principal's roles, so 403
    // is expected.
    int failureResponse = rbacRestApi.getRoleNamesForPrincipal("User:app1-developer",
        new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
        .code();
    assertEquals(failureResponse, 403);
    assertNotNull(userRoles);
    // containsAll rather than equality, because other tests may already have granted roles to the
    // same principal in the shared cluster.
    assertTrue(userRoles.containsAll(Arrays.asList("AuditAdmin", "UserAdmin")));
  }

  @Test
  public void testGetResourcesForPrincipal() throws Exception {
    V1RbacRestApi superUserRbacRestApi =
        V1RbacRetrofitFactory
            .build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, brokerUser, brokerUser);
    assertTrue(
        superUserRbacRestApi
            .addClusterRoleForPrincipal("User:app1-developer", "AuditAdmin",
                new MdsScope(
                    Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
            .isSuccessful());
    V1RbacRestApi rbacRestApi =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, app2Developer);
    // app2Developer's request is sent first and only its code kept; the superuser then makes the
    // same request for the body.
    int failureResponse = rbacRestApi.getResourcesForPrincipal("User:app1-developer",
        new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
        .code();

    Map<String, Map<String, List<ResourcePattern>>> resources =
        superUserRbacRestApi.getResourcesForPrincipal("User:app1-developer",
            new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
            .body();

    assertEquals(failureResponse, 403);
    assertNotNull(resources);
    // Checks only that the outer map holds one entry, not what the patterns inside it are.
    assertEquals(resources.size(), 1);
  }

  @Test
  public void testGetManagedResourcesForPrincipal() throws Exception {
    V1RbacRestApi superUserRbacRestApi =
        V1RbacRetrofitFactory
            .build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, brokerUser, brokerUser);
    assertTrue(
        superUserRbacRestApi
            .addClusterRoleForPrincipal("User:app1-developer", "AuditAdmin",
                new MdsScope(
                    Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
            .isSuccessful());
    assertTrue(
        superUserRbacRestApi.addClusterRoleForPrincipal("User:app1-developer", "UserAdmin",
            new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
            .isSuccessful());
    // Built explicitly because this endpoint takes a KafkaPrincipal, and the same object is the
    // key for the lookup below.
    KafkaPrincipal testKafkaPrincipal = new KafkaPrincipal("User", "app1-developer");
    ManagedRoleBindings response =
        superUserRbacRestApi.getManagedResourcesForPrincipal(testKafkaPrincipal, null,
            new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
            .body();

    assertNotNull(response);
    assertNotNull(response.getClusterRoleBindings());
    assertEquals(response.getClusterRoleBindings().size(), 1);
    // Two bindings, AuditAdmin and UserAdmin; because other tests grant AuditAdmin to this
    // principal too, the count assumes a repeated grant of one role adds no extra entry.
    assertEquals(response.getClusterRoleBindings().get(testKafkaPrincipal).size(), 2);

  }
}
