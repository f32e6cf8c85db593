/*
 * Integration smoke tests for an RBAC metadata REST service, run against one embedded deployment
 * shared by the whole class. The static setUp starts RbacClusters with LDAP groups, with the
 * metadata server listening on a pooled port, and waits until the role-names endpoint answers;
 * tearDown shuts everything down and returns the port. Each test works through the static Retrofit
 * client rbacRestApi, or through plain JAX-RS or Jackson for raw URLs: it grants roles or ACLs,
 * checks them with lookups, visibility queries and authorize calls, then removes them. Tests run
 * in parallel, so each one uses either a principal with a unique integer suffix or a group and
 * user that no other test touches, which keeps its opening "no roles" checks valid. The private
 * helpers at the end wrap role lookups, empty-role assertions, single-action authorize checks and
 * ACL listing.
 */
package integration.rbacapi.api.v1;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.metadataapi.entities.ClusterId;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.rbac.Role;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogManager;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.awaitility.Awaitility;
import org.junit.Assert;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Call;

import utils.MdsJsonUtil;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

/**
 * The class-level annotation makes each public void method a test in the classParallelTests group.
 * All tests share one cluster and one client, so none may depend on another running first or on
 * state another leaves behind.
 */
@Test(groups = "classParallelTests")
public class RbacClustersSmokeTest {

  static {
    // Resetting java.util.logging and installing the SLF4J bridge routes JUL output from the
    // embedded servers through SLF4J. The static block runs once, at class load, before setUp.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }

  /**
   * Kafka cluster id used in nearly every kafkaClusterScope built here. Role bindings are stored
   * per scope, so a lookup or removal must use the same id as the grant it checks.
   */
  private static final String CLUSTER = "testCluster";
  /**
   * Broker principal name: setUp registers it as a user with no groups and lists it in super.users
   * alongside ANONYMOUS.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * LDAP group tied to one test user in setUp and used only by verifyGroupLevelClusterVisibility.
   */
  private static final String GROUP_1 = "testGroup1";
  /**
   * LDAP group tied to the other test user in setUp and used only by
   * verifyGroupRolesCascaseToUser.
   */
  private static final String GROUP_2 = "testGroup2";

  /**
   * Written once in setUp and read only there; kept static so the configuration lives as long as
   * the clusters.
   */
  private static RbacClusters.Config rbacConfig;
  private static RbacClusters rbacClusters;
  /**
   * Port the metadata server actually bound, read back after start. All client URLs and the
   * Retrofit client are built from it, not from the configured value.
   */
  private static int actualMdsPort;
  /**
   * Configured listener port as a string. tearDown parses it back to an int to release it.
   */
  private static String mdsPortConfig;
  /**
   * Retrofit client shared by every test and helper; built only after the server's actual port is
   * known.
   */
  private static V1RbacRestApi rbacRestApi;

  /**
   * The order of steps matters: the port must be acquired before the config can name the listener,
   * the clusters must be running before the actual port can be looked up, and the client can only
   * be built from that port. The final await then blocks until the server answers.
   */
  @BeforeClass
  public static void setUp() throws Throwable {
    // Obtains the listener port from MdsTestUtil, passing 8090; the returned string goes straight
    // into the listener setting below.
    mdsPortConfig = MdsTestUtil.acquirePort(8090);
    // The broker user gets an empty group list and LDAP groups are enabled. The openapi flag is
    // what lets verifySwaggerIsAvailableTest get a 200. The schema registry URL is the exact value
    // getBrokerMetadataTest expects to read back.
    rbacConfig = new RbacClusters.Config()
        .users(BROKER_USER, Collections.emptyList())
        .withLdapGroups()
        .overrideMetadataBrokerConfig("super.users", "User:ANONYMOUS;User:" + BROKER_USER)
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + mdsPortConfig)
        .overrideMetadataBrokerConfig("confluent.metadata.server.openapi.enable", "true")
        .overrideMetadataBrokerConfig("confluent.schema.registry.url", "http://localhost:8070");
    // Constructing RbacClusters with this config starts the clusters; nothing below can reach the
    // server before this line.
    rbacClusters = new RbacClusters(rbacConfig);
    // Must follow the constructor, because the port is read from the running clusters.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // Alice and Bob are placed in separate LDAP groups; the group-cascade test uses Bob and GROUP_2,
    // the group-visibility test uses Alice and GROUP_1, so the two can run at the same time.
    rbacClusters.updateUserGroup("Alice", GROUP_1);
    rbacClusters.updateUserGroup("Bob", GROUP_2);
    // Built against actualMdsPort so it reaches the listener that actually bound.
    rbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort);
    // Polls for up to 30 seconds until getRoleNames returns a 2xx. ConnectException is ignored
    // because the listener may not be open yet. Other exceptions are not ignored, and if the
    // deadline passes Awaitility throws, so setUp fails and the class's tests do not run.
    Awaitility.given().ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> rbacRestApi.getRoleNames()
            .execute()
            .isSuccessful());
  }

  @AfterClass
  public static void tearDown() {
    // Shuts down before the port is released, so the port is not handed out again while the server
    // still holds it.
    rbacClusters.shutdown();
    // Releases the port acquired from the pool in setUp.
    MdsTestUtil.releasePort(Integer.parseInt(mdsPortConfig));
  }

  /**
   * Requests the Swagger UI page over plain HTTP with a JAX-RS client. It can return 200 only
   * because setUp enabled the openapi setting.
   */
  @Test
  public void verifySwaggerIsAvailableTest() {
    Client client = ClientBuilder.newClient();
    Response response = client
        .target(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
        .path("/security/openapi/swagger-ui/index.html")
        .request()
        .get();

    // If this assertion fails, the close calls below are skipped and the response and client stay
    // open.
    Assert.assertEquals(200, response.getStatus());
    // The response is closed before its client, which frees the connection.
    response.close();
    client.close();
  }

  /**
   * Reads the metadata cluster id in two independent ways and checks that they agree, then checks
   * the configured schema registry URL.
   */
  @Test
  public void getBrokerMetadataTest() throws Throwable {
    // Use Retrofit
    String metadataClusterId = rbacRestApi.getMetadataClusterId()
        .execute()
        .body();
    // A null body means Retrofit got a non-2xx response, since it fills body only on success.
    Assert.assertNotNull(metadataClusterId);
    // Loose check that a generated id came back rather than a short or empty string.
    Assert.assertTrue(metadataClusterId.length() > 10);

    // Use Jackson
    ObjectMapper objectMapper = new ObjectMapper();
    String clusterIdPath = MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort + "/v1/metadata/id";
    // Jackson maps the JSON at /v1/metadata/id straight onto ClusterId, bypassing Retrofit.
    ClusterId clusterId = objectMapper.readValue(new URL(clusterIdPath), ClusterId.class);

    // The raw endpoint and the Retrofit call must report the same id.
    Assert.assertEquals(metadataClusterId, clusterId.id());
    // The returned scope must be exactly the Kafka cluster scope built from that id.
    Assert.assertEquals(Scope.kafkaClusterScope(metadataClusterId), clusterId.scope());

    String schemaRegistryPath = MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort + "/v1/metadata/schemaRegistryUrls";
    // The endpoint returns a JSON array of strings.
    String[] schemaRegistryUrls = objectMapper.readValue(new URL(schemaRegistryPath), String[].class);
    // Exactly one entry, matching the single URL configured in setUp.
    Assert.assertEquals(1, schemaRegistryUrls.length);
    Assert.assertEquals("http://localhost:8070", schemaRegistryUrls[0]);
  }

  @Test
  public void roleNamesSmokeTest() throws Throwable {
    // Lists the names of all defined roles.
    Call<List<String>> call = rbacRestApi.getRoleNames();
    retrofit2.Response<List<String>> response = call.execute();
    Assert.assertEquals(200, response.code());

    List<String> roleNames = response.body();
    Assert.assertNotNull(roleNames);
    // More than three names shows that predefined roles are loaded, not only a few placeholders.
    Assert.assertTrue(roleNames.size() > 3);
  }

  @Test
  public void getRoleSmokeTest() throws Throwable {
    // Fetches one predefined role by name; the name in the body must match the one requested.
    Call<Role> call = rbacRestApi.getRole("DeveloperRead");
    retrofit2.Response<Role> response = call.execute();
    Assert.assertEquals(200, response.code());

    Role actualRole = response.body();
    Assert.assertNotNull(actualRole);
    Assert.assertEquals("DeveloperRead", actualRole.name());
  }

  @Test
  public void rolesSmokeTest() throws Throwable {
    // Raw Response type: only the status is checked, never the body.
    retrofit2.Response response = rbacRestApi.getRoles().execute();
    Assert.assertNotNull(response);
    Assert.assertEquals(200, response.code());
  }

  @Test
  public void addRemoveRoleForUserTest() throws Throwable {
    // The unique suffix gives each run a fresh principal, so the empty-role check below holds
    // under parallel runs.
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;

    // Verify no roles:
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);

    // Now add a role:
    MdsScope mdsScope = new MdsScope(Scope.kafkaClusterScope(CLUSTER));
    // 204 No Content is the success code for a grant, with no body.
    int responseCode = rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "Operator", mdsScope).execute().code();
    Assert.assertEquals(204, responseCode);
    // Now verify it:
    List<String> userRoles = lookupRolesForPrincipal(testPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    // Exactly one role shows the grant added a single binding and nothing was left over.
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("Operator"));

    // Remove the role:
    MdsScope mdsScope1 = new MdsScope(Scope.kafkaClusterScope(CLUSTER));
    // Removal uses a new MdsScope equal to the grant's scope; a matching scope is what the server
    // resolves the binding by.
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(testPrincipal, "Operator", mdsScope1).execute().code();
    Assert.assertEquals(204, responseCode1);
    // Now verify it is empty again:
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
  }

  @Test
  public void addRemoveRoleForUserWithCrappyNameTest() throws Throwable {
    // Same flow as addRemoveRoleForUserTest, but the principal name contains backslash,
    // underscores, dots, plus and slash. The grant, the lookups and the removal must all handle it
    // unchanged.
    String testUser = "TestUser_\\_..+/" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;

    // Verify no roles:
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);

    // Now add a role:
    MdsScope mdsScope = new MdsScope(Scope.kafkaClusterScope(CLUSTER));
    int responseCode = rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "Operator", mdsScope).execute().code();
    Assert.assertEquals(204, responseCode);
    // Now verify it:
    List<String> userRoles = lookupRolesForPrincipal(testPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("Operator"));

    // Remove the role:
    MdsScope mdsScope1 = new MdsScope(Scope.kafkaClusterScope(CLUSTER));
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(testPrincipal, "Operator", mdsScope1).execute().code();
    Assert.assertEquals(204, responseCode1);
    // Now verify it is empty again:
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
  }

  @Test
  public void verifyGroupRolesCascaseToUser() throws Throwable {
    // GROUP_2 and Bob are used by no other test, so the opening no-roles checks hold while the
    // other tests run at the same time.
    String testGroupPrincipal = "Group:" + GROUP_2;
    // The user placed in GROUP_2 by setUp.
    String testUserPrincipal = "User:Bob";

    // Both principals must start empty, or the one-role counts below would not prove that the
    // grant cascaded.
    verifyPrincipalHasNoRoles(testUserPrincipal, CLUSTER);
    verifyPrincipalHasNoRoles(testGroupPrincipal, CLUSTER);

    MdsScope mdsScope = new MdsScope(Scope.kafkaClusterScope(CLUSTER));
    // ClusterAdmin is granted only to the group, never to the user directly.
    int responseCode = rbacRestApi.addClusterRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", mdsScope).execute().code();
    Assert.assertEquals(204, responseCode);

    List<String> groupRoles = lookupRolesForPrincipal(testGroupPrincipal, CLUSTER);
    Assert.assertNotNull(groupRoles);
    // The group holds exactly the one binding just added.
    Assert.assertEquals(1, groupRoles.size());
    Assert.assertTrue(groupRoles.contains("ClusterAdmin"));

    // Now verify it has cascaded down to the individual:
    List<String> userRoles = lookupRolesForPrincipal(testUserPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    // The user lookup returns the group's role because setUp put the user in GROUP_2.
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("ClusterAdmin"));

    // Remove the role:
    MdsScope mdsScope1 = new MdsScope(Scope.kafkaClusterScope(CLUSTER));
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", mdsScope1).execute().code();
    Assert.assertEquals(204, responseCode1);

    // Now verify both entries are eliminated:
    verifyPrincipalHasNoRoles(testGroupPrincipal, CLUSTER);
    // The user loses the role as soon as the group binding is removed, so the user's role came
    // only through the group.
    verifyPrincipalHasNoRoles(testUserPrincipal, CLUSTER);
  }

  @Test
  public void verifyGroupLevelClusterVisibility() throws Throwable {
    // Create cluster scope role for a group, verify group has it, and verify visibility for a member User of that group.
    String testGroupPrincipal = "Group:" + GROUP_1;
    // The user placed in GROUP_1 by setUp.
    String testUserPrincipal = "User:Alice";
    // One scope object serves both the grant and the removal.
    final MdsScope kafkaScope = new MdsScope(Scope.kafkaClusterScope(CLUSTER));
    verifyPrincipalHasNoRoles(testUserPrincipal, CLUSTER);
    verifyPrincipalHasNoRoles(testGroupPrincipal, CLUSTER);

    // The role is granted to the group only; the user receives visibility through membership.
    int responseCode = rbacRestApi.addClusterRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", kafkaScope)
        .execute().code();
    Assert.assertEquals(204, responseCode);

    // Now verify it has cascaded down to the member:
    List<VisibilityResponse> visibilityResponses =
        rbacRestApi.getVisibilityForPrincipal(testUserPrincipal, Arrays.asList(
            new VisibilityRequest(CLUSTER, Collections.emptyList(), Collections.emptyList(), Collections.emptyList()),
            new VisibilityRequest("OtherCluster", Collections.emptyList(), Collections.emptyList(), Collections.emptyList())
            )
        ).execute().body();
    // Responses are read by index, so the first is expected to answer the CLUSTER request and the
    // second the OtherCluster request, in request order.
    VisibilityResponse visibilityResponse = visibilityResponses.get(0);
    Assert.assertEquals("Cluster Id should match", CLUSTER, visibilityResponse.kafkaCluster.id);
    // Visible because the group's ClusterAdmin binding covers CLUSTER.
    Assert.assertTrue(visibilityResponse.kafkaCluster.visible);
    VisibilityResponse visibilityResponse2 = visibilityResponses.get(1);
    Assert.assertEquals("Cluster Id should match", "OtherCluster", visibilityResponse2.kafkaCluster.id);
    // Not visible because no binding names OtherCluster; membership grants nothing outside the
    // granted scope.
    Assert.assertFalse(visibilityResponse2.kafkaCluster.visible);

    // Remove the role:
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", kafkaScope).execute().code();
    Assert.assertEquals(204, responseCode1);

    // Now verify both entries are eliminated:
    verifyPrincipalHasNoRoles(testGroupPrincipal, CLUSTER);
    verifyPrincipalHasNoRoles(testUserPrincipal, CLUSTER);
  }

  /**
   * Each row is the visible sub-cluster id, a scope of CLUSTER plus that sub-cluster, and a
   * resource type and name for that sub-cluster kind. For example, the "s1" row pairs a schema
   * registry scope with a Subject resource. parallel = true runs the rows concurrently, which
   * works because each run makes its own user.
   */
  @DataProvider(parallel = true)
  public static Object[][] clusterVisibilityData() {
    return new Object[][]{
        {"c1", ScopeBuilder.withKafka(CLUSTER).withConnect("c1").build(), "Connector", "Sushi" },
        {"s1", ScopeBuilder.withKafka(CLUSTER).withSR("s1").build(), "Subject", "Sushi" },
        {"k1", ScopeBuilder.withKafka(CLUSTER).withKSQL("k1").build(), "KsqlCluster", "ksql-cluster" }
    };
  }

  /**
   * Verify that a user with a role granted to a resource pattern on a kafka cluster and rbac-sub-cluster visibility will have
   * only the sub-cluster visible that matches the role grant.
   */
  @Test(dataProvider = "clusterVisibilityData")
  public void verifySubCluster_ResourceRoles(String validId, MdsScope mdsScope, String resourceType, String resourceName) throws Throwable {
    // A fresh principal per row, because the rows run concurrently.
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    String role = "DeveloperWrite";
    // One literal pattern of the row's resource type and name, bound within the sub-cluster scope.
    List<ResourcePattern> resources = Collections.singletonList(new ResourcePattern(resourceType, resourceName, PatternType.LITERAL));

    // Verify no roles:
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
    // Checks both the plain Kafka scope and the row's sub-cluster scope, since the grant goes to
    // the latter.
    verifyPrincipalHasNoRoles(testPrincipal, mdsScope);

    // Now add a role:
    int responseCode = rbacRestApi.addRoleResourcesForPrincipal(testPrincipal, "DeveloperWrite", new ResourcesRequest(mdsScope,
        resources)).execute().code();
    // The resource grant is accepted because DeveloperWrite takes resources, unlike ClusterAdmin.
    Assert.assertEquals(204, responseCode);

    // Now verify that the role gives the visibility of the single rbac-sub-cluster and Kafka is not visible.
    List<VisibilityResponse> visibilityResponses =
         rbacRestApi.getVisibilityForPrincipal(testPrincipal, Collections.singletonList(
              new VisibilityRequest(CLUSTER, Collections.singletonList("c1"), Collections.singletonList("s1"), Collections.singletonList("k1")))
         ).execute().body();
    VisibilityResponse visibilityResponse = visibilityResponses.get(0);
    // Kafka itself stays hidden, because the binding lives only in the sub-cluster scope.
    Assert.assertFalse(visibilityResponse.kafkaCluster.visible);
    // Verify the valid sub-clusterId is visible and other sub-clusters are not:
    List<VisibilityResponse.ClusterVisibility> cvs = Stream.concat(
        Stream.concat(
                visibilityResponse.connectClusters.stream(),
                visibilityResponse.schemaRegistryClusters.stream()
        ),
        visibilityResponse.ksqlClusters.stream()
    ).collect(Collectors.toList());

    // Every returned sub-cluster entry is checked against validId. For the "k1" row, k1 must be
    // visible while c1 and s1 must be hidden. StringUtils.equals also handles a null id without
    // throwing.
    for (VisibilityResponse.ClusterVisibility cv: cvs) {
      if (StringUtils.equals(validId, cv.id)) {
        Assert.assertTrue("The valid sub-clusterId should be visible", cv.visible);
      } else {
        Assert.assertFalse("Other sub-clusters should not be visible", cv.visible);
      }
    }

    // Remove the role:
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(testPrincipal, "DeveloperWrite", mdsScope).execute().code();
    Assert.assertEquals(204, responseCode1);
    // Now verify it is empty again:
    verifyPrincipalHasNoRoles(testPrincipal, mdsScope);
    verifyPrincipalHasNoRoles(testPrincipal, mdsScope);
  }

  /**
   * Verify that a user with a cluster scoped role on a kafka cluster and rbac-sub-cluster visibility will have
   * only the sub-cluster visible that matches the role scope.
   */
  @Test(dataProvider = "clusterVisibilityData")
  public void verifySubCluster_ClusterRoles(String validId, MdsScope mdsScope, String resourceType, String resourceName) throws Throwable {
    // A fresh principal per row, as in verifySubCluster_ResourceRoles.
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    String clusterRole = "ClusterAdmin";

    // Verify no roles:
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
    verifyPrincipalHasNoRoles(testPrincipal, mdsScope);

    // Now add a cluster scoped role to the target scope (c1, s1, or k1):
    int responseCode = rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "ClusterAdmin", mdsScope).execute().code();
    Assert.assertEquals(204, responseCode);

    // Now verify that the role gives the visibility of the single rbac-sub-cluster and Kafka is not visible.
    List<VisibilityResponse> visibilityResponses =
         rbacRestApi.getVisibilityForPrincipal(testPrincipal, Collections.singletonList(
              new VisibilityRequest(CLUSTER, Collections.singletonList("c1"), Collections.singletonList("s1"), Collections.singletonList("k1")))
         ).execute().body();
    VisibilityResponse visibilityResponse = visibilityResponses.get(0);
    // Kafka stays hidden even with a cluster-level role, because that role's scope is the
    // sub-cluster, not CLUSTER.
    Assert.assertFalse(visibilityResponse.kafkaCluster.visible);
    // Verify the valid sub-clusterId is visible and other sub-clusters are not:
    List<VisibilityResponse.ClusterVisibility> cvs = Stream.concat(
        Stream.concat(
            visibilityResponse.connectClusters.stream(),
            visibilityResponse.schemaRegistryClusters.stream()
        ),
        visibilityResponse.ksqlClusters.stream()
    ).collect(Collectors.toList());

    // Only the sub-cluster named by validId may be visible; every other returned entry must be
    // hidden.
    for (VisibilityResponse.ClusterVisibility cv: cvs) {
      if (StringUtils.equals(validId, cv.id)) {
        Assert.assertTrue("The valid sub-clusterId should be visible", cv.visible);
      } else {
        Assert.assertFalse("Other sub-clusters should not be visible", cv.visible);
      }
    }

    // Remove the role:
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(testPrincipal, "ClusterAdmin", mdsScope).execute().code();
    Assert.assertEquals(204, responseCode1);
    // Now verify it is empty again:
    verifyPrincipalHasNoRoles(testPrincipal, mdsScope);
    verifyPrincipalHasNoRoles(testPrincipal, mdsScope);
  }

  @Test
  public void addRemoveRoleResourcesForUserTest() throws Throwable {
    // A fresh principal, so the initial DENIED result cannot come from another test's grants.
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    ResourceType topicRT = new ResourceType("Topic");
    String testRole = "DeveloperRead";
    // A single Read action on TopicA at CLUSTER scope. Checked before the grant, after it, and
    // after TopicA alone is removed.
    AuthorizeRequest topicA_AuthRequest = new AuthorizeRequest(testPrincipal,
        Collections.singletonList(
            new Action(Scope.kafkaClusterScope(CLUSTER),
                topicRT,
                "TopicA",
                new Operation("Read"))));

    ResourcePattern resourcePatternA = new ResourcePattern(topicRT, "TopicA", PatternType.LITERAL);
    ResourcePattern resourcePatternB = new ResourcePattern(topicRT, "TopicB", PatternType.LITERAL);
    ResourcePattern resourcePatternC = new ResourcePattern(topicRT, "TopicC", PatternType.LITERAL);

    // The patterns are passed out of order (B, A, C) so that the lookup below proves the server
    // sorts them.
    List<ResourcePattern> resources = Arrays.asList(resourcePatternB, resourcePatternA, resourcePatternC);

    // Verify it has no roles:
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
    // Do an authorization request to verify it is denied
    verifySingletonAuthorizeCall(topicA_AuthRequest, AuthorizeResult.DENIED);

    // Now add a role:
    int responseCode = rbacRestApi.addRoleResourcesForPrincipal(testPrincipal, "DeveloperRead", new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope(CLUSTER)),
        resources)).execute().code();
    // The grant binds all three topic patterns to DeveloperRead at CLUSTER scope.
    Assert.assertEquals(204, responseCode);
    // Now verify it:
    List<String> userRoles = lookupRolesForPrincipal(testPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    // A resource-scoped grant still shows up in the plain role-name lookup for the scope.
    Assert.assertTrue(userRoles.contains("DeveloperRead"));

    // Do an authorization request to verify it is allowed
    verifySingletonAuthorizeCall(topicA_AuthRequest, AuthorizeResult.ALLOWED);

    // Do a lookup of resource patterns to make sure they come back in lexicographical order:
    List<ResourcePattern> lookedUpResources = rbacRestApi.getRoleResourcesForPrincipal(testPrincipal, testRole, new MdsScope(
        Scope.kafkaClusterScope(CLUSTER))).execute().body();
    // Read back as A, B, C even though they were sent as B, A, C.
    Assert.assertNotNull(lookedUpResources);
    Assert.assertEquals(3, lookedUpResources.size());
    Assert.assertEquals("TopicA", lookedUpResources.get(0).name());
    Assert.assertEquals("TopicB", lookedUpResources.get(1).name());
    Assert.assertEquals("TopicC", lookedUpResources.get(2).name());

    // Now remove one of the resources:
    int responseCode1 = rbacRestApi.removeRoleResourcesForPrinpipal(testPrincipal, testRole, new ResourcesRequest(new MdsScope(
        Scope.kafkaClusterScope(CLUSTER)), Collections.singletonList(resourcePatternA))).execute().code();
    // 204 means the single pattern was removed.
    Assert.assertEquals(204, responseCode1);

    // Verify that it is removed from the enforcer as well
    verifySingletonAuthorizeCall(topicA_AuthRequest, AuthorizeResult.DENIED);

    // Now remove the role:
    int responseCode2 = rbacRestApi.removeRoleForPrincipal(testPrincipal, testRole, new MdsScope(Scope.kafkaClusterScope(CLUSTER))).execute().code();
    Assert.assertEquals(204, responseCode2);

    // Verify empty resources:
    List<ResourcePattern> lookedUpResources1 = rbacRestApi.getRoleResourcesForPrincipal(testPrincipal, testRole,
        new MdsScope(Scope.kafkaClusterScope(CLUSTER))).execute().body();
    // After removal the lookup returns an empty list, not null.
    Assert.assertNotNull(lookedUpResources1);
    Assert.assertEquals(0, lookedUpResources1.size());

    // Now verify it is empty again:
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
  }

  @Test
  public void clusterScopeRoleTest() throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    // Used for a Create action on a topic, which the test expects only a cluster-level role to
    // allow.
    ResourceType topicType = new ResourceType("Topic");
    String testTopicName = "clusterRoleCreatedTopic";
    String clusterAdminRole = "ClusterAdmin";
    // The action names a topic to create at CLUSTER scope. It must be denied, then allowed while
    // ClusterAdmin is bound, then denied again.
    AuthorizeRequest topicCreateAuthorizeRequest = new AuthorizeRequest(testPrincipal,
        Collections.singletonList(new Action(Scope.kafkaClusterScope(CLUSTER),
            topicType,
            testTopicName,
            new Operation("Create"))));

    // Verify it has no roles:
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
    // Do an authorization request to verify it is denied
    verifySingletonAuthorizeCall(topicCreateAuthorizeRequest, AuthorizeResult.DENIED);

    // Now add a role:
    int responseCode = rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "ClusterAdmin", new MdsScope(Scope.kafkaClusterScope(CLUSTER))).execute().code();
    // A cluster-scoped grant with no resource patterns.
    Assert.assertEquals(204, responseCode);
    // Now verify it:
    List<String> userRoles = lookupRolesForPrincipal(testPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("ClusterAdmin"));

    // Do an authorization request to verify it is allowed
    verifySingletonAuthorizeCall(topicCreateAuthorizeRequest, AuthorizeResult.ALLOWED);

    // Now remove the role:
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(testPrincipal, "ClusterAdmin", new MdsScope(Scope.kafkaClusterScope(CLUSTER))).execute().code();
    // After removal, the authorize check below shows the permission is withdrawn along with the
    // binding.
    Assert.assertEquals(204, responseCode1);

    // Now verify it is empty again:
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
    // Do an authorization request to verify it is denied once again
    verifySingletonAuthorizeCall(topicCreateAuthorizeRequest, AuthorizeResult.DENIED);
  }

  @Test
  public void connectClusterRoleTest() throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    ResourceType connectorResourceType = new ResourceType("Connector");
    String connectorName = "MySQL Connector";
    String clusterAdminRole = "ClusterAdmin";

    // A scope of Kafka cluster KafkaA plus connect cluster ConnA, distinct from CLUSTER.
    final MdsScope connectorScope = ScopeBuilder.withKafka("KafkaA").withConnect("ConnA").build();
    // Create on a named connector, evaluated within the connect scope.
    AuthorizeRequest connectCreateAuthorizeRequest = new AuthorizeRequest(testPrincipal,
        Collections.singletonList(new Action(connectorScope.scope(),
            connectorResourceType,
            connectorName,
            new Operation("Create"))));
    // Verify it has no roles:
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);

    // Do an authorization request to verify it is denied
    verifySingletonAuthorizeCall(connectCreateAuthorizeRequest, AuthorizeResult.DENIED);

    // Now add a role:
    int responseCode = rbacRestApi.addClusterRoleForPrincipal(testPrincipal, clusterAdminRole, connectorScope).execute().code();
    // ClusterAdmin is granted within the connect scope only.
    Assert.assertEquals(204, responseCode);
    // Now verify it:
    List<String> userRoles = lookupRolesForPrincipal(testPrincipal, connectorScope);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains(clusterAdminRole));

    // Do an authorization request to verify it is allowed
    verifySingletonAuthorizeCall(connectCreateAuthorizeRequest, AuthorizeResult.ALLOWED);
    // Check other authorization is negative:
    final Scope kafkaScope = Scope.kafkaClusterScope("KafkaA");
    // A topic Create on KafkaA's own Kafka scope.
    AuthorizeRequest topicCreateAuthorizeRequest = new AuthorizeRequest(testPrincipal, Collections.singletonList(
        new Action(kafkaScope, new ResourceType("Topic"), "TestTopic", new Operation("Create"))));
    // Denied, so the role bound to ConnA does not carry over to the parent Kafka cluster.
    verifySingletonAuthorizeCall(topicCreateAuthorizeRequest, AuthorizeResult.DENIED);

    // Now remove the role:
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(testPrincipal, clusterAdminRole, connectorScope).execute().code();
    // Removal names the same connect scope as the grant.
    Assert.assertEquals(204, responseCode1);

    // Now verify it is empty again:
    verifyPrincipalHasNoRoles(testPrincipal, connectorScope);

    // Do an authorization request to verify it is denied once again
    verifySingletonAuthorizeCall(connectCreateAuthorizeRequest, AuthorizeResult.DENIED);
  }

  @Test
  public void clusterScopeRoleDoesNotTakeResources() throws Throwable {
    // A fresh principal; nothing is granted here unless the server wrongly accepts the request.
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    ResourceType topicType = new ResourceType("Topic");
    String testTopicName = "clusterRoleCreatedTopic";
    String clusterAdminRole = "ClusterAdmin";
    // A topic pattern that a cluster-scoped role is not allowed to take.
    List<ResourcePattern> resources = Collections.singletonList(new ResourcePattern(topicType, "clusterRoleCreatedTopic", PatternType.LITERAL));

    // Verify it has no roles:
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);

    // Now, we are trying to add a role that should not allow us to add any resources:
    Call<Void> call = rbacRestApi.addRoleResourcesForPrincipal(testPrincipal, "ClusterAdmin",
        new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope(CLUSTER)), resources));
    // A non-2xx response is a normal result for Retrofit, not an exception, so the status is
    // branched on here.
    retrofit2.Response<Void> response = call.execute();
    if (response.isSuccessful()) {
      // Any 2xx means the server accepted resources for a cluster-scoped role, and the test fails.
      Assert.fail("Should not have gotten a happy response.");
    } else {
      // The rejection must be a 400.
      Assert.assertEquals(400, response.code());
      // errorBody can be read as a string only once; the JSON is then parsed with MdsJsonUtil.
      String errorStr = response.errorBody().string();
      ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(errorStr, new TypeReference<ErrorResponse>() {});
      // The error message must contain this exact phrase.
      Assert.assertTrue(errorResponse.message.contains("Cannot grant resource role bindings to a cluster scoped role"));
    }
  }

  @Test
  public void aclManagementAPITest() throws Throwable {

    // Two fresh principals: the first gets a host-restricted literal ACL, the second a prefixed
    // ACL and a cluster ACL.
    KafkaPrincipal testPrincipal1 = new KafkaPrincipal("User", "TestUser-" + TestIndependenceUtil.getUniqueInteger());
    KafkaPrincipal testPrincipal2 = new KafkaPrincipal("User", "TestUser-" + TestIndependenceUtil.getUniqueInteger());
    Scope scope = Scope.kafkaClusterScope(CLUSTER);

    // This request carries a client host, which the ACL rule below matches.
    AuthorizeRequest topicReadAuthorizeRequest1 = new AuthorizeRequest(testPrincipal1.toString(),
        "192.168.9.1",
        Collections.singletonList(
            new Action(Scope.kafkaClusterScope(CLUSTER), new ResourceType("Topic"), "TopicA", new Operation("Read")))
    );

    // Initially authorization is denied:
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest1, AuthorizeResult.DENIED);

    // Now add an ACL for it:
    ResourcePattern topicAResource = new ResourcePattern(new ResourceType("Topic"), "TopicA", PatternType.LITERAL);
    AclRule readRule = new AclRule(testPrincipal1, PermissionType.ALLOW, "192.168.9.1", new Operation("Read"));
    // ResourcePattern.to converts to the Kafka pattern form, and the rule becomes a Kafka access
    // control entry.
    AclBinding aclBinding1 = new AclBinding(ResourcePattern.to(topicAResource), readRule.toAccessControlEntry());
    // Ties the Kafka binding to the CLUSTER scope; describe and delete use the same scope below.
    CreateAclRequest createAclRequest1 = new CreateAclRequest(scope, aclBinding1);
    int responseCode = rbacRestApi.createAcls(createAclRequest1).execute().code();
    Assert.assertEquals(204, responseCode);

    // Verify authorization is now allowed:
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest1, AuthorizeResult.ALLOWED);

    // Now add a prefix resource permission:
    ResourcePattern prefixResource = new ResourcePattern(new ResourceType("Topic"), "Topic", PatternType.PREFIXED);
    AclRule prefixReadRule =
        new AclRule(testPrincipal2, PermissionType.ALLOW, "*", new Operation("Read"));
    AclBinding aclBinding2 = new AclBinding(ResourcePattern.to(prefixResource), prefixReadRule.toAccessControlEntry());
    CreateAclRequest createAclRequest2 = new CreateAclRequest(scope, aclBinding2);
    responseCode = rbacRestApi.createAcls(createAclRequest2).execute().code();
    Assert.assertEquals(204, responseCode);

    AuthorizeRequest topicReadAuthorizeRequest2 = new AuthorizeRequest(testPrincipal2.toString(), "192.168.9.1",
        Collections.singletonList(new Action(Scope.kafkaClusterScope(CLUSTER), new ResourceType("Topic"),
            "TopicA", new Operation("Read")))
    );

    // Authorization should now be granted with the new user for a different resource:
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest2, AuthorizeResult.ALLOWED);

    // Now add a cluster resource permission:
    ResourcePattern clusterResource = new ResourcePattern(new ResourceType("Cluster"), "kafka-cluster", PatternType.LITERAL);
    // Grants principal 2 every operation on the Kafka cluster resource.
    AclRule clusterRule =
        new AclRule(testPrincipal2, PermissionType.ALLOW, "*", new Operation("All"));
    AclBinding aclBinding3 = new AclBinding(ResourcePattern.to(clusterResource), clusterRule.toAccessControlEntry());
    CreateAclRequest createAclRequest3 = new CreateAclRequest(scope, aclBinding3);
    responseCode = rbacRestApi.createAcls(createAclRequest3).execute().code();
    Assert.assertEquals(204, responseCode);

    // Compared as sets, so the order describe returns does not matter. Only this test creates ACLs
    // in the class, so the scope holds exactly these three.
    Set<AclBinding> expectedBindings = new HashSet<>();
    expectedBindings.add(aclBinding1);
    expectedBindings.add(aclBinding2);
    expectedBindings.add(aclBinding3);
    Assert.assertEquals(expectedBindings, new HashSet<>(allBindings(scope)));

    // Now delete the Topic Read permission:
    AclFilter deleteAclRequest1 = new AclFilter(scope, aclBinding1.toFilter());
    List<AclBinding> deletedBindings1 = rbacRestApi.deleteAcls(deleteAclRequest1).execute().body();
    // Delete returns the bindings it removed; only binding 1 must appear.
    Assert.assertEquals(Collections.singleton(aclBinding1), new HashSet<>(deletedBindings1));

    // Remaining ACLs:
    Set<AclBinding> expectedBindings2 = new HashSet<>();
    expectedBindings2.add(aclBinding2);
    expectedBindings2.add(aclBinding3);
    Assert.assertEquals(expectedBindings2, new HashSet<>(allBindings(scope)));

    // Now delete all ACLs:
    AclFilter deleteAclRequest2 = new AclFilter(scope, AclBindingFilter.ANY);
    List<AclBinding> deletedBindings2 = rbacRestApi.deleteAcls(deleteAclRequest2).execute().body();
    // The two bindings that remained are the ones deleted.
    Assert.assertEquals(expectedBindings2, new HashSet<>(deletedBindings2));

    // Now verify there are no acls
    Assert.assertTrue(allBindings(scope).isEmpty());
  }

  // helpers

  private List<AclBinding> allBindings(Scope scope) throws IOException {
    // Lists every ACL in the given scope by describing with the match-all filter; returns the
    // response body unchanged.
    AclFilter describeAclRequest = new AclFilter(scope, AclBindingFilter.ANY);
    return rbacRestApi.describeAcls(describeAclRequest).execute().body();
  }

  /**
   * Wraps a Kafka cluster id into its cluster scope and delegates to the MdsScope overload.
   */
  private List<String> lookupRolesForPrincipal(String principalStr, String kafkaClusterId) throws IOException {
    return lookupRolesForPrincipal(principalStr, new MdsScope(Scope.kafkaClusterScope(kafkaClusterId)));
  }

  private List<String> lookupRolesForPrincipal(String principalStr, MdsScope scope) throws IOException {
    // Returns the body as is; Retrofit leaves it null on a non-2xx response, which the callers'
    // assertNotNull catches.
    retrofit2.Response<List<String>> response = rbacRestApi.getRoleNamesForPrincipal(principalStr, scope).execute();
    return response.body();
  }

  /**
   * Cluster-id convenience form of the scope overload below.
   */
  private void verifyPrincipalHasNoRoles(String principalStr, String kafkaClusterId) throws IOException {
    verifyPrincipalHasNoRoles(principalStr, new MdsScope(Scope.kafkaClusterScope(kafkaClusterId)));
  }

  /**
   * Fails unless the lookup succeeds and returns an empty list; a null body from an error response
   * fails the first assertion.
   */
  private void verifyPrincipalHasNoRoles(String principalStr, MdsScope scope) throws IOException {
    List<String> userRoles = lookupRolesForPrincipal(principalStr, scope);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(0, userRoles.size());
  }

  /**
   * Sends one authorize request and requires a 200 with exactly one result equal to
   * expectedResult. Every request built in this class holds one action, so exactly one result is
   * expected.
   */
  private void verifySingletonAuthorizeCall(AuthorizeRequest authorizeRequest, AuthorizeResult expectedResult) throws IOException {
    retrofit2.Response<List<AuthorizeResult>> response = rbacRestApi.authorize(authorizeRequest).execute();
    Assert.assertEquals(200, response.code());

    List<AuthorizeResult> results = response.body();
    // One result per action; more or fewer means the request or the server broke the one-action
    // assumption.
    Assert.assertEquals(1, results.size());
    Assert.assertEquals(expectedResult, results.get(0));
  }
}
