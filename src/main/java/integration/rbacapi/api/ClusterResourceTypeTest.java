/*
 * Integration test for role bindings on Kafka cluster and topic resources, run against an LDAP
 * server and RBAC clusters started once per class. The setup creates the user-admin account,
 * starts the clusters with LDAP auth and builds a REST client as that user. The test grants
 * ResourceOwner on a cluster and topic-A to one principal, then checks which actions the authorize
 * endpoint allows for it. It then checks which DeveloperWrite bindings that owner may revoke from
 * a second principal.
 */
package integration.rbacapi.api;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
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
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

/**
 * Classes in the parallelTests group may run alongside each other, which is why the scope and user
 * names carry unique integer suffixes.
 */
@Test(groups = "parallelTests")
public class ClusterResourceTypeTest {

  private static final String BROKER_USER = "kafka";

  /**
   * Static fields are set in setUp and shared by every test method in the class, and tearDown
   * stops the servers they hold.
   */
  private static RbacClusters rbacClusters;
  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;

  private static final String USER_ADMIN = "user-admin";

  /**
   * Client authenticated as user-admin, used to create role bindings that the resource owner
   * cannot create itself.
   */
  private static RbacRestApi userAdminClient;

  /**
   * Port found at runtime, handed back to MdsTestUtil in tearDown.
   */
  private static int actualMdsPort;

  @BeforeClass
  public static void setUp() throws Exception {
    // The LDAP server starts with no users, so every account the test needs must be created
    // through ldapCrud before it logs in.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUser(USER_ADMIN);

    // The clusters must start after LDAP because their config points at the LDAP port found above.
    rbacClusters = new RbacClusters(
        KafkaConfigTool.justLDAP(actualLdapPort, BROKER_USER)
    );

    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // The user name is passed as both of the last two arguments, so the account's credentials are
    // its name.
    userAdminClient = RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_ADMIN, USER_ADMIN);
  }

  @AfterClass
  public static void tearDown() {

    // LDAP is stopped first and the MDS port is released only after the clusters shut down.
    ldapServer.stop();
    rbacClusters.shutdown();

    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void kafkaClusterResourceTest() throws Throwable {
    // The scope gets a unique cluster id so bindings from other runs in the group do not affect
    // these results.
    Scope testScope = ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    // Assign user admin
    rbacClusters.assignRole("User",
        USER_ADMIN,
        "UserAdmin",
        testScope,
        Collections.emptySet());

    // Assign ResourceOwner to Principal X on cluster and topic A
    final KafkaPrincipal testResourceOwnerPrincipal = userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    // The principal must exist in LDAP before the client built below can sign in as it.
    ldapCrud.createUser(testResourceOwnerPrincipal.getName());

    List<ResourcePattern> patternsToGrant = Arrays
        .asList(new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL),
            new ResourcePattern("Topic", "topic-A", PatternType.LITERAL));

    // 204 means the bindings were created and the response has no body.
    Assert.assertEquals(204,
        userAdminClient.addRoleResourcesForPrincipal(
            testResourceOwnerPrincipal.toString(),
            "ResourceOwner",
            new ResourcesRequest(testScope, patternsToGrant)
        ).execute().code());

    RbacRestApi resourceOwnerClient = RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        testResourceOwnerPrincipal.getName(),
        testResourceOwnerPrincipal.getName());

    // Authorize cluster.describeConfigs
    // Authorize Topic A read
    // Authorize Topic B read
    // Authorize read on a topic named like the cluster
    List<Action> actionsToAuthorize =  Arrays.asList(
        new Action(testScope, new ResourceType("Cluster"), "kafka-cluster", new Operation("DescribeConfigs")),
        new Action(testScope, new ResourceType("Topic"),"topic-A", new Operation("Read")),
        new Action(testScope, new ResourceType("Topic"),"topic-B", new Operation("Read")),
        new Action(testScope, new ResourceType("Topic"), "kafka-cluster", new Operation("Read")));

    // The results come back in the same order as actionsToAuthorize.
    Response<List<AuthorizeResult>> response =
        resourceOwnerClient.authorize(new AuthorizeRequest(testResourceOwnerPrincipal.toString(), actionsToAuthorize)).execute();
    Assert.assertEquals(200, response.code());
    List<AuthorizeResult> results = response.body();
    Assert.assertEquals(4, results.size());
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(0));
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(1));
    // Topic-B is denied because ResourceOwner was granted only on topic-A.
    Assert.assertEquals(AuthorizeResult.DENIED, results.get(2));
    // Denied even though the name matches the granted cluster: the grant holds only for resource
    // type Cluster, not Topic.
    Assert.assertEquals(AuthorizeResult.DENIED, results.get(3));

    // Assign DeveloperWrite to Dummy Principal on cluster and topics A and B
    final KafkaPrincipal dummyPrincipal = userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    ldapCrud.createUser(dummyPrincipal.getName());

    // Cluster and topic-A lie inside the owner's grant, but topic-B does not.
    List<ResourcePattern> patternsToGrant1 = Arrays
        .asList(new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL),
            new ResourcePattern("Topic", "topic-A", PatternType.LITERAL),
            new ResourcePattern("Topic", "topic-B", PatternType.LITERAL));

    // The grant is made by user-admin, because the owner has no rights on topic-B.
    Assert.assertEquals(204,
        userAdminClient.addRoleResourcesForPrincipal(
        dummyPrincipal.toString(),
        "DeveloperWrite",
        new ResourcesRequest(testScope, patternsToGrant1)
        ).execute().code());

    // revoke DeveloperWrite from dummy principal topic A
    Assert.assertEquals(204,
        resourceOwnerClient.removeRoleResourcesForPrinpipal(
            dummyPrincipal.toString(),
            "DeveloperWrite",
           new ResourcesRequest(testScope, Collections.singletonList(
               new ResourcePattern("Topic", "topic-A", PatternType.LITERAL))
           )
        ).execute().code());

    // revoke DeveloperWrite from dummy principal topic B -> fail
    Assert.assertEquals(403,
        resourceOwnerClient.removeRoleResourcesForPrinpipal(
            dummyPrincipal.toString(),
            "DeveloperWrite",
            new ResourcesRequest(testScope, Collections.singletonList(
                new ResourcePattern("Topic", "topic-B", PatternType.LITERAL))
            )
        ).execute().code());

    // The owner may revoke the cluster binding because it owns kafka-cluster, unlike topic-B,
    // which it does not own and could not revoke above.
    Assert.assertEquals(204,
        resourceOwnerClient.removeRoleResourcesForPrinpipal(
            dummyPrincipal.toString(),
            "DeveloperWrite",
            new ResourcesRequest(testScope, Collections.singletonList(
                new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL))
            )
        ).execute().code());
  }

  /**
   * Wraps a plain name as a principal of type "User"; its toString form is what the REST calls
   * take as the principal id.
   */
  private static KafkaPrincipal userPrincipal(String username) {
    return new KafkaPrincipal("User", username);
  }
}
