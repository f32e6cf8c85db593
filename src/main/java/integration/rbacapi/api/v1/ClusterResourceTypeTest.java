/*
 * Checks that a ResourceOwner on a Cluster resource and a topic gets the right authorize results
 * and may remove only those resources from another principal's role binding, through the v1 REST
 * API. setUp starts an LDAP server with no users, adds the admin user, starts RBAC clusters that
 * authenticate against that server, and builds a REST client as the admin; the static fields are
 * shared by the class and released in tearDown. The one test grants resources as the admin,
 * authorizes four actions as the new owner, then has the owner edit a second principal's
 * DeveloperWrite binding.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

@Test(groups = "classParallelTests")
public class ClusterResourceTypeTest {
  /**
   * Broker principal passed to the LDAP cluster config.
   */
  private static final String BROKER_USER = "kafka";
  private static RbacClusters rbacClusters;
  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;

  private static final String USER_ADMIN = "user-admin";
  private static V1RbacRestApi userAdminClient;

  /**
   * Looked up once the clusters start; released in tearDown.
   */
  private static int actualMdsPort;


  @BeforeClass
  static public void setUp() throws Exception {
    // LDAP starts first because its port feeds both the user store and the cluster config.
    ldapServer = LdapServer.defaultServerNoUsers().start();

    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // The admin must exist in LDAP before it can log in to the REST API.
    ldapCrud.createUser(USER_ADMIN);

    rbacClusters = new RbacClusters(KafkaConfigTool.justLDAP(actualLdapPort, BROKER_USER));

    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // The username doubles as the password, matching how the LDAP helper creates users.
    userAdminClient = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, USER_ADMIN, USER_ADMIN);
  }


  /**
   * Stops LDAP, then the clusters, then frees the REST port.
   */
  @AfterClass static public void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }


  @Test public void kafkaClusterResourceTest() throws Throwable {
    // A unique cluster id keeps this scope apart from tests running in parallel.
    MdsScope testScope =
        ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();

    // give user-admin the UserAdmin role on the test kafka-cluster scope
    rbacClusters.assignRole("User", USER_ADMIN, "UserAdmin", testScope.scope(),
        Collections.emptySet());

    // Unique owner name, created in LDAP so the owner can log in.
    KafkaPrincipal testResourceOwnerPrincipal = userPrincipal(
        "testUser-" + TestIndependenceUtil.getUniqueInteger());
    ldapCrud.createUser(testResourceOwnerPrincipal.getName());

    // assign resources on the cluster itself and on a topic inside it
    List<ResourcePattern> patternsToGrant = Arrays.asList(
        new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL),
        new ResourcePattern("Topic", "topic-A", PatternType.LITERAL));

    // The admin's UserAdmin role on the scope lets it grant ResourceOwner; 204 means success with
    // no body.
    Assert.assertEquals(204, userAdminClient.addRoleResourcesForPrincipal(
        testResourceOwnerPrincipal.toString(),
        "ResourceOwner",
        new ResourcesRequest(testScope, patternsToGrant))
        .execute().code());

    // Authenticates as the new owner, so later calls are checked against its own grants.
    V1RbacRestApi resourceOwnerClient =
        V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
        testResourceOwnerPrincipal.getName(), testResourceOwnerPrincipal.getName());

    // Results come back in request order and are checked by index: cluster DescribeConfigs, read
    // topic-A, read ungranted topic-B, and read a topic sharing the cluster's name.
    List<Action> actionsToAuthorize = Arrays.asList(
        new Action(testScope.scope(), new ResourceType("Cluster"), "kafka-cluster",
            new Operation("DescribeConfigs")),
        new Action(testScope.scope(), new ResourceType("Topic"), "topic-A",
            new Operation("Read")),
        new Action(testScope.scope(), new ResourceType("Topic"), "topic-B",
            new Operation("Read")),
        new Action(testScope.scope(), new ResourceType("Topic"), "kafka-cluster",
            new Operation("Read"))
    );

    //on specific kafka cluster, because we assigned resources for user on the cluster
    // and inside of the cluster

    Response<List<AuthorizeResult>> response = resourceOwnerClient.authorize(
        new AuthorizeRequest(testResourceOwnerPrincipal.toString(), actionsToAuthorize)
    ).execute();

    //express describe config is allowed on kafka cluster, so user should be able to describe
    // configs
    Assert.assertEquals(200, response.code());
    // One result per requested action, in the same order.
    List<AuthorizeResult> results = response.body();

    // Four actions were sent, so four results.
    Assert.assertEquals(4, results.size());
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(0));
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(1));
    // Unable to read topic-B - it was not granted to the resource owner
    Assert.assertEquals(AuthorizeResult.DENIED, results.get(2));
    // Read on a topic named kafka-cluster is not allowed
    Assert.assertEquals(AuthorizeResult.DENIED, results.get(3));


    // Second principal whose binding the owner edits; it covers the cluster and both topics.
    KafkaPrincipal dummyPrincipal =
        userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    ldapCrud.createUser(dummyPrincipal.getName());

    // assigns role
    List<ResourcePattern> patternsToGrant1 = Arrays.asList(
        new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL),
        new ResourcePattern("Topic", "topic-A", PatternType.LITERAL),
        new ResourcePattern("Topic", "topic-B", PatternType.LITERAL));

    // Granted by the admin, since the owner has no rights on topic-B.
    Assert.assertEquals(204, userAdminClient.addRoleResourcesForPrincipal(
        dummyPrincipal.toString(),
        "DeveloperWrite",
        new ResourcesRequest(testScope, patternsToGrant1))
        .execute().code());

    // removes 'topic-A' but not yet the whole role
    Assert.assertEquals(204, resourceOwnerClient.removeRoleResourcesForPrinpipal(
        dummyPrincipal.toString(),
        "DeveloperWrite",
        new ResourcesRequest(testScope, Collections
            .singletonList(new ResourcePattern("Topic", "topic-A", PatternType.LITERAL))))
        .execute().code());

    // topic-B is not owned by the resource owner, so it cannot be removed
    Assert.assertEquals(403, resourceOwnerClient.removeRoleResourcesForPrinpipal(
        dummyPrincipal.toString(),
        "DeveloperWrite",
        new ResourcesRequest(testScope, Collections
            .singletonList(new ResourcePattern("Topic", "topic-B", PatternType.LITERAL))))
        .execute().code());

    //removes kafka-cluster completely
    Assert.assertEquals(204, resourceOwnerClient.removeRoleResourcesForPrinpipal(
        dummyPrincipal.toString(),
        "DeveloperWrite",
        new ResourcesRequest(testScope, Collections
            .singletonList(new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL))))
        .execute().code());
  }

  /**
   * Wraps a name as a principal of type User; its string form is passed to the REST calls.
   */
  private static KafkaPrincipal userPrincipal(String username) {
    return new KafkaPrincipal("User", username);
  }
}
