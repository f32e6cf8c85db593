/*
 * Smoke-tests the REST API of the metadata server that RbacClusters runs, with an in-process LDAP
 * server supplying users and groups. setUp starts LDAP first, because the cluster config needs its
 * port. It then starts the clusters and waits until the role-names endpoint answers. All tests
 * share the static REST client and port and talk to the same running server. Most tests follow one
 * cycle: assert the principal starts with no roles, grant a role, check role lookup, visibility or
 * authorize results, revoke the role, and assert the principal has no roles again.
 */
package integration.rbacapi.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.metadataapi.entities.ClusterId;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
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
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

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

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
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

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

@Test(groups = "classParallelTests")
public class RbacClustersSmokeTest {
  static {
    // Resetting java.util.logging drops its default console handler before the SLF4J bridge is
    // installed, so JUL records from libraries go only through SLF4J and are not printed twice;
    // the static block runs once when the class loads, before setUp.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }

  /**
   * Kafka cluster id used to build the scope of almost every request here; connectClusterRoleTest
   * is the exception and builds its scopes from "KafkaA" instead.
   */
  private static final String CLUSTER = "testCluster";
  /**
   * Created as an LDAP user, passed to justLDAP as the broker user, and listed as User:kafka in
   * super.users below, so all three must agree.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * Alice is put in this group and Bob in GROUP_2; only GROUP_2 is used by the tests, through Bob.
   */
  private static final String GROUP_1 = "testGroup1";
  private static final String GROUP_2 = "testGroup2";

  /**
   * Set once in setUp and only read afterwards, so the tests, which may run in parallel, share
   * these without writing to them.
   */
  private static RbacClusters rbacClusters;
  private static LdapServer ldapServer;
  /**
   * Port the metadata server actually bound, read back from the running clusters; used for every
   * raw HTTP URL and released in tearDown.
   */
  private static int actualMdsPort;
  private static RbacRestApi rbacRestApi;

  /**
   * The order matters: the LDAP port must be known before the config is built, and the users and
   * groups exist before the clusters start.
   */
  @BeforeClass
  public static void setUp() throws Throwable {

    // The returned string only feeds the listener setting below; code that needs the real port
    // uses actualMdsPort, looked up after startup.
    String mdsPortConfig = MdsTestUtil.acquirePort(8090);
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();

    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    ldapCrud.createUsers("Alice", "Bob", BROKER_USER);
    ldapCrud.addUserToGroup("Alice", GROUP_1);
    ldapCrud.addUserToGroup("Bob", GROUP_2);

    RbacClusters.Config rbacConfig = KafkaConfigTool.justLDAP(actualLdapPort, BROKER_USER);
    // ANONYMOUS is a super user together with authentication method NONE, so the tests' client,
    // which sends no credentials, can make admin calls. openapi.enable is what makes the swagger
    // page load, and the schema registry URL is echoed back by getBrokerMetadataTest, which only
    // compares the string and does not need a server at that address.
    rbacConfig.overrideMetadataBrokerConfig("super.users","User:ANONYMOUS;User:kafka")
        .overrideMetadataBrokerConfig("confluent.metadata.server.authentication.method","NONE")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners",
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + mdsPortConfig)
        .overrideMetadataBrokerConfig("confluent.metadata.server.openapi.enable","true")
        .overrideMetadataBrokerConfig("confluent.schema.registry.url",
            "http://localhost:8070");

    // Must come before the port lookup, which reads the running clusters.
    rbacClusters = new RbacClusters(rbacConfig);
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    rbacRestApi = RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort);
    // Polls the role-names endpoint until it succeeds; ConnectException is ignored because the
    // listener may not be open yet, while other exceptions fail setup at once, and after 30
    // seconds the wait fails with a timeout.
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> rbacRestApi.getRoleNames().execute().isSuccessful());
  }

  /**
   * Stops LDAP, shuts down the clusters and returns the bound port to MdsTestUtil so later runs
   * can acquire it.
   */
  @AfterClass
  public static void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Uses the Apache fluent HTTP client instead of Retrofit, because the swagger page is plain HTML
   * and is not part of the RbacRestApi interface.
   */
  @Test
  public void verifySwaggerIsAvailableTest() throws Throwable {
    // DEFAULT_HTTP_ADVERTISED_HOST must already carry the scheme, since the string is used
    // directly as a URL here and with new URL later.
    Request req = Request.Get(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort
        + "/security/openapi/swagger-ui/index.html");
    Response res = req.execute();
    HttpResponse httpResponse = res.returnResponse();
    // Boxing to Integer and calling longValue picks Assert.assertEquals(long, long), so 200 and
    // the status compare as numbers.
    Integer httpStatus = httpResponse.getStatusLine().getStatusCode();
    Assert.assertEquals(200, httpStatus.longValue());
  }

  @Test
  public void getBrokerMetadataTest() throws Throwable {
    // Cross-checks two routes to the same data: the Retrofit call gives the raw id, and the JSON
    // endpoint below must report the same id and a Kafka cluster scope built from it.
    String metadataClusterId = rbacRestApi.getMetadataClusterId().execute().body();
    Assert.assertNotNull(metadataClusterId);
    // A length over 10 only guards against an empty or placeholder id; the exact format is not
    // checked.
    Assert.assertTrue(metadataClusterId.length() > 10);

    ObjectMapper objectMapper = new ObjectMapper();
    String clusterIdPath = MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort
       + "/v1/metadata/id";
    // Jackson opens the URL and maps the JSON body straight onto ClusterId, so a non-2xx response
    // or a body shape mismatch fails the test with an exception.
    ClusterId clusterId = objectMapper.readValue(new URL(clusterIdPath), ClusterId.class);
    Assert.assertEquals(metadataClusterId, clusterId.id());
    Assert.assertEquals(Scope.kafkaClusterScope(metadataClusterId), clusterId.scope());

    String schemaRegistryPath = MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort
        + "/v1/metadata/schemaRegistryUrls";
    // The endpoint must return exactly the one URL set through confluent.schema.registry.url in
    // setUp.
    String [] schemaRegistryUrls = objectMapper.readValue(new URL(schemaRegistryPath), String[].class);
    Assert.assertEquals(1, schemaRegistryUrls.length);
    Assert.assertEquals("http://localhost:8070", schemaRegistryUrls[0]);
  }

  @Test
  public void roleNamesSmokeTest() throws Throwable {
    Call<List<String>> call = rbacRestApi.getRoleNames();

    retrofit2.Response<List<String>> response = call.execute();
    Assert.assertEquals(200, response.code());

    List<String> roleNames = response.body();
    Assert.assertNotNull(roleNames);

    // Only checks that more than three predefined roles exist, so at least four; names beyond
    // those used by other tests are not asserted.
    Assert.assertTrue(roleNames.size() > 3);
  }

  @Test
  public void getRoleSmokeTest() throws Throwable {
    // DeveloperRead must be one of the server's predefined roles, and the returned Role must carry
    // the same name.
    Call<Role> call = rbacRestApi.getRole("DeveloperRead");

    retrofit2.Response<Role> response = call.execute();
    Assert.assertEquals(200, response.code());

    Role actualRole = response.body();
    Assert.assertNotNull(actualRole);
    Assert.assertEquals("DeveloperRead", actualRole.name());
  }

  @Test
  public void rolesSmokeTest() throws Throwable {
    // Only the status is checked; the body is not parsed.
    retrofit2.Response<?> response = rbacRestApi.getRoles().execute();
    Assert.assertNotNull(response);
    Assert.assertEquals(200, response.code());
  }

  @Test
  public void addRemoveRoleForUserTest() throws Throwable {
    // The unique suffix keeps parallel tests and reruns against the same server from sharing a
    // principal. The user is never created in LDAP, so the binding is made on the principal string
    // alone.
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;

    //verify base state of the user.
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);

    // add the role
    int responseCode =
        rbacRestApi.addClusterRoleForPrincipal(testPrincipal,
            "Operator", Scope.kafkaClusterScope(CLUSTER)).execute().code();
    // The server answers 204 No Content for successful role grants and removals; every add and
    // remove in this class expects that code.
    Assert.assertEquals(204, responseCode);

    // verify our state
    List<String> userRoles = lookupRolesForPrincipal(testPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    // Exactly one role means the grant did not duplicate and no other binding exists for this
    // fresh principal at this scope.
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("Operator"));

    // remove the role
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(testPrincipal, "Operator", Scope.kafkaClusterScope(CLUSTER)).execute().code();
    Assert.assertEquals(204, responseCode1);

    // verify our state
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
  }

  @Test
  public void addRemoveRoleForUserWithCrappyNameTest() throws Throwable {
    // The Java literal holds one backslash, plus an underscore, dots, a plus sign and a slash.
    // These characters need escaping in request paths and queries, so the cycle checks that the
    // principal round-trips unchanged through grant, lookup and removal.
    String testUser = "TestUser_\\_..+/" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;

    // Verify base state of the user.
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);

    // add the role
    int responseCode =
        rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "Operator", Scope.kafkaClusterScope(CLUSTER)).execute().code();
    Assert.assertEquals(204, responseCode);

    // verify our state
    List<String> userRoles = lookupRolesForPrincipal(testPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("Operator"));

    // remove the role
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(testPrincipal, "Operator", Scope.kafkaClusterScope(CLUSTER)).execute().code();
    Assert.assertEquals(204, responseCode1);

    // verify our state
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
  }

  @Test
  public void verifyGroupRolesCascaseToUser() throws Throwable {
    // The role is granted to the group only; Bob gets it through his LDAP membership, added to
    // GROUP_2 in setUp.
    String testGroupPrincipal = "Group:" + GROUP_2;
    String testUserPrincipal = "User:" + "Bob"; // bob is in group 2

    // Verify base state of the user.
    verifyPrincipalHasNoRoles(testUserPrincipal, CLUSTER);
    // Both the user and the group must start clean, or the one-role counts below would be off.
    verifyPrincipalHasNoRoles(testGroupPrincipal, CLUSTER);

    // add the role
    int responseCode =
        rbacRestApi.addClusterRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", Scope.kafkaClusterScope(CLUSTER)).execute().code();
    Assert.assertEquals(204, responseCode);

    // make sure this principal has the role
    List<String> groupRoles = lookupRolesForPrincipal(testGroupPrincipal, CLUSTER);
    Assert.assertNotNull(groupRoles);
    Assert.assertEquals(1, groupRoles.size());
    Assert.assertTrue(groupRoles.contains("ClusterAdmin"));

    // make sure the SUBJECT has the role
    List<String> userRoles = lookupRolesForPrincipal(testUserPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("ClusterAdmin"));

    // remove the role from the group
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", Scope.kafkaClusterScope(CLUSTER)).execute().code();
    Assert.assertEquals(204, responseCode1);

    // make sure the SUBJECT and the GROUP have no roles
    verifyPrincipalHasNoRoles(testGroupPrincipal, CLUSTER);
    // Removing the group's binding must also clear the user's view, because the user never had a
    // binding of his own.
    verifyPrincipalHasNoRoles(testUserPrincipal, CLUSTER);
  }

  @Test
  public void verifyGroupLevelClusterVisibility() throws Throwable {
    // Uses the same group and user as verifyGroupRolesCascaseToUser, and each test grants and
    // revokes the same role on that group.
    String testGroupPrincipal = "Group:" + GROUP_2;
    String testUserPrincipal = "User:" + "Bob"; // bob is in group 2
    Scope kafkaScope = Scope.kafkaClusterScope(CLUSTER);

    // Verify base state of the user.
    verifyPrincipalHasNoRoles(testUserPrincipal, CLUSTER);
    verifyPrincipalHasNoRoles(testGroupPrincipal, CLUSTER);

    // add the role
    int responseCode =
        rbacRestApi.addClusterRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", kafkaScope).execute().code();
    Assert.assertEquals(204, responseCode);

    // get role lookup for cluster visibility
    String otherClusterId = "OtherCluster";

    // Each VisibilityRequest names a Kafka cluster id followed by connect, schema registry and
    // KSQL sub-cluster id lists, empty here, so only Kafka-level visibility is returned.
    List<VisibilityResponse> visibilityResponses =
        rbacRestApi.getVisibilityForPrincipal(testUserPrincipal,
            Arrays.asList(
                new VisibilityRequest(CLUSTER,
                    Collections.emptyList(), Collections.emptyList(), Collections.emptyList()),
                new VisibilityRequest(otherClusterId,
                    Collections.emptyList(), Collections.emptyList(), Collections.emptyList())))
        .execute().body();

    // Responses are read by position, so the server must return them in the same order as the
    // requests: CLUSTER first, otherClusterId second.
    VisibilityResponse visibilityResponse = visibilityResponses.get(0);

    // Bob sees CLUSTER through the group's ClusterAdmin binding.
    Assert.assertEquals("Cluster Id should match", CLUSTER, visibilityResponse.kafkaCluster.id);
    Assert.assertTrue(visibilityResponse.kafkaCluster.visible);

    VisibilityResponse visibilityResponse1 = visibilityResponses.get(1);

    // The other id has no bindings for Bob or GROUP_2, so it comes back listed but not visible.
    Assert.assertEquals("Cluster Id should match", otherClusterId, visibilityResponse1.kafkaCluster.id);
    Assert.assertFalse(visibilityResponse1.kafkaCluster.visible);

    // remove the role from the group
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", kafkaScope).execute().code();
    // Revoking restores the shared group and user to the clean state that other tests expect.
    Assert.assertEquals(204, responseCode1);

    // make sure the SUBJECT and the GROUP have no roles
    verifyPrincipalHasNoRoles(testGroupPrincipal, CLUSTER);
    verifyPrincipalHasNoRoles(testUserPrincipal, CLUSTER);
  }

  /**
   * Each row gives the sub-cluster id that should become visible, a scope nesting that sub-cluster
   * under CLUSTER, and a resource type and name for the resource-role test. The ids c1, s1 and k1
   * must match those hard-coded in the visibility requests of both tests below, or the visible
   * check never matches. With parallel = true, the rows can run at the same time, which is safe
   * only because each run makes its own principal.
   */
  @DataProvider(parallel = true)
  public static Object[][] clusterVisiblityData() {
    return new Object[][]{
        {
            "c1",
            ScopeBuilder.withKafka(CLUSTER).withConnect("c1").build(),
            "Connector",
            "Sushi"
        },
        {
            "s1",
            ScopeBuilder.withKafka(CLUSTER).withSR("s1").build(),
            "Subject",
            "Sushi"
        },
        {
            "k1",
            ScopeBuilder.withKafka(CLUSTER).withKSQL("k1").build(),
            "KsqlCluster",
            "ksql-cluster"
        }
    };
  }

  /**
   * Grants DeveloperWrite on one literal resource inside a sub-cluster scope, then asks for
   * visibility of CLUSTER with c1, s1 and k1. For row "s1", the schema registry entry s1 must be
   * visible while c1, k1 and the Kafka cluster itself stay hidden.
   */
  @Test(dataProvider = "clusterVisiblityData")
  public void verifySubCluster_ResourceRoles(
      String validId,
      Scope scope,
      String resourceType,
      String resourceName) throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    String role = "DeveloperWrite";
    List<ResourcePattern> resources = Collections.singletonList(
        new ResourcePattern(resourceType, resourceName, PatternType.LITERAL));

    // verify we start out with no roles
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
    // Checks the sub-cluster scope too, because the grant below lands there and not at the Kafka
    // scope.
    verifyPrincipalHasNoRoles(testPrincipal, scope);

    // add the role
    int responseCode =
        rbacRestApi.addRoleResourcesForPrincipal(
            testPrincipal, "DeveloperWrite", new ResourcesRequest(scope, resources))
            .execute().code();

    Assert.assertEquals(204, responseCode);

    // get role lookup
    List<VisibilityResponse> visibilityResponses =
        rbacRestApi.getVisibilityForPrincipal(
            testPrincipal,
            Collections.singletonList(
                new VisibilityRequest(
                    CLUSTER,
                    Collections.singletonList("c1"),
                    Collections.singletonList("s1"),
                    Collections.singletonList("k1"))))
            .execute().body();

    VisibilityResponse visibilityResponse = visibilityResponses.get(0);

    // A binding inside a sub-cluster does not make the parent Kafka cluster visible.
    Assert.assertFalse(visibilityResponse.kafkaCluster.visible);

    // Joins the connect, schema registry and KSQL lists into one list so a single loop can check
    // every returned sub-cluster against validId.
    List<VisibilityResponse.ClusterVisibility> cvs =
        Stream.concat(
            visibilityResponse.connectClusters.stream(),
            visibilityResponse.schemaRegistryClusters.stream())
            .collect(Collectors.toList());

    cvs = Stream.concat(cvs.stream(), visibilityResponse.ksqlClusters.stream())
        .collect(Collectors.toList());

    // StringUtils.equals treats two nulls as equal and otherwise compares by value, so only the
    // entry whose id equals the row's validId must be visible and every other entry must be
    // hidden.
    for (VisibilityResponse.ClusterVisibility cv : cvs) {
      if (StringUtils.equals(validId, cv.id)) {
        Assert.assertTrue("The valid sub-clusterId should be visible", cv.visible);
      } else {
        Assert.assertFalse("Other sub-clusters should not be visible", cv.visible);
      }
    }

    // remove the role
    int responseCode1 =
        rbacRestApi.removeRoleForPrincipal(testPrincipal, "DeveloperWrite", scope).execute().code();
    Assert.assertEquals(204, responseCode1);

    // make sure there are no roles left
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
    verifyPrincipalHasNoRoles(testPrincipal, scope);
  }

  /**
   * Same visibility check as the resource-role test, but ClusterAdmin is granted on the whole
   * sub-cluster scope; the parent Kafka cluster must still be hidden and only the granted
   * sub-cluster shown.
   */
  @Test(dataProvider = "clusterVisiblityData")
  public void verifySubCluster_ClusterRoles(
      String validId,
      Scope scope,
      String resourceType,
      String resourceName) throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    String clusterRole = "ClusterAdmin";

    // verify we start out with no roles
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
    verifyPrincipalHasNoRoles(testPrincipal, scope);

    // add the role
    int responseCode =
        rbacRestApi.addClusterRoleForPrincipal(
            testPrincipal, "ClusterAdmin", scope)
            .execute().code();

    Assert.assertEquals(204, responseCode);

    // get role lookup
    List<VisibilityResponse> visibilityResponses =
        rbacRestApi.getVisibilityForPrincipal(
            testPrincipal,
            Collections.singletonList(
                new VisibilityRequest(
                    CLUSTER,
                    Collections.singletonList("c1"),
                    Collections.singletonList("s1"),
                    Collections.singletonList("k1"))))
            .execute().body();

    VisibilityResponse visibilityResponse = visibilityResponses.get(0);

    // A cluster role bound at a sub-cluster scope does not reach up to the Kafka cluster that
    // contains it.
    Assert.assertFalse(visibilityResponse.kafkaCluster.visible);

    List<VisibilityResponse.ClusterVisibility> cvs =
        Stream.concat(
            visibilityResponse.connectClusters.stream(),
            visibilityResponse.schemaRegistryClusters.stream())
            .collect(Collectors.toList());

    cvs = Stream.concat(cvs.stream(), visibilityResponse.ksqlClusters.stream())
        .collect(Collectors.toList());

    for (VisibilityResponse.ClusterVisibility cv : cvs) {
      if (StringUtils.equals(validId, cv.id)) {
        Assert.assertTrue("The valid sub-clusterId should be visible", cv.visible);
      } else {
        Assert.assertFalse("Other sub-clusters should not be visible", cv.visible);
      }
    }

    // remove the role
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(testPrincipal, "ClusterAdmin", scope).execute().code();
    Assert.assertEquals(204, responseCode1);

    // make sure there are no roles left
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
    verifyPrincipalHasNoRoles(testPrincipal, scope);
  }


  /**
   * Uses one action, Read on TopicA, as a probe. It is denied before the grant, allowed once
   * DeveloperRead covers TopicA, and denied again after only the TopicA pattern is removed, which
   * shows that resources can be removed one at a time from a binding.
   */
  @Test
  public void addRemoveRoleResourcesForUserTest() throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    ResourceType topicRT = new ResourceType("Topic");
    String testRole = "DeveloperRead";

    // base state setup
    AuthorizeRequest topicA_AuthRequest = new AuthorizeRequest(testPrincipal,
        Collections.singletonList(
            new Action(Scope.kafkaClusterScope(CLUSTER), topicRT, "TopicA", new Operation("Read"))
        )
    );

    // a set of literal topic rules, one of which will allow access to TopicA
    ResourcePattern resourcePatternA = new ResourcePattern(topicRT, "TopicA", PatternType.LITERAL);
    ResourcePattern resourcePatternB = new ResourcePattern(topicRT, "TopicB", PatternType.LITERAL);
    ResourcePattern resourcePatternC = new ResourcePattern(topicRT, "TopicC", PatternType.LITERAL);
    // Sent as B, A, C on purpose; the lookup below expects A, B, C, so the server must return the
    // list in a set order and not in request order.
    List<ResourcePattern> resources =
        Arrays.asList(resourcePatternB, resourcePatternA, resourcePatternC);
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
    // The baseline denial proves the later ALLOWED comes from this test's grant.
    verifySingletonAuthorizeCall(topicA_AuthRequest, AuthorizeResult.DENIED);

    // add a role to create our rules.
    int responseCode =
        rbacRestApi.addRoleResourcesForPrincipal(testPrincipal, "DeveloperRead", new ResourcesRequest(
            Scope.kafkaClusterScope(CLUSTER), resources)).execute().code();
    Assert.assertEquals(204, responseCode);

    // verify the role has been assigned
    List<String> userRoles = lookupRolesForPrincipal(testPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains(testRole));

    // attempt an auth and make sure we got an allow response
    verifySingletonAuthorizeCall(topicA_AuthRequest, AuthorizeResult.ALLOWED);

    // verify our resources are retrieved from the lookup
    List<ResourcePattern> lookedUpResources =
        rbacRestApi.getRoleResourcesForPrincipal(testPrincipal, testRole,
            Scope.kafkaClusterScope(CLUSTER)).execute().body();
    Assert.assertNotNull(lookedUpResources);
    // All three patterns come back under the one role binding; the assertions on order rely on the
    // server's ordering, not on the request.
    Assert.assertEquals(3, lookedUpResources.size());
    Assert.assertEquals("TopicA", lookedUpResources.get(0).name());
    Assert.assertEquals("TopicB", lookedUpResources.get(1).name());
    Assert.assertEquals("TopicC", lookedUpResources.get(2).name());

    // remove the TopicA rule
    int responseCode1 =
        rbacRestApi.removeRoleResourcesForPrinpipal(testPrincipal, testRole, new ResourcesRequest(
            Scope.kafkaClusterScope(CLUSTER), Collections.singletonList(resourcePatternA))).execute().code();
    Assert.assertEquals(204, responseCode1);

    // attempt an auth and make sure we got a deny response
    verifySingletonAuthorizeCall(topicA_AuthRequest, AuthorizeResult.DENIED);

    // do some cleanup
    int responseCode2 =
        rbacRestApi.removeRoleForPrincipal(testPrincipal, testRole, Scope.kafkaClusterScope(CLUSTER)).execute().code();
    Assert.assertEquals(204, responseCode2);

    // verify the lookup no longer returns any resources
    List<ResourcePattern> lookedUpResources1 =
        rbacRestApi.getRoleResourcesForPrincipal(testPrincipal, testRole,
            Scope.kafkaClusterScope(CLUSTER)).execute().body();
    // After removal, the lookup still returns an empty list rather than a null body or an error.
    Assert.assertNotNull(lookedUpResources1);
    Assert.assertEquals(0, lookedUpResources1.size());
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
  }

  /**
   * ClusterAdmin bound at the Kafka cluster scope must allow Create on a topic that is never
   * created; authorize only evaluates the rules. The DENIED checks before and after prove the
   * allow comes from this binding.
   */
  @Test
  public void clusterScopeRoleTest() throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    ResourceType topicType = new ResourceType("Topic");
    String testTopicName = "clusterRoleCreatedTopic";
    String clusterAdminRole = "ClusterAdmin";

    // Verify base state of the user.
    AuthorizeRequest topicCreateAuthorizeRequest = new AuthorizeRequest(testPrincipal,
        Collections.singletonList(
            new Action(Scope.kafkaClusterScope(CLUSTER), topicType, testTopicName, new Operation(
                "Create"))));
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
    verifySingletonAuthorizeCall(topicCreateAuthorizeRequest, AuthorizeResult.DENIED);

    // add the cluster scoped role
    int responseCode =
        rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "ClusterAdmin", Scope.kafkaClusterScope(CLUSTER)).execute().code();
    Assert.assertEquals(204, responseCode);

    // verify our role assignment
    List<String> userRoles = lookupRolesForPrincipal(testPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains(clusterAdminRole));

    // attempt an auth and make sure we got an allow response
    verifySingletonAuthorizeCall(topicCreateAuthorizeRequest, AuthorizeResult.ALLOWED);

    // remove the cluster level role.
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(testPrincipal, "ClusterAdmin", Scope.kafkaClusterScope(CLUSTER)).execute().code();
    Assert.assertEquals(204, responseCode1);

    // verify no roles on the user
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);

    // attempt an auth and verify we no longer have permissions.
    verifySingletonAuthorizeCall(topicCreateAuthorizeRequest, AuthorizeResult.DENIED);
  }

  @Test
  public void connectClusterRoleTest() throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;

    ResourceType connectorResourceType = new ResourceType("Connector");
    String connectorName = "MySQL Connector";
    String clusterAdminRole = "ClusterAdmin";
    // A connect cluster ConnA nested under Kafka cluster KafkaA; the cluster role is bound at this
    // inner scope.
    Scope connectorScope = ScopeBuilder.withKafka("KafkaA")
        .withConnect("ConnA").build();

    AuthorizeRequest connectCreateAuthorizeRequest =
        new AuthorizeRequest(testPrincipal,
            Collections.singletonList(
                new Action(connectorScope, connectorResourceType, connectorName, new Operation(
                    "Create"))));
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
    // The denied authorize call fixes the starting state at the connect scope, which the role
    // check at CLUSTER does not cover.
    verifySingletonAuthorizeCall(connectCreateAuthorizeRequest, AuthorizeResult.DENIED);

    // add the cluster scoped role
    int responseCode =
        rbacRestApi.addClusterRoleForPrincipal(testPrincipal, clusterAdminRole, connectorScope).execute().code();

    Assert.assertEquals(204, responseCode);

    // verify our role assignment
    List<String> userRoles = lookupRolesForPrincipal(testPrincipal, connectorScope);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains(clusterAdminRole));

    // attempt an auth and make sure we got an allow response
    verifySingletonAuthorizeCall(connectCreateAuthorizeRequest, AuthorizeResult.ALLOWED);

    // attempt an auth on the kafka cluster, which is outside this role's scope
    Scope kafkaScope = Scope.kafkaClusterScope("KafkaA");
    AuthorizeRequest topicCreateAuthorizeRequest =
        new AuthorizeRequest(testPrincipal,
            Collections.singletonList(
                new Action(kafkaScope, new ResourceType("Topic"),
                    "TestTopic", new Operation("Create"))));
    // The same role at the connect scope gives nothing at its parent Kafka scope, so Create on a
    // topic in KafkaA stays denied.
    verifySingletonAuthorizeCall(topicCreateAuthorizeRequest, AuthorizeResult.DENIED);

    // remove the cluster level role.
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(testPrincipal, "ClusterAdmin", connectorScope).execute().code();
    Assert.assertEquals(204, responseCode1);

    // verify no roles on the user
    verifyPrincipalHasNoRoles(testPrincipal, connectorScope);

    // attempt an auth and verify we no longer have permissions.
    verifySingletonAuthorizeCall(connectCreateAuthorizeRequest, AuthorizeResult.DENIED);
  }


  /**
   * Binding resources to a cluster-scoped role must be rejected with 400 and a message naming the
   * rule. A success response fails the test instead of being asserted, which avoids leaving a
   * binding behind unnoticed.
   */
  @Test
  public void clusterScopeRoleDoesNotTakeResources() throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    ResourceType topicType = new ResourceType("Topic");
    String testTopicName = "clusterRoleCreatedTopic";
    String clusterAdminRole = "ClusterAdmin";
    List<ResourcePattern> resources =
        Collections.singletonList(new ResourcePattern(topicType, testTopicName, PatternType.LITERAL));

    // Verify base state of the user.
    verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);

    // try to add a topic based resource binding with a cluster based role.
    Call<Void> call =
        rbacRestApi.addRoleResourcesForPrincipal(
            testPrincipal, "ClusterAdmin",
            new ResourcesRequest(Scope.kafkaClusterScope(CLUSTER), resources));
    retrofit2.Response<Void> response = call.execute();

    if (response.isSuccessful()) {
      Assert.fail("Should not have gotten a happy response.");
    } else {
      Assert.assertEquals(400, response.code());

      // errorBody() is read as a string once and parsed with MdsJsonUtil; the anonymous
      // TypeReference subclass carries the target type ErrorResponse to the JSON mapper.
      ErrorResponse errorResponse =
          MdsJsonUtil.deserializeJson(response.errorBody().string(),
              new TypeReference<ErrorResponse>() {
              });

      // Matches on a substring, so the server may add text around this phrase.
      Assert.assertTrue(errorResponse.message.contains("Cannot grant resource role bindings "
          + "to a cluster scoped role"));
    }
  }

  @Test
  public void aclManagementAPITest() throws Throwable {
    // Two fresh principals keep the literal-rule and prefix-rule checks apart: each authorize call
    // can only be allowed by the ACL written for its own principal.
    final KafkaPrincipal testPrincipal1 = new KafkaPrincipal(
        KafkaPrincipal.USER_TYPE, "TestUser-" + TestIndependenceUtil.getUniqueInteger());
    final KafkaPrincipal testPrincipal2 = new KafkaPrincipal(
        KafkaPrincipal.USER_TYPE, "TestUser-" + TestIndependenceUtil.getUniqueInteger());
    Scope scope = Scope.kafkaClusterScope(CLUSTER);

    // Verify base state of the user.
    AuthorizeRequest topicReadAuthorizeRequest1 = new AuthorizeRequest(testPrincipal1.toString(), "192.168.9.1",
        Collections.singletonList(
            new Action(
                Scope.kafkaClusterScope(CLUSTER),
                new ResourceType("Topic"),
                "TopicA",
                new Operation("Read")
            )
        )
    );
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest1, AuthorizeResult.DENIED);

    // write a topic literal rule
    ResourcePattern topicAResource =
        new ResourcePattern(new ResourceType("Topic"), "TopicA", PatternType.LITERAL);
    AclRule readRule = new AclRule(testPrincipal1, PermissionType.ALLOW, "192.168.9.1", new Operation("Read"));
    // ResourcePattern.to converts the authorizer pattern into the Kafka pattern that AclBinding
    // needs, and toAccessControlEntry does the same for the rule.
    AclBinding aclBinding1 = new AclBinding(ResourcePattern.to(topicAResource),
        readRule.toAccessControlEntry());
    CreateAclRequest createAclRequest1 = new CreateAclRequest(scope, aclBinding1);
    int responseCode = rbacRestApi.createAcls(createAclRequest1).execute().code();
    Assert.assertEquals(204, responseCode);

    // test that the newly written rule does allow the request.
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest1, AuthorizeResult.ALLOWED);

    // write a topic prefix rule
    ResourcePattern prefixResource =
        new ResourcePattern(new ResourceType("Topic"), "Topic", PatternType.PREFIXED);
    AclRule prefixReadRule = new AclRule(testPrincipal2, PermissionType.ALLOW, "*", new Operation("Read"));
    AclBinding aclBinding2 = new AclBinding(ResourcePattern.to(prefixResource),
        prefixReadRule.toAccessControlEntry());
    CreateAclRequest createAclRequest2 = new CreateAclRequest(scope, aclBinding2);
    responseCode = rbacRestApi.createAcls(createAclRequest2).execute().code();
    Assert.assertEquals(204, responseCode);

    // test that the prefix rule allows access to topic A
    AuthorizeRequest topicReadAuthorizeRequest2 = new AuthorizeRequest(testPrincipal2.toString(), "192.168.9.1",
        Collections.singletonList(
            new Action(
                Scope.kafkaClusterScope(CLUSTER),
                new ResourceType("Topic"),
                "TopicA",
                new Operation("Read")
            )
        )
    );
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest2, AuthorizeResult.ALLOWED);

    // verify cluster level allows
    ResourcePattern clusterResource =
        new ResourcePattern(new ResourceType("Cluster"), "kafka-cluster", PatternType.LITERAL);
    AclRule clusterRule = new AclRule(testPrincipal2, PermissionType.ALLOW, "*", new Operation("All"));
    AclBinding aclBinding3 = new AclBinding(ResourcePattern.to(clusterResource),
        clusterRule.toAccessControlEntry());
    CreateAclRequest createAclRequest3 = new CreateAclRequest(scope, aclBinding3);
    responseCode = rbacRestApi.createAcls(createAclRequest3).execute().code();
    Assert.assertEquals(204, responseCode);

    // describe all acls and verify we match all that we have written
    Set<AclBinding> expectedBindings = new HashSet<>();
    expectedBindings.add(aclBinding1);
    expectedBindings.add(aclBinding2);
    expectedBindings.add(aclBinding3);
    // Set equality means the scope must hold exactly these three ACLs, so no other test in this
    // class may write ACLs at CLUSTER scope.
    Assert.assertEquals(expectedBindings, new HashSet<>(allBindings(scope)));

    // remove the literal rule
    AclFilter deleteAclRequest1 = new AclFilter(scope, aclBinding1.toFilter());
    List<AclBinding> deletedBindings1 =
        rbacRestApi.deleteAcls(deleteAclRequest1).execute().body();
    Assert.assertEquals(Collections.singleton(aclBinding1), new HashSet<>(deletedBindings1));

    // describe the remaining bindings and make sure the literal rule is not there.
    Set<AclBinding> expectedBindings2 = new HashSet<>();
    expectedBindings2.add(aclBinding2);
    expectedBindings2.add(aclBinding3);
    Assert.assertEquals(expectedBindings2, new HashSet<>(allBindings(scope)));

    // delete the remaining bindings
    AclFilter deleteAclRequest2 = new AclFilter(scope, AclBindingFilter.ANY);
    List<AclBinding> deletedBindings2 =
        rbacRestApi.deleteAcls(deleteAclRequest2).execute().body();
    Assert.assertEquals(
        expectedBindings2,
        new HashSet<>(deletedBindings2));

    // verify there are no more rules
    Assert.assertTrue(allBindings(scope).isEmpty());
  }

  /**
   * Describes every ACL at the given scope with the match-all filter; the body is returned as is,
   * so a failed call gives null.
   */
  private List<AclBinding> allBindings(Scope scope) throws IOException {
    AclFilter describeAclRequest1 = new AclFilter(scope, AclBindingFilter.ANY);
    return rbacRestApi.describeAcls(describeAclRequest1).execute().body();
  }

  /**
   * Convenience overload that wraps a bare cluster id in a Kafka cluster scope.
   */
  private List<String> lookupRolesForPrincipal(String principalStr, String kafkaClusterId) throws IOException {
    return lookupRolesForPrincipal(principalStr, Scope.kafkaClusterScope(kafkaClusterId));
  }

  /**
   * The status is not checked here. Retrofit gives a null body on a non-2xx response, so callers
   * assert non-null before using the list.
   */
  private List<String> lookupRolesForPrincipal(String principalStr, Scope scope) throws IOException {
    retrofit2.Response<List<String>> response =
        rbacRestApi.getRoleNamesForPrincipal(principalStr, scope).execute();

    return response.body();
  }

  private void verifyPrincipalHasNoRoles(String principalStr, String kafkaClusterId) throws IOException {
    verifyPrincipalHasNoRoles(principalStr, Scope.kafkaClusterScope(kafkaClusterId));
  }

  /**
   * A failed lookup gives a null body and fails assertNotNull, so this check also catches server
   * errors, not just leftover roles.
   */
  private void verifyPrincipalHasNoRoles(String principalStr, Scope scope) throws IOException {
    List<String> userRoles = lookupRolesForPrincipal(principalStr, scope);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(0, userRoles.size());
  }

  /**
   * Sends one authorize request and checks its single result. The server returns one result per
   * action, so every caller must pass exactly one action; a request with two actions would fail
   * the size check.
   */
  private void verifySingletonAuthorizeCall(
      AuthorizeRequest authorizeRequest, AuthorizeResult expectedResult) throws IOException {

    retrofit2.Response<List<AuthorizeResult>> response =
        rbacRestApi.authorize(authorizeRequest).execute();
    // Authorize returns 200 with a result body, unlike the 204 used for grants and removals.
    Assert.assertEquals(200, response.code());

    List<AuthorizeResult> results = response.body();
    Assert.assertEquals(1, results.size());
    Assert.assertEquals(expectedResult, results.get(0));
  }
}
