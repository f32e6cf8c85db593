/*
 * Integration test for the metadata service's role-binding lookups, run once against a real LDAP
 * server and RBAC clusters. setupClass starts both and creates users, groups and role bindings
 * through setupUsersAndGroups, then waits until the service answers. Every test shares the static
 * clusters, port, admin client and kafkaClusterScope, so setupClass must finish before any test
 * and teardownClass releases them at the end. Data providers supply role, topic and principal
 * cases, and most run in parallel. The checks cover who holds a role, what each principal can
 * reach, bindings grouped by cluster, and 403 replies when a non-admin asks about someone else.
 */
package integration.rbacapi.api.v2;

import static org.apache.kafka.common.resource.PatternType.LITERAL;
import static org.apache.kafka.common.resource.PatternType.PREFIXED;
import static org.apache.kafka.common.utils.Utils.mkSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.awaitility.Awaitility;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Call;
import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

/**
 * Test the lookup of user,group,role,resource aggregates
 */
@Test(groups = "classParallelTests")
public class LookupTest {

  public static final String GROUP_TYPE = "Group";

  /**
   * administrator gets UserAdmin on the running cluster and the four literal scopes, plus
   * ResourceOwner on every topic. administrator_in_group has no bindings of its own and gets
   * access only through membership in admins.
   */
  public static final String USER_ADMINISTRATOR = "administrator";
  public static final String GROUP_ADMINS = "admins";
  public static final String USER_ADMINISTRATOR_IN_GROUP = "administrator_in_group";

  /**
   * investing_devs holds investing_developer, investing_payroll_developer and
   * investing_special_developer, so these users inherit the group's topic-prefix and ksql
   * bindings.
   */
  public static final String GROUP_INVESTING_DEVS = "investing_devs";
  public static final String USER_INVESTING_DEVELOPER = "investing_developer";

  /**
   * payroll_devs holds payroll_developer and investing_payroll_developer.
   * investing_payroll_developer is in both groups but has no direct bindings.
   */
  public static final String GROUP_PAYROLL_DEVS = "payroll_devs";
  public static final String USER_PAYROLL_DEVELOPER = "payroll_developer";
  public static final String USER_INVESTING_PAYROLL_DEVELOPER = "investing_payroll_developer";
  public static final String USER_SPECIAL_DEVELOPER = "special_developer";
  public static final String USER_INVESTING_SPECIAL_DEVELOPER = "investing_special_developer";


  /**
   * Passed to KafkaConfigTool.justLDAP as the broker's own user when the cluster config is built.
   */
  private final static String BROKER_USER = "kafka";


  /**
   * All four scopes use the literal Kafka cluster id "kafka1", not the running cluster's id that
   * kafkaClusterScope holds, so bindings on them are separate from bindings on the real cluster
   * scope.
   */
  private final static Scope clusterScope = newScope("kafka1").build();
  /**
   * Nests a named cluster, kind "ksql-cluster" with id "ksql1", under "kafka1". The connect and
   * schema-registry scopes below follow the same pattern.
   */
  private final static Scope externalKsqlClusterScope = newScope("kafka1")
      .withCluster("ksql-cluster", "ksql1").build();
  private final static Scope externalConnectClusterScope = newScope("kafka1")
          .withCluster("connect-cluster", "connect1").build();
  private final static Scope externalSrClusterScope = newScope("kafka1")
          .withCluster("schema-registry-cluster", "sr1").build();
  /**
   * Static state written once by setupClass and read by every test method and by teardownClass.
   */
  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;
  private static RbacClusters rbacClusters;
  /**
   * Found at runtime from the running clusters. Every client factory call needs it, and
   * teardownClass releases it.
   */
  private static int actualMdsPort;
  /**
   * Wraps the scope of the actual running Kafka cluster id. Most lookups in the tests are issued
   * against this scope.
   */
  private static MdsScope kafkaClusterScope;

  /**
   * Starts LDAP and the RBAC clusters, creates the users, groups and role bindings, and waits
   * until MDS answers requests.
   *
   * @throws Exception on fail
   */
  @BeforeClass
  public static void setupClass() throws Exception {

    // Starts with no users, because setupUsersAndGroups creates them. The port is read back from
    // the server because it is chosen at runtime.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();

    ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    // Builds an LDAP-only cluster config pointing at the port just started.
    RbacClusters.Config config = KafkaConfigTool.justLDAP(actualLdapPort, BROKER_USER);

    // Applied to the config before it is handed to the RbacClusters constructor.
    config.overrideMetadataBrokerConfig("confluent.metadata.server.api.flavor", "CC");
    rbacClusters = new RbacClusters(config);

    String clusterId = rbacClusters.kafkaClusterId();
    kafkaClusterScope = new MdsScope(Scope.kafkaClusterScope(clusterId));
    // Must run before setupUsersAndGroups, which reads the static actualMdsPort to build the admin
    // client.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // Depends on ldapCrud having been set above, because setupUsersAndGroups creates the LDAP
    // entries through that static field.
    userAdminRbacRestApi = setupUsersAndGroups(rbacClusters);

    // Polls getRoleNames until it returns a success status. ConnectException is ignored while the
    // service is still not listening, and the setup fails if this does not happen within 30
    // seconds.
    Awaitility.given().ignoreException(ConnectException.class)
        .await().atMost(30, TimeUnit.SECONDS)
        .until(() -> userAdminRbacRestApi.getRoleNames().execute().isSuccessful());
  }

  /**
   * Assigned in setupClass and used by the tests as the UserAdmin client for lookups and
   * cross-checks.
   */
  private static V2RbacRestApi userAdminRbacRestApi;

  /**
   * Creates the LDAP users and groups, assigns their role bindings and returns an API client
   * authenticated as the user admin.
   */
  public static V2RbacRestApi setupUsersAndGroups(RbacClusters rbacClusters) throws Exception {

    // Creates all seven users in LDAP before any group membership is set, because groupUsers
    // refers to existing users.
    List<String> usernames =
        Arrays.asList(
            USER_ADMINISTRATOR,
            USER_ADMINISTRATOR_IN_GROUP,
            USER_INVESTING_DEVELOPER,
            USER_PAYROLL_DEVELOPER,
            USER_INVESTING_PAYROLL_DEVELOPER,
            USER_SPECIAL_DEVELOPER,
            USER_INVESTING_SPECIAL_DEVELOPER
    );
    ldapCrud.createUsers(usernames);

    List<String> groupNames = Arrays.asList(
            GROUP_ADMINS,
            GROUP_INVESTING_DEVS,
            GROUP_PAYROLL_DEVS
    );
    ldapCrud.createGroups(groupNames);

    // Sets group membership, which drives the inherited bindings the tests expect. For example,
    // investing_special_developer reaches investing- topics only through investing_devs.
    ldapCrud.groupUsers(GROUP_ADMINS, USER_ADMINISTRATOR_IN_GROUP);
    ldapCrud.groupUsers(
            GROUP_INVESTING_DEVS,
            USER_INVESTING_DEVELOPER,
            USER_INVESTING_PAYROLL_DEVELOPER,
            USER_INVESTING_SPECIAL_DEVELOPER
    );
    ldapCrud.groupUsers(
            GROUP_PAYROLL_DEVS,
            USER_PAYROLL_DEVELOPER,
            USER_INVESTING_PAYROLL_DEVELOPER
    );


    // Same scope as kafkaClusterScope, rebuilt here from the running cluster id because this
    // method takes the clusters as a parameter.
    MdsScope kafkaScope = new MdsScope(Scope.kafkaClusterScope(rbacClusters.kafkaClusterId()));
    // Cluster-level UserAdmin bindings carry an empty resource set. noResourceLookups expects
    // administrator to be the only UserAdmin on the running cluster scope.
    rbacClusters.assignRole(
            "User",
            USER_ADMINISTRATOR,
            "UserAdmin",
            kafkaScope.scope(),
            Collections.emptySet()
    );
    rbacClusters.assignRole(
            "User",
            USER_ADMINISTRATOR,
            "UserAdmin",
            clusterScope,
            Collections.emptySet()
    );
    rbacClusters.assignRole(
            "User",
            USER_ADMINISTRATOR,
            "UserAdmin",
            externalKsqlClusterScope,
            Collections.emptySet()
    );
    rbacClusters.assignRole(
            "User",
            USER_ADMINISTRATOR,
            "UserAdmin",
            externalConnectClusterScope,
            Collections.emptySet()
    );
    rbacClusters.assignRole(
            "User",
            USER_ADMINISTRATOR,
            "UserAdmin",
            externalSrClusterScope,
            Collections.emptySet()
    );

    // Builds the client authenticated as administrator, with the username also used as the
    // password. Every other client in the tests uses the same credential pattern.
    V2RbacRestApi rbacRestApi = V2RbacRetrofitFactory
            .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
                    USER_ADMINISTRATOR, USER_ADMINISTRATOR);

    // A literal "*" topic pattern for both administrator and admins makes any topic, such as
    // billing-paid, resolve to these two ResourceOwner principals.
    rbacClusters.assignRole(
            "User",
            USER_ADMINISTRATOR,
            "ResourceOwner",
            kafkaScope.scope(),
            Collections.singleton(new ResourcePattern("Topic", "*", LITERAL))
    );
    rbacClusters.assignRole(
            "Group",
            GROUP_ADMINS,
            "ResourceOwner",
            kafkaScope.scope(),
            Collections.singleton(new ResourcePattern("Topic", "*", LITERAL))
    );

    // The PREFIXED pattern "investing-" matches any topic starting with that text. topicLookups
    // relies on this: "investing-gold" and "investing-" match, but "investing" does not.
    rbacClusters.assignRole(
            "Group",
            GROUP_INVESTING_DEVS,
            "DeveloperRead",
            kafkaScope.scope(),
            Collections.singleton(new ResourcePattern("Topic", "investing-", PREFIXED))
    );

    // This binding is on the ksql scope, so it does not show up in lookups on kafkaClusterScope.
    // It does give investing_devs members a ksql entry in the known-cluster tests.
    rbacClusters.assignRole(
            "Group",
            GROUP_INVESTING_DEVS,
            "DeveloperRead",
            externalKsqlClusterScope,
            Collections.singleton(new ResourcePattern("KsqlCluster", "*", LITERAL))
    );

    // payroll_devs gets a "payroll-" topic prefix on the real cluster, which is the single pattern
    // test_getResourcesForGroupAllowedForAdmin expects.
    rbacClusters.assignRole(
            "Group",
            GROUP_PAYROLL_DEVS,
            "DeveloperRead",
            kafkaScope.scope(),
            Collections.singleton(new ResourcePattern("Topic", "payroll-", PREFIXED))
    );

    // The Connector binding sits on the connect scope, so it is left out of group lookups on
    // kafkaClusterScope.
    rbacClusters.assignRole(
            "Group",
            GROUP_PAYROLL_DEVS,
            "DeveloperRead",
            externalConnectClusterScope,
            Collections.singleton(new ResourcePattern("Connector", "*", LITERAL))
    );

    // Four LITERAL topics, which is the 4 leaves expected for special_developer in
    // resourcesForPrincipal. billing-invoices and investing-stocks also make it appear in
    // topicLookups.
    rbacClusters.assignRole(
            "User",
            USER_SPECIAL_DEVELOPER,
            "DeveloperRead",
            kafkaScope.scope(),
            Stream.of(
                    new ResourcePattern("Topic", "billing-invoices", LITERAL),
                    new ResourcePattern("Topic", "payroll-texas", LITERAL),
                    new ResourcePattern("Topic", "investing-stocks", LITERAL),
                    new ResourcePattern("Topic", "investing-bonds", LITERAL)
            ).collect(Collectors.toSet())
    );

    rbacClusters.assignRole(
            "User",
            USER_SPECIAL_DEVELOPER,
            "DeveloperRead",
            externalSrClusterScope,
            Collections.singleton(new ResourcePattern("Subject", "*", LITERAL))
    );

    // One direct topic plus the inherited investing- prefix from investing_devs gives the 2 leaves
    // expected for this user.
    rbacClusters.assignRole(
            "User",
            USER_INVESTING_SPECIAL_DEVELOPER,
            "DeveloperRead",
            kafkaScope.scope(),
            Stream.of(
                    new ResourcePattern("Topic", "billing-invoices", LITERAL)
            ).collect(Collectors.toSet())
    );

    rbacClusters.assignRole(
            "User",
            USER_INVESTING_SPECIAL_DEVELOPER,
            "DeveloperRead",
            externalKsqlClusterScope,
            Collections.singleton(new ResourcePattern("KsqlCluster", "*", LITERAL))
    );

    rbacClusters.assignRole(
            "User",
            USER_INVESTING_SPECIAL_DEVELOPER,
            "DeveloperRead",
            externalSrClusterScope,
            Collections.singleton(new ResourcePattern("Subject", "*", LITERAL))
    );

    // Returns the administrator client, which setupClass stores in the static field.
    return rbacRestApi;
  }

  /**
   * Stops LDAP, shuts down the clusters and frees the MDS port that setupClass reserved.
   */
  @AfterClass
  public static void teardownClass() {
    ldapServer.stop();
    rbacClusters.shutdown();

    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Runs the call synchronously and fails on any status other than 200 before reading the body.
   * The result is compared as a set, so order and duplicate names are ignored; a null body would
   * throw from the HashSet constructor.
   */
  private void verifyLookupReturnedPrincipalNames(
      Call<List<String>> request, Set<String> expected) throws Exception {
    Response<List<String>> response = request.execute();
    assertEquals(200, response.code());
    List<String> results = response.body();
    Set<String> resultSet = new HashSet<>(results);
    assertEquals(expected, resultSet);
  }

  /**
   * KafkaPrincipal's string form is type and name joined by a colon, matching the principal keys
   * the service returns.
   */
  private static String userPrincipalName(String username) {
    return new KafkaPrincipal("User", username).toString();
  }

  private static String groupPrincipalName(String groupName) {
    return new KafkaPrincipal("Group", groupName).toString();
  }

  /* builds a scope rooted at the given Kafka cluster */
  private static Scope.Builder newScope(String kafkaId) {
    // Each call returns a fresh builder, so the static scopes built from it do not share state.
    return new Scope.Builder().withKafkaCluster(kafkaId);
  }

  ///////////////////// Test Data Provider //////////////////////

  @DataProvider(parallel = true)
  public static Object[][] noResourceLookups() {
    // Expected DeveloperRead holders on the running cluster are the two users with direct topic
    // bindings and the two groups with prefix bindings. DeveloperWrite is never assigned, so its
    // expected set is empty.
    return new Object[][]{
            // if resource filters are all NULL, then lookup returns all principals, regardless of assigned resource
            // lookup ALL user / group Kafka cluster roles
            {"UserAdmin",
                    mkSet(userPrincipalName(USER_ADMINISTRATOR))
            },
            // lookup ALL user / group Kafka cluster role names
            {"DeveloperWrite",
                    mkSet()
            },
            // lookup ALL user / group Kafka cluster role names
            {"DeveloperRead",
                    mkSet(
                            userPrincipalName(USER_SPECIAL_DEVELOPER),
                            userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER),
                            groupPrincipalName(GROUP_PAYROLL_DEVS),
                            groupPrincipalName(GROUP_INVESTING_DEVS)
                    )
            }
    };
  }

  /**
   * @return array of data provider triples with form: (role name, topic name, expected
   * principals)
   */
  @DataProvider(parallel = true)
  public static Object[][] topicLookups() {
    // Worked cases: "investing-stocks" matches the investing- prefix and special_developer's
    // literal topic. "investing-" equals the prefix, so only the group matches. "billing-paid" is
    // covered only by the "*" ResourceOwner bindings, so its DeveloperRead set is empty.
    return new Object[][]{
            {"DeveloperRead",
                    "billing-invoices",
                    mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER), userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER))
            },
            {"DeveloperRead",
                    "investing-gold",
                    mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))
            },
            {"DeveloperRead",
                    "investing-stocks",
                    mkSet(
                            userPrincipalName(USER_SPECIAL_DEVELOPER),
                            groupPrincipalName(GROUP_INVESTING_DEVS)
                    )
            },
            {"DeveloperRead",
                    "investing-",
                    mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))
            },
            {"DeveloperRead",
                    "investing",
                    mkSet()
            },
            {"ResourceOwner",
                    "billing-paid",
                    mkSet(
                            userPrincipalName(USER_ADMINISTRATOR),
                            groupPrincipalName(GROUP_ADMINS)
                    )
            },
            {"DeveloperRead",
                    "billing-paid",
                    mkSet()
            }
    };
  }

  /**
   * Queries by role name only on kafkaClusterScope, so bindings on the literal "kafka1" scopes do
   * not appear.
   */
  @Test(dataProvider = "noResourceLookups")
  public void test_noResourceLookups(String roleName, Set<String> expected) throws Exception {
    verifyLookupReturnedPrincipalNames(
            userAdminRbacRestApi.getPrincipalsWithRole(roleName, kafkaClusterScope),
        expected);
  }

  /**
   * Lookup users/groups that have the given role on the given topic
   */
  @Test(dataProvider = "topicLookups")
  public void test_topicLookups(String roleName,
                                String topicName,
                                Set<String> expected) throws Exception {
    // Fixes the resource type to Topic and passes the topic name, so matches come from LITERAL,
    // PREFIXED and "*" patterns alike.
    verifyLookupReturnedPrincipalNames(
            userAdminRbacRestApi.getPrincipalsWithRoleOnResource(roleName,
                    "Topic", topicName, kafkaClusterScope),
        expected);
  }

  @DataProvider(parallel = true)
  public static Object[][] resourcesForPrincipal() {
    // leaves is the expected total number of resource patterns across all returned principals and
    // roles. For investing_payroll_developer it is 2, one prefix from each group and none of its
    // own.
    return new Object[][] {
            // for user investing_payroll_developer that has one role binding on group payroll_devs and another on group investing_devs
            {USER_INVESTING_PAYROLL_DEVELOPER,
              mkSet(groupPrincipalName(GROUP_PAYROLL_DEVS), groupPrincipalName(GROUP_INVESTING_DEVS)),
              2
            },
            // for user special_developer that has 4 topic resources on the Kafka cluster
            {USER_SPECIAL_DEVELOPER,
              mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER)),
              4
            },
            // for user investing_special_developer that has 1 topic resource of its own and 1 through group investing_devs on the Kafka cluster
            {USER_INVESTING_SPECIAL_DEVELOPER,
              mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_INVESTING_DEVS)),
              2
            }
    };
  }

  @Test(dataProvider = "resourcesForPrincipal")
  public void test_getResourcesForPrincipal(String principal, Set<String> principalsWithResources, Integer leaves) throws Exception {

    // The response maps each principal that contributes access, whether the user or one of its
    // groups, to a map of role name to resource patterns.
    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
            userAdminRbacRestApi.getResourcesForPrincipal(
                    userPrincipalName(principal),
                    kafkaClusterScope
            ).execute();
    assertEquals(200, response.code());
    Map<String, Map<String, List<ResourcePattern>>> results = response.body();
    // assert principals with assignments
    assertEquals(principalsWithResources, results.keySet());

    // Cross-checks the aggregate against the per-principal endpoints. Each role listed for a
    // principal must map to exactly the pattern list returned by the per-role lookup, compared as
    // ordered lists.
    for (String principalWithResources : results.keySet()) {
      Response<List<String>> response2 =
              userAdminRbacRestApi.getRoleNamesForPrincipal(
                  principalWithResources,
                  kafkaClusterScope
              ).execute();
      assertEquals(200, response2.code());
      List<String> roleNames = response2.body();

      // for roles associated to principal, assert role -> resources mapping is the same
      for (String roleName : roleNames) {
        Response<List<ResourcePattern>> response3 =
                userAdminRbacRestApi.getRoleResourcesForPrincipal(
                        principalWithResources,
                        roleName,
                        kafkaClusterScope
                ).execute();
        assertEquals(200, response3.code());
        List<ResourcePattern> bindings = response3.body();

        // If a listed role is missing from the aggregate map, get returns null and this assertion
        // fails unless the per-role list is also null.
        assertEquals(bindings, results.get(principalWithResources).get(roleName));
      }
    }

    // assert total number of returned resource patterns
    assertEquals(
        leaves.longValue(),
        results.values().stream().mapToInt(
            m -> m.values().stream().mapToInt(List::size).sum()
        ).sum()
    );
  }

  @DataProvider
  public static Object[][] rolebindingsForAllKnownClusters() {
    // Only the map keys are used to build the expected scopes. For investing_special_developer
    // that is the ksql and SR scopes, which with kafkaClusterScope added makes 3 expected scopes.
    return new Object[][] {
            {USER_INVESTING_DEVELOPER, ImmutableMap.of(externalKsqlClusterScope, mkSet(userPrincipalName(USER_INVESTING_DEVELOPER)))},
            {USER_PAYROLL_DEVELOPER, ImmutableMap.of(externalConnectClusterScope, mkSet(userPrincipalName(USER_PAYROLL_DEVELOPER)))},
            {USER_SPECIAL_DEVELOPER, ImmutableMap.of(externalSrClusterScope, mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER)))},
            {USER_INVESTING_SPECIAL_DEVELOPER, ImmutableMap.of(externalKsqlClusterScope, mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER)), externalSrClusterScope, mkSet(userPrincipalName(USER_ADMINISTRATOR)))}
    };
  }

  @Test(dataProvider = "rolebindingsForAllKnownClusters")
  public void test_rolebindingsForAllKnownClusters(String principal,
                                                    Map<Scope, Map<MdsScope, Set<String>>> scopesAndPrincipals) throws Exception {

    // Authenticated as the principal under test, so the test exercises the self lookup rather than
    // the admin's view.
    V2RbacRestApi selfRbacRestApi = V2RbacRetrofitFactory
            .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
                    principal, principal);

    // With a null cluster type, the expected scopes span ksql, connect, schema-registry and the
    // Kafka cluster together.
    Response<List<ScopeRoleBindingMapping>> response =
            selfRbacRestApi.rolebindingsForKnownClusters(
                    userPrincipalName(principal),
                    null
            ).execute();
    assertEquals(200, response.code());

    // compute expected scopes
    Set<Scope> expectedScopes = new HashSet<>(scopesAndPrincipals.keySet());
    // Every provider user has a binding on the running cluster, directly or through a group's
    // topic prefix, so that scope is always expected.
    expectedScopes.add(kafkaClusterScope.scope());

    List<ScopeRoleBindingMapping> results = response.body();

    // assert number of scopes
    String errorMessageFormat = "Expected %s scope(s) for '%s' principal, but got %s scope(s)";
    String errorMessage = String.format(errorMessageFormat, expectedScopes.size(), principal, results.size());
    // The size check together with the contains check below makes the returned scopes equal the
    // expected set, as long as no scope is repeated.
    assertEquals(errorMessage, expectedScopes.size(), results.size());

    for (ScopeRoleBindingMapping scopeRoleBindingMapping : results) {
      // test expected scope
      Scope scope = scopeRoleBindingMapping.scope().scope();
      errorMessageFormat = "Returned %s scope not expected for '%s' principal";
      errorMessage = String.format(errorMessageFormat, scope, principal);
      assertTrue(errorMessage, expectedScopes.contains(scope));

      // test actually assigned principals of each scope
      if (scope == kafkaClusterScope.scope()) {
        assertEquals(scopesAndPrincipals.get(scope), scopeRoleBindingMapping.rolebindings().keySet());
      }
    }
  }

  @DataProvider(parallel = true)
  public static Object[][] rolebindingsForSpecificClusterType() {
    // For KAFKA_CLUSTER no external scope is expected, and only kafkaClusterScope is added below,
    // so the expected count is 1.
    return new Object[][] {
            {USER_INVESTING_DEVELOPER, ClusterType.KSQL_CLUSTER, ImmutableSet.of(externalKsqlClusterScope)},
            {USER_PAYROLL_DEVELOPER, ClusterType.CONNECT_CLUSTER, ImmutableSet.of(externalConnectClusterScope)},
            {USER_SPECIAL_DEVELOPER, ClusterType.SCHEMA_REGISTRY_CLUSTER, ImmutableSet.of(externalSrClusterScope)},
            {USER_INVESTING_SPECIAL_DEVELOPER, ClusterType.KAFKA_CLUSTER, Collections.emptySet()}
    };
  }

  @Test(dataProvider = "rolebindingsForSpecificClusterType")
  public void test_rolebindingsForSpecificClusterType(String principal,
                                      ClusterType clusterType, Set<Scope> scopes) throws Exception {

    V2RbacRestApi selfRbacRestApi = V2RbacRetrofitFactory
            .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
                    principal, principal);

    Response<List<ScopeRoleBindingMapping>> response =
            selfRbacRestApi.rolebindingsForKnownClusters(
                    userPrincipalName(principal),
                    clusterType
            ).execute();
    assertEquals(200, response.code());

    // compute expected scopes
    Set<Scope> expectedScopes = new HashSet<>(scopes);
    // Adds the running cluster scope only when the Kafka cluster type is requested. For the other
    // types, only the external scope given by the provider is expected.
    if (clusterType == ClusterType.KAFKA_CLUSTER) {
      expectedScopes.add(kafkaClusterScope.scope());
    }

    List<ScopeRoleBindingMapping> results = response.body();

    String errorMessageFormat = "Expected %s scope(s) for '%s' principal, but got %s scope(s)";
    String errorMessage = String.format(errorMessageFormat, expectedScopes.size(), principal, results.size());
    assertEquals(errorMessage, expectedScopes.size(), results.size());

    for (ScopeRoleBindingMapping scopeRoleBindingMapping : results) {
      // test expected scope
      Scope scope = scopeRoleBindingMapping.scope().scope();
      errorMessageFormat = "Returned %s scope not expected for '%s' principal";
      errorMessage = String.format(errorMessageFormat, scope, principal);
      assertTrue(errorMessage, expectedScopes.contains(scope));

    }
  }

  @DataProvider(parallel = true)
  public static Object[][] rolebindingsForFullyQualifiedCluster() {
    // The last case targets the literal "kafka1" scope, whose only binding belongs to
    // administrator, and expects back a scope built with no clusters at all.
    return new Object[][] {
            {USER_INVESTING_DEVELOPER, externalKsqlClusterScope, externalKsqlClusterScope},
            {USER_PAYROLL_DEVELOPER, externalConnectClusterScope, externalConnectClusterScope},
            {USER_SPECIAL_DEVELOPER, externalSrClusterScope, externalSrClusterScope},
            {USER_INVESTING_SPECIAL_DEVELOPER, clusterScope, new Scope.Builder().build()}
    };
  }

  @Test(dataProvider = "rolebindingsForFullyQualifiedCluster")
  public void test_rolebindingsForFullyQualifiedCluster(String principal, Scope targetScope, Scope expectedScope) throws Exception {
    V2RbacRestApi selfRbacRestApi = V2RbacRetrofitFactory
            .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
                    principal, principal);

    // Sends the target scope in full and expects a single mapping whose scope equals
    // expectedScope.
    Response<ScopeRoleBindingMapping> response =
            selfRbacRestApi.rolebindingsForFullyQualifiedCluster(
                    userPrincipalName(principal),
                    new MdsScope(targetScope)
            ).execute();

    assertEquals(200, response.code());

    ScopeRoleBindingMapping result = response.body();
    String errorMessageFormat = "Returned %s scope not expected for '%s' principal";
    String errorMessage = String.format(errorMessageFormat, result.scope().scope(), principal);
    assertEquals(errorMessage, expectedScope, result.scope().scope());
  }

  /**
   * Uses the same cases as test_getResourcesForPrincipal but authenticates as the principal
   * itself, then checks its view against the admin client's per-role lookups. Those admin calls do
   * not assert their status and use the body directly.
   */
  @Test(dataProvider = "resourcesForPrincipal")
  public void test_getResourcesForSelf(String principal, Set<String> principalsWithResources, Integer leaves) throws Exception {

    // Use V2 API to lookup resources for currently authenticated user
    V2RbacRestApi selfRbacRestApi = V2RbacRetrofitFactory
            .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
                    principal, principal);

    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
            selfRbacRestApi.getResourcesForPrincipal(userPrincipalName(principal), kafkaClusterScope)
                    .execute();

    assertEquals(200, response.code());
    Map<String, Map<String, List<ResourcePattern>>> results = response.body();
    // assert principals with assignments
    assertEquals(principalsWithResources, results.keySet());

    for (String principalWithResources : results.keySet()) {
      List<String> roleNames = userAdminRbacRestApi.getRoleNamesForPrincipal(
              principalWithResources,
              kafkaClusterScope
      ).execute().body();

      // for roles associated to principal, assert role -> resources mapping is the same
      for (String roleName : roleNames) {
        List<ResourcePattern> bindings =
                userAdminRbacRestApi.getRoleResourcesForPrincipal(principalWithResources, roleName, kafkaClusterScope)
                        .execute().body();
        assertEquals(bindings, results.get(principalWithResources).get(roleName));
      }
    }

    // assert total number of returned resource patterns
    assertEquals(
            leaves.longValue(),
            results.values().stream().mapToInt(
                    m -> m.values().stream().mapToInt(List::size).sum()
            ).sum()
    );
  }

  /**
   * None of the three provider principals is payroll_developer, so each request asks about another
   * user and must get 403.
   */
  @Test(dataProvider = "resourcesForPrincipal")
  public void test_getResourcesForOthersBlocked(String principal, Set<String> principalsWithResources, Integer leaves) throws Exception {

    V2RbacRestApi blockedRbacRestApi = V2RbacRetrofitFactory
            .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
                    USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER);
    // try to use blockedRbacRestApi with another user
    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
            blockedRbacRestApi.getResourcesForPrincipal(userPrincipalName(principal), kafkaClusterScope)
                    .execute();
    assertEquals(403, response.code());
  }

  /**
   * payroll_developer is a member of payroll_devs, yet the lookup on that group is still expected
   * to return 403.
   */
  @Test
  public void test_getResourcesForGroupBlocked() throws Exception {

    V2RbacRestApi blockedRbacRestApi = V2RbacRetrofitFactory
            .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
                    USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER);
    // try to use blockedRbacRestApi with a group
    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
            blockedRbacRestApi.getResourcesForPrincipal(
                    groupPrincipalName(GROUP_PAYROLL_DEVS),
                    kafkaClusterScope
            ).execute();
    assertEquals(403, response.code());
  }

  /**
   * Expects only the "payroll-" topic pattern for the group, because its Connector binding is on
   * the connect scope, not on kafkaClusterScope.
   */
  @Test
  public void test_getResourcesForGroupAllowedForAdmin() throws Exception {
    V2RbacRestApi adminRbacRestApi = V2RbacRetrofitFactory
            .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
                    USER_ADMINISTRATOR, USER_ADMINISTRATOR);
    // the user admin may look up the resources of a group
    String group = groupPrincipalName(GROUP_PAYROLL_DEVS);
    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
            adminRbacRestApi.getResourcesForPrincipal(group, kafkaClusterScope)
                    .execute();
    assertEquals(200, response.code());
    assertEquals(
            ImmutableMap.of(
                    group, ImmutableMap.of(
                            "DeveloperRead",
                            ImmutableList.of(new ResourcePattern("Topic", "payroll-", PREFIXED))
                    )
            ),
            response.body()
    );
  }
}
