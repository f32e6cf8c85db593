/*
 * Integration tests for the metadata service's v1 RBAC REST API, checking that clusters can be
 * addressed by their registered names as well as by raw scopes. setUp starts an LDAP server and
 * builds RbacClusters whose cluster registry is overridden with the stub JSON blob. It seeds role
 * bindings for an admin and a developer, then builds a Retrofit client that calls as the broker
 * user. The static TEST_CLUSTER_NAME_SCOPE_MAPPING is parsed from the same blob, so data providers
 * can pair a name with the scope the server resolves it to. Tests that add bindings mostly use a
 * fresh unique user, so data-provider rows do not share state, and tearDown stops the clusters and
 * LDAP and releases the port.
 */
package integration.rbacapi.api.v1;

import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.AssertJUnit.assertFalse;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.Protocol;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.roledefinitions.Operation;
import io.confluent.security.roledefinitions.ResourceType;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;
import utils.ScopeBuilder;

/**
 * This class covers many RbacApiV1 nice names tests
 */
@Test(groups = "classParallelTests")
public class NiceNamesRbacTest {

  /**
   * Registry names such as this one are passed to TEST_CLUSTER_NAME_SCOPE_MAPPING.get, so they
   * must be keys in the parsed blob; a missing name yields a null scope.
   */
  private static final String CONNECT_CLUSTER_NAME = "theMdsConnectCluster";

  private static final String KAFKA_CLUSTER_NAME = "theMdsKafkaCluster";

  private static final String KSQL_CLUSTER_NAME = "theMdsKSQLCluster";

  /**
   * This name is not registered, so invalidMdsScopeData expects 404 with "NOT FOUND" for every
   * call made with it.
   */
  private static final String INVALID_CLUSTER_NAME = "invalidCluster";

  private static final String SCHEMA_REGISTRY_CLUSTER_NAME = "theMdsSchemaRegistryCluster";

  /**
   * This is also unregistered; getGuidelines and getUserGroupList are expected to return 404 when
   * they are given this name.
   */
  private static final String UNREGISTERED_CLUSTER_NAME = "theUnregisteredCluster";

  /**
   * deleteClusterNameFromRegistryTest registers this name at runtime with scope KAFKA_TEST_CLUSTER
   * and then deletes it.
   */
  private static final String KAFKA_TEST_CLUSTER_NAME = "theMdsTestCluster";

  private static final String KAFKA_CMF_NAME = "theMdsCmfCluster";

  private static final String FLINK_ENV_NAME = "theFlinkEnvCluster";

  /**
   * This is a Kafka-only scope with id "KID", used as the registered scope of
   * KAFKA_TEST_CLUSTER_NAME and as the target of the authorize call.
   */
  private static final MdsScope KAFKA_TEST_CLUSTER = ScopeBuilder.withKafka("KID").build();

  /**
   * The visibility test compares these ids with each returned ClusterVisibility.id, so each must
   * equal the matching sub-cluster id inside the registered scope for that name.
   */
  private static final String KAFKA_CLUSTER_ID = "kafka-GUID";

  private static final String CONNECT_CLUSTER_ID = "connect-name";

  private static final String KSQL_CLUSTER_ID = "ksql-name";

  private static final String SCHEMA_CLUSTER_ID = "schema-registry-name";
  private static final String CMF_ID = "cmf-id";
  private static final String FLINK_ENV_ID = "flink-env-id";
  /**
   * This is a CMF scope with no Kafka part. FLINK_ENV_SCOPE nests a Flink environment under the
   * same CMF id, and setup grants the admin ResourceOwner on Flink resource types at both levels.
   */
  private static final MdsScope CMF_ONLY_CLUSTER = ScopeBuilder.withCmfWithoutKafka(CMF_ID).build();
  private static final MdsScope FLINK_ENV_SCOPE = ScopeBuilder.withCmfWithoutKafka(CMF_ID)
      .withFlinkEnv(FLINK_ENV_ID).build();

  /**
   * This id is used twice: as a KSQL id that is visible but has no registered name in the
   * visibility test, and as an unregistered cluster name in roleResourceCRUDData, which expects
   * 404.
   */
  private static final String UNREGISTERED_CLUSTER_ID = "k1";

  /**
   * The Kafka id is the literal text passed here, not the value of UNREGISTERED_CLUSTER_ID. The
   * developer gets DeveloperRead in this scope, and rolebindingsForAllKnownClustersTest expects
   * the scope back with a null cluster name.
   */
  private static final MdsScope UNREGISTERED_CLUSTER_SCOPE = ScopeBuilder
      .withKafka("UNREGISTERED_CLUSTER_ID").build();

  /**
   * This user is created in LDAP, given to justLDAPv1 as the broker user, and used as the identity
   * of rbacRestApi.
   */
  public static final String BROKER_USER = "kafka";
  public static final String USER_ADMIN = "administrator";
  public static final String USER_DEVELOPER = "developer";

  /**
   * These are assigned in setUp and released in tearDown; rbacRestApi makes its calls as
   * BROKER_USER.
   */
  private RbacClusters rbacClusters;

  private V1RbacRestApi rbacRestApi;
  private int actualMdsPort;

  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;

  private String quorum;

  /**
   * TestNG builds one instance per row of quorums, and each instance runs the whole class against
   * that quorum mode.
   */
  @Factory(dataProvider = "quorums")
  public NiceNamesRbacTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  private static Object[][] quorums() {
    // Only the kraft row exists, so every test runs once per data-provider row against a KRaft
    // cluster.
    return new Object[][]{
        {"kraft"}
    };
  }

  @BeforeClass
  public void setUp() throws Exception {
    List<String> users = Arrays.asList(USER_ADMIN, USER_DEVELOPER);

    // LDAP must start before the cluster config is built, because the config needs the actual LDAP
    // port.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    // Add the 'kafka' user (becomes the broker user) in LDAP.
    ldapCrud.createUser(BROKER_USER);

    // The admin and developer names are handed to the LDAP-backed cluster config along with the
    // broker user.
    RbacClusters.Config rbacClustersConfig =
        KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER, users);

    // This injects the same blob that the static initializer parses, so every name in
    // TEST_CLUSTER_NAME_SCOPE_MAPPING resolves on the server to the scope the tests expect.
    rbacClustersConfig.overrideMetadataBrokerConfig(
        "confluent.metadata.server.cluster.registry.clusters",
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);

    // Bindings can be assigned only after the clusters exist, and the MDS port can be looked up
    // only once they run, so these steps keep this order.
    rbacClusters = new RbacClusters(rbacClustersConfig, new QuorumTestInfo(quorum));
    setupUsersAndGroups(rbacClusters);
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    rbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, BROKER_USER);
  }

  /**
   * Seeds the bindings that the lookup tests rely on. The admin owns all topics on the kafka,
   * connect and KSQL scopes and has no binding on schema registry. The developer has DeveloperRead
   * on metadata-topic in exactly three scopes: kafka, connect and the unregistered one.
   */
  private void setupUsersAndGroups(RbacClusters rbacClusters) throws Exception {
    ldapCrud.createUsers(USER_ADMIN);
    ldapCrud.createUsers(USER_DEVELOPER);

    // The UserAdmin binding sits on the metadata cluster's own scope; userGroupListTest later
    // depends on it for the admin's 200.
    final MdsScope kafkaScope = new MdsScope(
        Scope.kafkaClusterScope(rbacClusters.metadataClusterId()));

    // Administrator - User Administrator role on Kafka cluster.
    rbacClusters.assignRole("User",
        USER_ADMIN, "UserAdmin", kafkaScope.scope(),
        Collections.emptySet());

    // Administrator - ResourceOwner on all topic for all the clusters.
    rbacClusters.assignRole("User", USER_ADMIN, "ResourceOwner",
        TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME),
        Collections.singleton(new ResourcePattern("Topic", "*", PatternType.LITERAL)));
    // The same wildcard topic pattern is repeated for each named scope, so a lookup of
    // ResourceOwner on any topic there returns the admin.
    rbacClusters.assignRole("User", USER_ADMIN, "ResourceOwner",
        TEST_CLUSTER_NAME_SCOPE_MAPPING.get(CONNECT_CLUSTER_NAME),
        Collections.singleton(new ResourcePattern("Topic", "*", PatternType.LITERAL)));
    rbacClusters.assignRole("User", USER_ADMIN, "ResourceOwner",
        TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KSQL_CLUSTER_NAME),
        Collections.singleton(new ResourcePattern("Topic", "*", PatternType.LITERAL)));

    // Administrator - Resource Owner role on CMF scope
    rbacClusters.assignRole("User", USER_ADMIN, "ResourceOwner",
        TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CMF_NAME),
        Collections.singleton(new ResourcePattern("FlinkApplication", "*", PatternType.LITERAL)));
    // Administrator - ResourceOwner on CMF scope - CMF-only CRN resources (FlinkSecret and FlinkCatalog)
    rbacClusters.assignRole("User", USER_ADMIN, "ResourceOwner", CMF_ONLY_CLUSTER.scope(),
        Collections.singleton(new ResourcePattern("FlinkSecret", "*", PatternType.LITERAL)));
    // FlinkSecret and FlinkCatalog each get their own binding because each assignRole call carries
    // a single resource pattern.
    rbacClusters.assignRole("User", USER_ADMIN, "ResourceOwner", CMF_ONLY_CLUSTER.scope(),
        Collections.singleton(new ResourcePattern("FlinkCatalog", "*", PatternType.LITERAL)));
    // Administrator - ResourceOwner on Flink Environment (FLINK_ENV_SCOPE) - Compute Pool and Statement
    rbacClusters.assignRole("User", USER_ADMIN, "ResourceOwner", FLINK_ENV_SCOPE.scope(),
        Collections.singleton(new ResourcePattern("FlinkComputePool", "*", PatternType.LITERAL)));
    // FlinkComputePool and FlinkStatement are bound on the nested Flink environment scope, not on
    // the bare CMF scope.
    rbacClusters.assignRole("User", USER_ADMIN, "ResourceOwner", FLINK_ENV_SCOPE.scope(),
        Collections.singleton(new ResourcePattern("FlinkStatement", "*", PatternType.LITERAL)));
    // Administrator - ResourceOwner on CMF scope - CMF-only CRN resources
    rbacClusters.assignRole("User", USER_ADMIN, "ResourceOwner", CMF_ONLY_CLUSTER.scope(),
        Collections.singleton(new ResourcePattern("FlinkDetachedSavepoint", "*", PatternType.LITERAL)));
    // Administrator - ResourceOwner on CMF scope (CMF-only CRN scope)
    rbacClusters.assignRole("User", USER_ADMIN, "ResourceOwner", CMF_ONLY_CLUSTER.scope(),
        Collections.singleton(new ResourcePattern("FlinkKubernetesCluster", "*", PatternType.LITERAL)));

    // Developer - DeveloperRead to topic 'metadata-topic' for all the clusters.
    rbacClusters.assignRole("User", USER_DEVELOPER, "DeveloperRead",
        TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME),
        Stream.of(new ResourcePattern("Topic", "metadata-topic", PatternType.LITERAL)).collect(
            Collectors.toSet()));
    // Connect gets the same developer grant as kafka, so both rows of validResourceLookupData
    // expect the developer.
    rbacClusters.assignRole("User", USER_DEVELOPER, "DeveloperRead",
        TEST_CLUSTER_NAME_SCOPE_MAPPING.get(CONNECT_CLUSTER_NAME),
        Stream.of(new ResourcePattern("Topic", "metadata-topic", PatternType.LITERAL)).collect(
            Collectors.toSet()));
    // This binding gives the developer a scope that has no registry entry; it is the third scope
    // counted in rolebindingsForAllKnownClustersTest.
    rbacClusters.assignRole("User", USER_DEVELOPER, "DeveloperRead",
        UNREGISTERED_CLUSTER_SCOPE.scope(),
        Stream.of(new ResourcePattern("Topic", "metadata-topic", PatternType.LITERAL)).collect(
            Collectors.toSet()));

  }

  /**
   * KafkaPrincipal prints as type:name, e.g. "User:administrator", which matches the strings the
   * lookup endpoints return, so expected sets compare equal.
   */
  private static String userPrincipalName(String username) {
    return new KafkaPrincipal("User", username).toString();
  }

  @DataProvider
  public Object[][] validRoleBindingMdsScopeData() {
    // Five rows address the scope by registered name. The last is a raw Kafka scope whose id is
    // the name text, which the add, get and remove calls are still expected to accept.
    return new Object[][]{
        {new MdsScope(CONNECT_CLUSTER_NAME)},
        {new MdsScope(KAFKA_CLUSTER_NAME)},
        {new MdsScope(KSQL_CLUSTER_NAME)},
        {new MdsScope(SCHEMA_REGISTRY_CLUSTER_NAME)},
        {new MdsScope(KAFKA_CMF_NAME)},
        {new MdsScope(Scope.kafkaClusterScope(KAFKA_CLUSTER_NAME))}
    };
  }

  @Test(dataProvider = "validRoleBindingMdsScopeData")
  public void roleBindingCRUDValidTest(MdsScope mdsScope) throws Throwable {

    // A unique user per invocation keeps data-provider rows from sharing bindings. This lets the
    // size check below require exactly one role.
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    // Principals are given in the type:name form, e.g. "User:TestUser-7".
    String testPrincipal = "User:" + testUser;

    // Each call is executed synchronously; the code is checked before reading the body because the
    // body is null on an error.
    int responseCode = rbacRestApi
        .addClusterRoleForPrincipal(testPrincipal, "Operator", mdsScope)
        .execute().code();
    assertEquals(responseCode, 204);

    List<String> userRoles = rbacRestApi
        .getRoleNamesForPrincipal(testPrincipal, mdsScope)
        .execute().body();

    assertNotNull(userRoles);
    assertEquals(1, userRoles.size());
    assertTrue(userRoles.contains("Operator"));

    // Removing the binding by the same name or scope leaves no Operator binding behind from this
    // row.
    int responseCode1 = rbacRestApi
        .removeRoleForPrincipal(testPrincipal, "Operator", mdsScope)
        .execute().code();
    assertEquals(204, responseCode1);
  }

  @DataProvider
  public Object[][] invalidMdsScopeData() {
    // Row one has neither a name nor a scope, giving 400. Row two has an unknown name, giving 404.
    // Row three supplies both a name and a scope, which is also 400 "Invalid Scope".
    return new Object[][]{
        {new MdsScope(null, null), 400, "Invalid Scope"},
        {new MdsScope(INVALID_CLUSTER_NAME), 404, "NOT FOUND"},
        {new MdsScope(KSQL_CLUSTER_NAME,
            TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME)), 400, "Invalid Scope"}
    };
  }

  /**
   * Add, get and remove must all fail with the same code and message fragment, so the scope check
   * takes effect before any binding is touched.
   */
  @Test(dataProvider = "invalidMdsScopeData")
  public void roleBindingCRUDInvalidTest(MdsScope mdsScope, int errorCode, String errorMsg)
      throws Throwable {

    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;

    Response<Void> response = rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "Operator",
        mdsScope).execute();
    assertEquals(errorCode, response.code());
    // errorBody is read only after a non-2xx code has been asserted, because a successful response
    // has no error body.
    String responseMsg = response.errorBody().string();
    assertTrue(responseMsg.contains(errorMsg));

    Response<List<String>> response1 = rbacRestApi.getRoleNamesForPrincipal(testPrincipal, mdsScope)
        .execute();
    assertEquals(errorCode, response1.code());
    String responseMsg1 = response1.errorBody().string();
    assertTrue(responseMsg1.contains(errorMsg));

    Response<Void> response2 = rbacRestApi.removeRoleForPrincipal(testPrincipal, "Operator",
        mdsScope).execute();
    assertEquals(errorCode, response2.code());
    String responseMsg2 = response2.errorBody().string();
    assertTrue(responseMsg2.contains(errorMsg));
  }

  @DataProvider
  public Object[][] validLookupData() {
    // These are the expected holders of ResourceOwner. Schema registry expects an empty set
    // because setup binds nothing there, and the last row shows that the raw kafka scope gives the
    // same answer as its name.
    return new Object[][]{
        {new MdsScope(CONNECT_CLUSTER_NAME), Set.of(userPrincipalName(USER_ADMIN))},
        {new MdsScope(KAFKA_CLUSTER_NAME), Set.of(userPrincipalName(USER_ADMIN))},
        {new MdsScope(KSQL_CLUSTER_NAME), Set.of(userPrincipalName(USER_ADMIN))},
        {new MdsScope(SCHEMA_REGISTRY_CLUSTER_NAME), Set.of()},
        {new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME)),
            Set.of(userPrincipalName(USER_ADMIN))}
    };
  }

  @Test(dataProvider = "validLookupData")
  public void lookupWithoutResourceValidTest(MdsScope mdsScope, Set<String> expected)
      throws Exception {
    Response<List<String>> response = rbacRestApi
        .getPrincipalsWithRole("ResourceOwner", mdsScope)
        .execute();
    assertEquals(200, response.code());

    List<String> results = response.body();
    // Converting to a set makes the comparison ignore order and duplicates in the returned list.
    Set<String> resultSet = new HashSet<>(results);
    assertEquals(resultSet, expected);
  }

  @DataProvider
  public Object[][] validResourceLookupData() {
    // Roles vary per row. KSQL uses ResourceOwner because the developer has no KSQL binding, and
    // the admin's "*" topic pattern matches metadata-topic. The schema registry row expects no
    // one, because the developer holds no binding there.
    String roleForKafka = "DeveloperRead";
    String roleForConnect = "DeveloperRead";
    String roleForKsql = "ResourceOwner";
    String roleForSchemaRegistry = "DeveloperRead";
    String roleForRp = "ResourceOwner";

    return new Object[][]{
        {new MdsScope(CONNECT_CLUSTER_NAME), roleForConnect,
            Set.of(userPrincipalName(USER_DEVELOPER))},
        {new MdsScope(KAFKA_CLUSTER_NAME), roleForKafka,
            Set.of(userPrincipalName(USER_DEVELOPER))},
        {new MdsScope(KSQL_CLUSTER_NAME), roleForKsql, Set.of(userPrincipalName(USER_ADMIN))},
        {new MdsScope(SCHEMA_REGISTRY_CLUSTER_NAME), roleForSchemaRegistry, Set.of()},
        {new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME)), roleForRp,
            Set.of(userPrincipalName(USER_ADMIN))}
    };
  }

  @Test(dataProvider = "validResourceLookupData")
  public void lookupWithResourceValidTest(MdsScope mdsScope, String roleName, Set<String> expected)
      throws Exception {
    // The lookup always targets Topic "metadata-topic", the single resource named in the
    // developer's seeded bindings.
    Response<List<String>> response = rbacRestApi.getPrincipalsWithRoleOnResource(
        roleName,
        "Topic", "metadata-topic", mdsScope).execute();
    assertEquals(response.code(), 200);

    List<String> results = response.body();
    Set<String> resultSet = new HashSet<>(results);
    assertEquals(resultSet, expected);
  }

  /**
   * This reuses the same invalid rows as the CRUD test, expecting the same code and message from
   * the principal lookup.
   */
  @Test(dataProvider = "invalidMdsScopeData")
  public void lookupWithoutResourceInvalidTest(MdsScope mdsScope, int errorCode, String errorMsg)
      throws Exception {
    Response<List<String>> response = rbacRestApi.getPrincipalsWithRole("ResourceOwner", mdsScope)
        .execute();
    assertEquals(response.code(), errorCode);
    String responseMsg = response.errorBody().string();
    assertTrue(responseMsg.contains(errorMsg));
  }

  /**
   * The resource-specific lookup must reject the same scopes with the same responses.
   */
  @Test(dataProvider = "invalidMdsScopeData")
  public void lookupWithResourceInvalidTest(MdsScope mdsScope, int errorCode, String errorMsg)
      throws Exception {
    Response<List<String>> response = rbacRestApi.getPrincipalsWithRoleOnResource(
        "ResourceOwner", "Topic", "metadata-topic", mdsScope).execute();
    assertEquals(response.code(), errorCode);
    String responseMsg = response.errorBody().string();
    assertTrue(responseMsg.contains(errorMsg));
  }

  /**
   * Each row holds the id expected to be visible, the name expected for it, the scope to bind in,
   * and a resource. The last row binds in a Kafka scope with KSQL id k1, so k1 should be visible
   * with a null name.
   */
  @DataProvider(parallel = true)
  public static Object[][] clusterVisibilityData() {
    return new Object[][]{
        {CONNECT_CLUSTER_ID, CONNECT_CLUSTER_NAME,
            new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(CONNECT_CLUSTER_NAME)), "Connector",
            "TestResource"},
        {KSQL_CLUSTER_ID, KSQL_CLUSTER_NAME,
            new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KSQL_CLUSTER_NAME)), "KsqlCluster",
            "ksql-cluster"},
        {SCHEMA_CLUSTER_ID, SCHEMA_REGISTRY_CLUSTER_NAME,
            new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(SCHEMA_REGISTRY_CLUSTER_NAME)),
            "Subject", "TestResource"},
        {KAFKA_CLUSTER_ID, KAFKA_CLUSTER_NAME,
            new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME)), "Topic",
            "TestResource"},
        {UNREGISTERED_CLUSTER_ID, null,
            ScopeBuilder.withKafka(KAFKA_CLUSTER_ID).withKSQL(UNREGISTERED_CLUSTER_ID).build(),
            "KsqlCluster", "ksql-cluster"}
    };
  }

  /**
   * A fresh user gets DeveloperWrite in one scope, then asks for visibility across all listed
   * clusters, and the binding is removed at the end.
   */
  @Test(dataProvider = "clusterVisibilityData")
  public void clusterVisibilityResponseTest(String validId, String clusterName, MdsScope targetScope,
      String resourceType, String resourceName) throws Throwable {

    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;

    String role = "DeveloperWrite";
    List<ResourcePattern> resources = Collections
        .singletonList(new ResourcePattern(resourceType, resourceName, PatternType.LITERAL));

    Response<Void> response = rbacRestApi
        .addRoleResourcesForPrincipal(testPrincipal, "DeveloperWrite",
            new ResourcesRequest(targetScope, resources)).execute();
    assertEquals(response.code(), 204);

    // Asks about every cluster the rows bind to. Only the cluster that holds the new binding may be
    // visible and carry a name. Every other listed cluster must be invisible with a null name.
    VisibilityRequest visibilityRequest = new VisibilityRequest(KAFKA_CLUSTER_ID,
        Collections.singletonList(CONNECT_CLUSTER_ID),
        Collections.singletonList(SCHEMA_CLUSTER_ID),
        Arrays.asList(KSQL_CLUSTER_ID, UNREGISTERED_CLUSTER_ID));

    // A single request is sent, so the first response element answers it.
    Response<List<VisibilityResponse>> response1 = rbacRestApi.getVisibilityForPrincipal(
        testPrincipal, Collections.singletonList(visibilityRequest)).execute();

    List<VisibilityResponse> visibilityResponses = response1.body();

    VisibilityResponse visibilityResponse = visibilityResponses.get(0);

    // Connect, schema registry and KSQL entries are merged, and the Kafka entry is appended, so
    // every cluster in the request is checked.
    List<VisibilityResponse.ClusterVisibility> cvs =
        Stream.concat(Stream.concat(visibilityResponse.connectClusters.stream(),
            visibilityResponse.schemaRegistryClusters.stream()),
            visibilityResponse.ksqlClusters.stream()).collect(Collectors.toList());
    cvs.add(visibilityResponse.kafkaCluster);

    for (VisibilityResponse.ClusterVisibility cv : cvs) {
      // In the connect row only the entry with id "connect-name" passes this branch, and its name
      // must be theMdsConnectCluster. In the unregistered row, "k1" matches and its expected name
      // is null.
      if (StringUtils.equals(validId, cv.id)) {
        assertEquals(cv.clusterName, clusterName);
        assertTrue(cv.visible, "The valid sub-clusterId should be visible");
      } else {
        assertNull(cv.clusterName);
        assertFalse("Other sub-clusters should not be visible", cv.visible);
      }
    }

    //Delete role binding.
    Response<Void> response2 = rbacRestApi
        .removeRoleResourcesForPrinpipal(testPrincipal, "DeveloperWrite",
            new ResourcesRequest(targetScope, resources)).execute();
    assertEquals(204, response2.code());

  }

  @DataProvider
  public Object[][] deleteMdsScopeData() {
    // Both rows register and then delete the same name. Afterwards, adding a role by that name
    // gives 404, while adding it by the raw scope still gives 204.
    return new Object[][]{
        {KAFKA_TEST_CLUSTER_NAME, new MdsScope(KAFKA_TEST_CLUSTER_NAME, null), 404},
        {KAFKA_TEST_CLUSTER_NAME, new MdsScope(null, KAFKA_TEST_CLUSTER.scope()), 204}
    };
  }

  @Test(dataProvider = "deleteMdsScopeData")
  public void deleteClusterNameFromRegistryTest(
      String clusterName, MdsScope mdsScope, int errorCode) throws Throwable {

    String testPrincipal = "User:" + USER_ADMIN;
    // The cluster is registered by name with scope KAFKA_TEST_CLUSTER, so deleting it by name
    // later has an entry to remove.
    ClusterInfo cluster = new ClusterInfo(
        KAFKA_TEST_CLUSTER_NAME, KAFKA_TEST_CLUSTER.scope(), Collections.singletonList(
        new HostInfo("mds.com", 10000)), Protocol.SASL_SSL);

    Response response = rbacRestApi.updateClusters(
        Collections.singletonList(cluster)).execute();
    assertEquals(response.code(), 204);

    response = rbacRestApi.deleteClusterByName(clusterName).execute();
    assertEquals(response.code(), 204);

    // admin can still be authorized against the deleted cluster's scope
    Action action = new Action(KAFKA_TEST_CLUSTER.scope(), new ResourceType("Topic"), "*",
        new Operation("Alter"));
    AuthorizeRequest authorizeRequest = new AuthorizeRequest(
        testPrincipal, Lists.newArrayList(action));
    response = rbacRestApi.authorize(authorizeRequest).execute();
    assertEquals(response.code(), 200);

    // Adding a cluster role by the deleted cluster name fails, by its scope it still works
    response = rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "Operator", mdsScope).execute();
    assertEquals(response.code(), errorCode);
  }


  @Test
  public void rolebindingsForAllKnownClustersTest() throws Exception {
    // The developer's bindings come only from setup, and other tests add bindings for fresh users,
    // so exactly three scopes are expected.
    Response<List<ScopeRoleBindingMapping>> response = rbacRestApi
        .rolebindingsForKnownClusters(userPrincipalName(USER_DEVELOPER), null).execute();
    assertEquals(200, response.code());

    Map<Scope, String> expectedScopes = new HashMap<>();
    expectedScopes.put(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME), KAFKA_CLUSTER_NAME);
    expectedScopes.put(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(CONNECT_CLUSTER_NAME),
        CONNECT_CLUSTER_NAME);
    // The unregistered scope maps to null because the server returns no cluster name for it;
    // HashMap accepts the null value.
    expectedScopes.put(UNREGISTERED_CLUSTER_SCOPE.scope(), null);

    List<ScopeRoleBindingMapping> results = response.body();
    // The size check together with the per-entry containment check makes the result match the
    // three expected scopes exactly.
    assertEquals(expectedScopes.size(), results.size());

    for (ScopeRoleBindingMapping scopeRoleBindingMapping : results) {
      Scope scope = scopeRoleBindingMapping.scope().scope();
      assertTrue(expectedScopes.containsKey(scope));
      assertEquals(scopeRoleBindingMapping.scope().clusterName(), expectedScopes.get(scope));
    }

  }


  /**
   * Despite its name, this test exercises getGuidelines. A new LDAP user gets SystemAdmin by name
   * and ResourceOwner on topic "clicks" by raw scope, and then asks, as itself, which Create
   * operations it may perform.
   */
  @Test
  public void lookupPrincipalsWithRoleOnResourceTest() throws IOException {
    MdsScope assignedNamedScope = new MdsScope(KAFKA_CLUSTER_NAME);
    MdsScope grantedScope = new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME));
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    String resourceType = "Topic";

    ldapCrud.createUser(testUser);
    int responseCode = rbacRestApi
        .addClusterRoleForPrincipal("User:" + testUser, "SystemAdmin", assignedNamedScope)
        .execute().code();
    assertEquals(204, responseCode);

    List<ResourcePattern> resourcePatterns = Collections
        .singletonList(new ResourcePattern(resourceType, "clicks", PatternType.LITERAL));
    responseCode = rbacRestApi.addRoleResourcesForPrincipal("User:" + testUser, "ResourceOwner",
        new ResourcesRequest(grantedScope, resourcePatterns)).execute().code();
    assertEquals(204, responseCode);

    // The four-argument build passes testUser as both username and password, so these calls are
    // made as that user instead of the broker user.
    V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, testUser, testUser);

    RoleBindingProcessing.OperationGuidelines operationGuidelines = testUserClient
        .getGuidelines(resourceType, "User:" + testUser, "Create", assignedNamedScope)
        .execute().body();

    assertNotNull(operationGuidelines);
    // The expected answer for Create on topics in the named scope is ANY, with an empty pattern
    // list.
    assertThat(operationGuidelines.operationsResult, is(
        RoleBindingProcessing.OperationsResult.ANY));
    assertEquals(0, operationGuidelines.resourcePatterns.size());

    // The user holds no binding on connect, and the test expects 404 there, the same code as for
    // the unregistered name checked next.
    MdsScope inaccessibleNamedScope = new MdsScope(CONNECT_CLUSTER_NAME);
    responseCode = testUserClient
        .getGuidelines(resourceType, "User:" + testUser, "Create", inaccessibleNamedScope)
        .execute().code();
    assertEquals(404, responseCode);

    MdsScope invalidNamedScope = new MdsScope(UNREGISTERED_CLUSTER_NAME);
    responseCode = testUserClient
        .getGuidelines(resourceType, "User:" + testUser, "Create", invalidNamedScope).execute()
        .code();
    assertEquals(404, responseCode);

    // Cleanup removes both bindings, with the same scopes used to add them, and expects 204 each
    // time.
    responseCode = rbacRestApi.removeRoleForPrincipal("User:" + testUser, "SystemAdmin",
        assignedNamedScope).execute().code();
    assertEquals(204, responseCode);
    responseCode = rbacRestApi
        .removeRoleResourcesForPrinpipal("User:" + testUser, "ResourceOwner",
            new ResourcesRequest(grantedScope, resourcePatterns))
        .execute().code();
    assertEquals(204, responseCode);
  }

  /**
   * The admin, who holds UserAdmin on the metadata cluster, gets 200 for the kafka name and 404
   * for an unregistered name. A fresh user with no bindings also gets 404.
   */
  @Test
  public void userGroupListTest() throws Exception {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    MdsScope grantedNamedScope = new MdsScope(KAFKA_CLUSTER_NAME);
    ldapCrud.createUser(testUser);
    // The literal "administrator" equals USER_ADMIN and is passed as both username and password.
    V1RbacRestApi adminClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, "administrator", "administrator");

    int responseCode = adminClient.getUserGroupList(grantedNamedScope, "user").execute().code();
    assertEquals(200, responseCode);

    MdsScope invalidNamedScope = new MdsScope(UNREGISTERED_CLUSTER_NAME);
    responseCode = adminClient.getUserGroupList(invalidNamedScope, "user").execute().code();
    assertEquals(404, responseCode);

    //A test user with no clusterAdmin access on the cluster, should not be able to access API
    V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, testUser, testUser);
    responseCode = testUserClient.getUserGroupList(grantedNamedScope, "user").execute().code();
    assertEquals(404, responseCode);
  }

  @DataProvider(parallel = true)
  public static Object[][] roleResourceCRUDData() {
    // Columns are role, scope, resource type, initial name, replacement name, and the code
    // expected from all three calls. Only the k1 row expects 404, because "k1" is not a registered
    // name.
    return new Object[][]{
        {"DeveloperWrite", new MdsScope(CONNECT_CLUSTER_NAME), "Connector", "TestResource",
            "NewTestResource", 204},
        {"DeveloperWrite", new MdsScope(KSQL_CLUSTER_NAME), "KsqlCluster", "ksql-cluster",
            "ksql-cluster", 204},
        {"DeveloperWrite", new MdsScope(SCHEMA_REGISTRY_CLUSTER_NAME), "Subject", "TestResource",
            "NewTestResource", 204},
        {"DeveloperWrite", new MdsScope(KAFKA_CLUSTER_NAME), "Topic", "TestResource",
            "NewTestResource", 204},
        {"DeveloperWrite",
            new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME)),
            "Topic", "TestResource", "NewTestResource", 204},
        {"DeveloperWrite",
            new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(CONNECT_CLUSTER_NAME)),
            "Connector", "TestResource", "NewTestResource", 204},
        {"DeveloperWrite", new MdsScope(UNREGISTERED_CLUSTER_ID), "Connector", "TestResource",
            "NewTestResource", 404},
        {"DeveloperManage", CMF_ONLY_CLUSTER,
            "FlinkKubernetesCluster", "test-k8s-cluster", "updated-k8s-cluster", 204},
        {"DeveloperManage", FLINK_ENV_SCOPE, "FlinkArtifact", "test-flink-artifact", "updated-flink-artifact", 204}
    };
  }

  @Test(dataProvider = "roleResourceCRUDData")
  public void roleResourceCRUDTest(String role, MdsScope scope, String resourceType,
      String resourceName, String updateResourceName, int responseCode) throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;

    // Each row handles a single literal pattern, so add, set and remove each touch exactly one
    // resource.
    List<ResourcePattern> resources = Collections
        .singletonList(new ResourcePattern(resourceType, resourceName, PatternType.LITERAL));

    Response<Void> response = rbacRestApi
        .addRoleResourcesForPrincipal(testPrincipal, role,
            new ResourcesRequest(scope, resources)).execute();
    assertEquals(responseCode, response.code());

    List<ResourcePattern> updatedResources = Collections
        .singletonList(new ResourcePattern(resourceType, updateResourceName, PatternType.LITERAL));

    // Set is sent with the replacement name; in the KSQL row the replacement equals the original.
    Response<Void> response1 = rbacRestApi
        .setRoleResourcesForPrincipal(testPrincipal, role,
            new ResourcesRequest(scope, updatedResources)).execute();
    assertEquals(responseCode, response1.code());

    // Remove is sent with the original pattern, not the replacement, and must still return the
    // row's code.
    Response<Void> response2 = rbacRestApi
        .removeRoleResourcesForPrinpipal(testPrincipal, role,
            new ResourcesRequest(scope, resources)).execute();
    assertEquals(responseCode, response2.code());
  }

  @AfterClass
  public void tearDown() {

    // The clusters are shut down before LDAP stops, then the MDS port is handed back for reuse.
    rbacClusters.shutdown();
    ldapServer.stop();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * This maps each registered name to its scope and is filled once when the class initializes,
   * before any data provider or test runs.
   */
  public static Map<String, Scope> TEST_CLUSTER_NAME_SCOPE_MAPPING;

  static {
    try {
      // Collectors.toMap throws IllegalStateException on a duplicate cluster name. If parsing
      // throws IOException it is swallowed and the field stays null, so every later get call
      // throws NullPointerException.
      List<ClusterInfo> clusterInfo = MdsJsonUtil.deserializeJson(
          StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB,
          new TypeReference<List<ClusterInfo>>() {
          });
      TEST_CLUSTER_NAME_SCOPE_MAPPING =
          clusterInfo.stream()
              .collect(Collectors.toMap(ci -> ci.getClusterName(), ClusterInfo::getScope));
    } catch (IOException ignored) {

    }
  }
}
