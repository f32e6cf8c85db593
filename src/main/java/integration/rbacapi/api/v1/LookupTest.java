package integration.rbacapi.api.v1;

import static java.util.Arrays.asList;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.Scope.Builder;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.awaitility.Awaitility;
import org.testng.ITest;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import retrofit2.Call;
import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;

/**
 * Exercise the highest level of API abstraction, ensure that RBAC logic is
 * implemented properly, particularly with respect to {@see ClusterType}
 * exposed Kafka-service abstractions.
 */
@Test(groups = "classParallelTests")
public class LookupTest implements ITest {

  /**
   * The PARTIAL_JSON values feed test_FieldsEscaped as principal and topic names.
   */
  public static final String
      GROUP_TYPE = "Group",
      USER_MDS_ADMINISTRATOR = "mdsUserAdministrator",
      USER_SR_ADMINISTRATOR = "schemaRegUserAdministrator",
      USER_ADMINISTRATOR = "administrator",
      USER_SECURITY_ADMIN = "sec_admin",
      PARTIAL_JSON_L_CURLY_BRACKET = "{",
      PARTIAL_JSON_L_SQ_BRACKET = "[",
      PARTIAL_JSON_QUOTE = "\"";
  /**
   * administrators group with ResourceOwner on all topics of the Kafka cluster,
   * and a user in that group
   */
  public static final String GROUP_ADMINS = "admins",
      USER_ADMINISTRATOR_IN_GROUP = "administrator_in_group";
  /**
   * all billing TOPIC resources
   */
  public static final String USER_BILLING_RESOURCE_OWNER = "billing_resource_owner";
  /**
   * all investing TOPIC resources
   */
  public static final String USER_INVESTING_RESOURCE_OWNER = "investing_resource_owner";
  /**
   * read-only operations on investing topics
   */
  public static final String GROUP_INVESTING_DEVS = "investing_devs",
      USER_INVESTING_DEVELOPER = "investing_developer";
  /**
   * read-only operations on payroll topics and on Connect connectors
   */
  public static final String GROUP_PAYROLL_DEVS = "payroll_devs",
      USER_PAYROLL_DEVELOPER = "payroll_developer";
  /**
   * read-only operations on payroll and investing topics
   */
  public static final String USER_INVESTING_PAYROLL_DEVELOPER = "investing_payroll_developer",
      USER_NO_ROLE = "no_role_user";
  /**
   * read-only operations on billing-invoices, payroll-texas, investing-stocks
   * and investing-bonds topics, and on Schema Registry subjects.
   */
  public static final String USER_SPECIAL_DEVELOPER = "special_developer",
      USER_INVESTING_SPECIAL_DEVELOPER = "investing_special_developer";
  /**
   * Broker principal.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * for the cluster identified by kafka1
   */
  private static final Scope EXTERNAL_KAFKA_CLUSTER_SCOPE =
      newScope("kafka1").build();
  /**
   * for the cluster identified by kafka1
   */
  private static final Scope EXTERNAL_KSQL_CLUSTER_SCOPE =
      newScope("kafka1").withCluster("ksql-cluster", "ksql1").build();
  /**
   * for the cluster identified by kafka1
   */
  private static final Scope EXTERNAL_CONNECT_CLUSTER_SCOPE =
      newScope("kafka1").withCluster("connect-cluster", "connect1").build();
  /**
   * for the cluster identified by kafka1
   */
  private static final Scope EXTERNAL_SR_CLUSTER_SCOPE =
      newScope("kafka1").withCluster("schema-registry-cluster", "sr1").build();

  /**
   * No binding is ever made on this cluster id, so lookups against it must return an empty scope
   * and no principals.
   */
  private static final Scope NO_ROLE_BUT_EXISTING_KAFKA_CLUSTER_SCOPE =
      newScope("kafka_should_not_have_any_roles_assigned_to_this_cluster").build();
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;
  private RbacClusters rbacClusters;
  private int actualMdsPort;
  private V1RbacRestApi userAdminRbacRestApi;

  private String quorum;
  /**
   * Data providers run in parallel, so each thread keeps its own test name, set just before each
   * method runs.
   */
  private ThreadLocal<String> testName = new ThreadLocal<>();

  /**
   * One row per quorum; each row becomes a separate test class instance through the factory.
   */
  @DataProvider
  public static Object[][] quorums() {
    return new Object[][] {
        {"kraft"},
    };
  }

  /**
   * The factory builds one test instance per quorum row, each with its own clusters and LDAP
   * server.
   */
  @Factory(dataProvider = "quorums")
  public LookupTest(String quorum) {
    this.quorum = quorum;
  }

  @BeforeClass
  public void setupClass() throws Exception {
    // The server starts with no users; setupUsersAndGroups creates every user and group the tests
    // use.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    final int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    QuorumTestInfo quorumTestInfo = new QuorumTestInfo(quorum);

    // The broker configuration points at the LDAP port just bound, with BROKER_USER as the broker
    // principal.
    rbacClusters = new RbacClusters(
        KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER), quorumTestInfo);
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // Must run after the LDAP client, the clusters and the MDS port are set. It creates entries
    // through ldapCrud, binds roles through rbacClusters and builds its client on actualMdsPort.
    userAdminRbacRestApi = setupUsersAndGroups(rbacClusters);

    // MDS may not be listening yet when the clusters are returned. Connection refusals are ignored
    // until a role-name call succeeds, for up to 30 seconds, before any test sends requests.
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> userAdminRbacRestApi.getRoleNames().execute().isSuccessful());
  }

  @AfterClass
  public void teardownClass() {
    ldapServer.stop();
    rbacClusters.shutdown();
    // Returns the MDS port looked up during setup.
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * KafkaPrincipal renders as "User:name". The response maps are keyed by this form, so
   * expectations must use it too.
   */
  private static String userPrincipalName(final String username) {
    return new KafkaPrincipal(KafkaPrincipal.USER_TYPE, username).toString();
  }

  /**
   * Renders as "Group:name", so group principals stay distinct from users with the same name.
   */
  private static String groupPrincipalName(final String groupName) {
    return new KafkaPrincipal(GROUP_TYPE, groupName).toString();
  }

  /**
   * Scope builder rooted at the given Kafka cluster.
   * @param kafkaId the kafka id to build results for
   */
  private static Scope.Builder newScope(final String kafkaId) {
    // The other cluster scopes are built by adding a named cluster under this Kafka cluster.
    return new Builder().withKafkaCluster(kafkaId);
  }

  /**
   * Creates the LDAP users and groups, assigns every role binding the tests expect, and returns a
   * client acting as "administrator".
   */
  public V1RbacRestApi setupUsersAndGroups(RbacClusters rbacClusters) throws Exception {
    final List<String> usernames = asList(
        // MDS user admins
        USER_MDS_ADMINISTRATOR,
        // administrator
        USER_ADMINISTRATOR,
        USER_ADMINISTRATOR_IN_GROUP,
        // SR administrator
        USER_SR_ADMINISTRATOR,
        BROKER_USER,
        // security-admin
        USER_SECURITY_ADMIN,
        // ResourceOwners for topic prefixes
        USER_INVESTING_RESOURCE_OWNER, USER_BILLING_RESOURCE_OWNER,
        // Users with roles granted only through their groups
        USER_INVESTING_DEVELOPER, USER_PAYROLL_DEVELOPER,
        // Users that are part of multiple groups
        USER_INVESTING_PAYROLL_DEVELOPER,
        // Users with multiple roles
        USER_SPECIAL_DEVELOPER,
        USER_INVESTING_SPECIAL_DEVELOPER,
        // Users with no role assigned
        USER_NO_ROLE
    );
    ldapCrud.createUsers(usernames);
    // Create groups and add users to them
    ldapCrud.createGroups(asList(
        GROUP_ADMINS,
        GROUP_INVESTING_DEVS,
        GROUP_PAYROLL_DEVS));
    // Group membership is the only source of roles for investing_developer and payroll_developer.
    // investing_payroll_developer belongs to both groups, and investing_special_developer combines
    // its group with direct bindings.
    ldapCrud.groupUsers(GROUP_ADMINS, USER_ADMINISTRATOR_IN_GROUP);
    ldapCrud.groupUsers(GROUP_INVESTING_DEVS,
        USER_INVESTING_DEVELOPER,
        USER_INVESTING_PAYROLL_DEVELOPER,
        USER_INVESTING_SPECIAL_DEVELOPER);
    ldapCrud.groupUsers(GROUP_PAYROLL_DEVS,
        USER_PAYROLL_DEVELOPER,
        USER_INVESTING_PAYROLL_DEVELOPER);

    // mds user admins
    final Scope mdsKafkaScope = Scope.kafkaClusterScope(rbacClusters.metadataClusterId());
    // UserAdmin here is on the metadata cluster scope, not on kafka1. The tests expect this user
    // to read other users' bindings across known clusters, yet to have no bindings of its own on
    // kafka1.
    rbacClusters.assignRole("User", USER_MDS_ADMINISTRATOR, "UserAdmin", mdsKafkaScope,
        Collections.emptySet());
    // administrator
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_KAFKA_CLUSTER_SCOPE,
        Collections.emptySet());
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_KAFKA_CLUSTER_SCOPE,
        Collections.emptySet());
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_KSQL_CLUSTER_SCOPE,
        Collections.emptySet());
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_CONNECT_CLUSTER_SCOPE,
        Collections.emptySet());
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_SR_CLUSTER_SCOPE,
        Collections.emptySet());
    // security-admin
    rbacClusters.assignRole("User", USER_SECURITY_ADMIN, "SecurityAdmin",
        EXTERNAL_KAFKA_CLUSTER_SCOPE,
        Collections.emptySet());
    // SR admin

    rbacClusters.assignRole(
        "User", USER_SR_ADMINISTRATOR,
        "UserAdmin", EXTERNAL_SR_CLUSTER_SCOPE, Collections.emptySet());
    // This client authenticates as "administrator", which holds UserAdmin on the kafka1, KSQL,
    // Connect and Schema Registry scopes. It becomes userAdminRbacRestApi, the caller for all
    // admin-side lookups and cross-checks.
    final V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        USER_ADMINISTRATOR,
        USER_ADMINISTRATOR);
    // "administrator"
    rbacClusters.assignRole("User",
        USER_ADMINISTRATOR, "ResourceOwner", EXTERNAL_KAFKA_CLUSTER_SCOPE,
        Collections.singleton(new ResourcePattern("Topic", "*", PatternType.LITERAL)));

    // "admins" group
    rbacClusters.assignRole("Group",
        GROUP_ADMINS, "ResourceOwner", EXTERNAL_KAFKA_CLUSTER_SCOPE,
        Collections.singleton(new ResourcePattern("Topic", "*", PatternType.LITERAL)));

    rbacClusters.assignRole(
        "Group",
        GROUP_INVESTING_DEVS,
        "DeveloperRead",
        EXTERNAL_KAFKA_CLUSTER_SCOPE,
        Collections.singleton(new ResourcePattern("Topic", "investing-", PatternType.PREFIXED))
    );
    rbacClusters.assignRole(
        "Group",
        GROUP_INVESTING_DEVS,
        "DeveloperRead",
        EXTERNAL_KSQL_CLUSTER_SCOPE,
        Collections.singleton(new ResourcePattern("KsqlCluster", "*", PatternType.LITERAL))
    );
    rbacClusters.assignRole(
        "Group",
        GROUP_PAYROLL_DEVS,
        "DeveloperRead",
        EXTERNAL_KAFKA_CLUSTER_SCOPE,
        Collections.singleton(new ResourcePattern("Topic", "payroll-", PatternType.PREFIXED))
    );
    rbacClusters.assignRole(
        "Group",
        GROUP_PAYROLL_DEVS,
        "DeveloperRead",
        EXTERNAL_CONNECT_CLUSTER_SCOPE,
        Collections.singleton(new ResourcePattern("Connector", "*", PatternType.LITERAL))
    );

    // Topic ResourceOwners
    rbacClusters.assignRole(
        "User",
        USER_INVESTING_RESOURCE_OWNER,
        "ResourceOwner",
        EXTERNAL_KAFKA_CLUSTER_SCOPE,
        Collections.singleton(new ResourcePattern("Topic", "investing-", PatternType.PREFIXED))
    );
    rbacClusters.assignRole(
        "User",
        USER_BILLING_RESOURCE_OWNER,
        "ResourceOwner",
        EXTERNAL_KAFKA_CLUSTER_SCOPE,
        Collections.singleton(new ResourcePattern("Topic", "billing-", PatternType.PREFIXED))
    );

    // user with concrete topic's ACLs
    rbacClusters.assignRole(
        "User",
        USER_SPECIAL_DEVELOPER,
        "DeveloperRead",
        EXTERNAL_KAFKA_CLUSTER_SCOPE,
        Stream.of(
                new ResourcePattern("Topic", "billing-invoices", PatternType.LITERAL),
                new ResourcePattern("Topic", "payroll-texas", PatternType.LITERAL),
                new ResourcePattern("Topic", "investing-stocks", PatternType.LITERAL),
                new ResourcePattern("Topic", "investing-bonds", PatternType.LITERAL))
            .collect(Collectors.toSet()));
    // This Subject binding sits in the Schema Registry scope. It shows up in Schema Registry
    // lookups but not in Kafka-scope resource lists.
    rbacClusters.assignRole(
        "User",
        USER_SPECIAL_DEVELOPER,
        "DeveloperRead",
        EXTERNAL_SR_CLUSTER_SCOPE,
        Collections.singleton(new ResourcePattern("Subject", "*", PatternType.LITERAL)));

    // Besides this literal topic, this user inherits the investing- prefix and the KSQL binding
    // from investing_devs, which is why Kafka and KSQL lookups report both the user and the group.
    rbacClusters.assignRole(
        "User",
        USER_INVESTING_SPECIAL_DEVELOPER,
        "DeveloperRead",
        EXTERNAL_KAFKA_CLUSTER_SCOPE,
        Stream.of(
            new ResourcePattern("Topic", "billing-invoices", PatternType.LITERAL)
        ).collect(Collectors.toSet()));
    rbacClusters.assignRole(
        "User",
        USER_INVESTING_SPECIAL_DEVELOPER,
        "DeveloperRead",
        EXTERNAL_KSQL_CLUSTER_SCOPE,
        Collections.singleton(new ResourcePattern("KsqlCluster", "*", PatternType.LITERAL))
    );
    rbacClusters.assignRole(
        "User",
        USER_INVESTING_SPECIAL_DEVELOPER,
        "DeveloperRead",
        EXTERNAL_SR_CLUSTER_SCOPE,
        Collections.singleton(new ResourcePattern("Subject", "*", PatternType.LITERAL)));

    return rbacRestApi;
  }

  /**
   * General purpose verifier that executes the given request and compares the
   * returned principal names with the expected ones.
   */
  private void verifyLookupReturnedPrincipalNames(
      Call<List<String>> request,
      Set<String> expected) throws Exception {
    final Response<List<String>> response = request.execute();
    assertEquals(response.code(), 200);
    final List<String> results = response.body();
    // Converting to a set makes the check ignore order and duplicates in the returned list.
    final Set<String> resultSet = new HashSet<>(results);
    assertEquals(resultSet, expected);
  }

  /**
   * Rows run concurrently and only read state prepared in setupClass.
   */
  @DataProvider(parallel = true)
  public static Object[][] noResourceLookups() {
    return new Object[][] {
        // 1. lookup UserAdmins on the Kafka cluster entities
        // Only "administrator" should be in the result list
        {"UserAdmin", Set.of(userPrincipalName(USER_ADMINISTRATOR))},
        // 2. there are no roles granted with "DeveloperWrite" on the Kafka cluster
        {"DeveloperWrite", Set.of()},
        // 3. "DeveloperRead" is granted to users and to groups on the Kafka cluster
        // We need to verify now that groups are reported separately from users
        {"DeveloperRead", Set.of(
            userPrincipalName(USER_SPECIAL_DEVELOPER),
            userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER),
            groupPrincipalName(GROUP_PAYROLL_DEVS),
            groupPrincipalName(GROUP_INVESTING_DEVS))
        }
    };
  }

  @Test(dataProvider = "noResourceLookups")
  public void test_noResourceLookups(
      String roleName,
      Set<String> expected) throws Exception {
    // With no resource given, every principal holding the role anywhere in the kafka1 scope is
    // returned. Groups come back as Group: principals and are not expanded to their members.
    verifyLookupReturnedPrincipalNames(
        userAdminRbacRestApi.getPrincipalsWithRole(roleName, new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)),
        expected
    );
  }

  @DataProvider(parallel = true)
  public static Object[][] topicLookups() {
    return new Object[][]{
        // "special_developer" and "investing_special_developer" are granted DeveloperRead on 'billing-invoices'
        {"DeveloperRead", "billing-invoices", Set.of(
            userPrincipalName(USER_SPECIAL_DEVELOPER),
            userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER)
        )},
        // investing devs
        {"DeveloperRead", "investing-gold", Set.of(groupPrincipalName(GROUP_INVESTING_DEVS))},
        // investing devs "special_developer"
        {"DeveloperRead", "investing-stocks", Set.of(
            userPrincipalName(USER_SPECIAL_DEVELOPER),
            groupPrincipalName(GROUP_INVESTING_DEVS)
        )},
        // investing devs and not "special_developer" because there is no such topic prefix
        {"DeveloperRead", "investing-", Set.of(groupPrincipalName(GROUP_INVESTING_DEVS))},
        // the "investing-" prefix does not match the "investing" topic, so no devs.
        {"DeveloperRead", "investing", Set.of()},

        /*
        Note that another set of tests deals with "administrator" and "administrator_in_group", "investing_resource_owner",
         "billing_resource_owner" - they have "ResourceOwner" role granted on specific topic prefix,
         "billing-" or "investing-" or just "*" for "administrator"
         */
        {
            "ResourceOwner",
            "billing-paid",
            Set.of(userPrincipalName(USER_ADMINISTRATOR),
                groupPrincipalName(GROUP_ADMINS),
                userPrincipalName(USER_BILLING_RESOURCE_OWNER))
        },
        // in absence of any role binding with "DeveloperRead" on "billing-paid",
        // no user will be returned
        {"DeveloperRead", "billing-paid", Set.of()}
    };
  }

  @Test(dataProvider = "topicLookups")
  public void test_topicLookups(
      String roleName,
      String topicName,
      Set<String> expectedPrincipals) throws Exception {
    // A topic matches literal and prefixed bindings alike. investing-stocks is matched by
    // special_developer's literal pattern and by the investing- prefix. "investing" is matched by
    // neither, because the prefix includes the dash.
    verifyLookupReturnedPrincipalNames(
        userAdminRbacRestApi.getPrincipalsWithRoleOnResource(
            roleName,
            "Topic",
            topicName,
            new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)),
        expectedPrincipals
    );
  }

  @DataProvider(parallel = true)
  public static Object[][] resourcesForPrincipal() {
    // Each row is the user, the principals that should key the response (the user and/or its
    // groups), and the leaf count. Bindings in the KSQL, Connect and Schema Registry scopes are
    // outside the queried Kafka scope. They never add to these numbers.
    return new Object[][]{
        // Principal case 1
        {
            USER_INVESTING_PAYROLL_DEVELOPER,
            Set.of(groupPrincipalName(GROUP_PAYROLL_DEVS), groupPrincipalName(GROUP_INVESTING_DEVS)),
            2 // Number of leaf entries from the hierarchy
        },
        // Principal case 2
        {
            USER_SPECIAL_DEVELOPER,
            Set.of(userPrincipalName(USER_SPECIAL_DEVELOPER)),
            4
        },
        // Principal case 3
        {
            USER_INVESTING_SPECIAL_DEVELOPER,
            Set.of(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_INVESTING_DEVS)),
            2
        }
    };
  }

  @Test(dataProvider = "resourcesForPrincipal")
  public void test_getResourcesForPrincipal(
      final String principal,
      final Set<String> principalsWithResources,
      final Integer expectedLeafs)
      throws Exception {
    final Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        userAdminRbacRestApi.getResourcesForPrincipal(
            userPrincipalName(principal),
            new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute();
    assertEquals(response.code(), 200);
    final Map<String, Map<String, List<ResourcePattern>>> results = response.body();
    assertEquals(results.keySet(), principalsWithResources);
    // Verify the results with the call to get the roleResources
    for (final String principalWithResources : results.keySet()) {
      // The combined response must agree list-for-list, order included, with the per-role endpoint
      // for every role of every returned principal.
      final List<String> roleNames =
          userAdminRbacRestApi.getRoleNamesForPrincipal(
              principalWithResources,
              new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute().body();
      for (final String roleName : roleNames) {
        final List<ResourcePattern> bindings = userAdminRbacRestApi.getRoleResourcesForPrincipal(
            principalWithResources,
            roleName,
            new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute().body();
        assertEquals(
            results.get(principalWithResources).get(roleName),
            bindings
        );
      }
    }
    // sanity check directly on our layered hierarchy leaves.
    final long actualLeafs =
        results.values().stream().mapToInt(m -> m.values().stream().mapToInt(List::size).sum()).sum();
    assertEquals(actualLeafs, expectedLeafs.longValue());
  }

  @DataProvider(parallel = true)
  public static Object[][] allowedLookupRolebindingsForAllKnownClusters() {
    Object[][] selfCalls = new Object[][]{
        // case 0: "investing_devs" group should be reported for scoped entitied Kafka cluster and
        // KSQL clusters for specific logical KSQL cluster named "ksql1"
        {USER_INVESTING_DEVELOPER, USER_INVESTING_DEVELOPER,
            ImmutableMap.of(
                EXTERNAL_KSQL_CLUSTER_SCOPE, Set.of(groupPrincipalName(GROUP_INVESTING_DEVS)),
                EXTERNAL_KAFKA_CLUSTER_SCOPE, Set.of(groupPrincipalName(GROUP_INVESTING_DEVS))
            )},
        // case 1: "payroll_devs" reported for scoped entitied Kafka cluster and Connect clusters
        {USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER,
            ImmutableMap.of(
                EXTERNAL_CONNECT_CLUSTER_SCOPE, Set.of(groupPrincipalName(GROUP_PAYROLL_DEVS)),
                EXTERNAL_KAFKA_CLUSTER_SCOPE, Set.of(groupPrincipalName(GROUP_PAYROLL_DEVS))
            )},
        // case 2: only direct rolebindings are reported for SchemaRegistry cluster and Kafka cluster
        {USER_SPECIAL_DEVELOPER, USER_SPECIAL_DEVELOPER,
            ImmutableMap.of(
                EXTERNAL_SR_CLUSTER_SCOPE, Set.of(userPrincipalName(USER_SPECIAL_DEVELOPER)),
                EXTERNAL_KAFKA_CLUSTER_SCOPE, Set.of(userPrincipalName(USER_SPECIAL_DEVELOPER))
            )},
        {USER_INVESTING_SPECIAL_DEVELOPER, USER_INVESTING_SPECIAL_DEVELOPER,
            ImmutableMap.of(
                // KSQL cluster is included
                EXTERNAL_KSQL_CLUSTER_SCOPE, Set.of(
                    userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_INVESTING_DEVS)),
                // Schema Registry is included
                EXTERNAL_SR_CLUSTER_SCOPE, Set.of(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER)),
                EXTERNAL_KAFKA_CLUSTER_SCOPE, Set.of(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER),
                    groupPrincipalName(GROUP_INVESTING_DEVS))
            )},
        // case 5: no cluster hierarchy exists for "no_role" user
        {USER_NO_ROLE, USER_NO_ROLE, Collections.emptyMap()}
    };

    // Each of the 5 templates is repeated with the broker user and the MDS administrator as
    // caller, giving 5 + 2 × 5 = 15 rows. Arrays.copyOf copies only the row array, so the
    // expectation objects are shared between copies. Only index 0, the caller, is replaced.
    final List<Object[]> testData = Arrays.stream(selfCalls).collect(Collectors.toList());
    // Repeat each self call with the super-user principals as callers
    for (final Object[] template : selfCalls) {
      for (final String uberAdmin : new String[]{BROKER_USER, USER_MDS_ADMINISTRATOR}) {
        // copy the template
        final Object[] suCopy = Arrays.copyOf(template, template.length);
        // replace the calling user
        suCopy[0] = uberAdmin;
        testData.add(suCopy);
      }
    }
    return testData.toArray(new Object[0][]);
  }

  @Test(dataProvider = "allowedLookupRolebindingsForAllKnownClusters")
  public void test_allowedLookupRolebindingsForAllKnownClusters(
      final String callingUser,
      final String targetUser,
      // Multiple scopes are reported when request is made
      // for all known cluster scopes
      final Map<Scope, Set<String>> expectedScopesAndPrincipals)
      throws Exception {
    // *** Basic allowed scenarios *** //
    final V1RbacRestApi selfRbacRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        callingUser,
        callingUser);
    final Response<List<ScopeRoleBindingMapping>> response =
        selfRbacRestApi.rolebindingsForKnownClusters(
            userPrincipalName(targetUser),
            null).execute();
    assertEquals(response.code(), 200);
    final List<ScopeRoleBindingMapping> results = response.body();
    // With the size check, every returned scope must be one of the expected ones. The results
    // therefore match the expected set unless a scope comes back twice.
    final Set<Scope> expectedScopes = new HashSet<>(expectedScopesAndPrincipals.keySet());
    assertEquals(results.size(), expectedScopes.size());
    // Verify expectation and reality
    for (ScopeRoleBindingMapping scopeRoleBindingMapping : results) {
      final io.confluent.security.authorizer.Scope actualScope = scopeRoleBindingMapping.scope().scope();
      assertTrue(
          expectedScopes.contains(actualScope),
          String.format("Returned %s scope not expected for '%s' principal", actualScope, callingUser));
      final Set<String> expectedUsers = expectedScopesAndPrincipals.get(actualScope);
      // The rolebindings map is keyed by principal name, so this compares which users and groups
      // hold bindings, not the roles themselves.
      final Set<String> actualUsers = scopeRoleBindingMapping.rolebindings().keySet();
      assertEquals(actualUsers, expectedUsers);
    }
  }

  @DataProvider(parallel = true)
  public static Object[][] deniedLookupRolebindingsForAllKnownClusters() {
    return new Object[][] {
        // **** Denied scenarios ****
        // investing_developer cannot check payroll_developer cluster hierarchy
        {USER_INVESTING_DEVELOPER, USER_PAYROLL_DEVELOPER},
        // administrator_in_group cannot check payroll_developer cluster hierarchy
        {USER_ADMINISTRATOR_IN_GROUP, USER_PAYROLL_DEVELOPER},
        // Schema Registry user admin cannot check investing_special_developer cluster hierarchy
        {USER_SR_ADMINISTRATOR, USER_INVESTING_SPECIAL_DEVELOPER},
        // no_role_user cannot check payroll_developer cluster hierarchy
        {USER_NO_ROLE, USER_PAYROLL_DEVELOPER}
    };
  }

  @Test(dataProvider = "deniedLookupRolebindingsForAllKnownClusters")
  public void test_deniedLookupRolebindingsForAllKnownClusters(
      final String callingUser,
      final String targetUser
  ) throws Exception {
    final V1RbacRestApi selfRbacRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        callingUser,
        callingUser);
    final Response<List<ScopeRoleBindingMapping>> response =
        selfRbacRestApi.rolebindingsForKnownClusters(
            userPrincipalName(targetUser),
            null).execute();
    assertEquals(response.code(), 403);
  }

  @DataProvider(parallel = true)
  public static Object[][] positiveRolebindingsForSpecificClusterType() {
    Object[][] selfCalls = new Object[][]{
        // case 1: "investing_devs" group binding on the logical KSQL cluster "ksql1"
        {
            // calling user
            USER_INVESTING_DEVELOPER,
            USER_INVESTING_DEVELOPER,
            ClusterType.KSQL_CLUSTER,
            // which scopes are returned
            ImmutableSet.of(EXTERNAL_KSQL_CLUSTER_SCOPE)
        },
        // case 2: "payroll_devs" reported for the Connect cluster
        {
            // calling user
            USER_PAYROLL_DEVELOPER,
            USER_PAYROLL_DEVELOPER,
            ClusterType.CONNECT_CLUSTER,
            // which scopes are returned
            ImmutableSet.of(EXTERNAL_CONNECT_CLUSTER_SCOPE)
        },
        // case 3: direct rolebindings are reported for the SchemaRegistry cluster
        {
            // calling user
            USER_SPECIAL_DEVELOPER,
            USER_SPECIAL_DEVELOPER,
            ClusterType.SCHEMA_REGISTRY_CLUSTER,
            // which scopes are returned
            ImmutableSet.of(EXTERNAL_SR_CLUSTER_SCOPE)
        },
        // case 4: For KafkaCluster only display logical Kafka cluster scope
        {
            // calling user
            USER_INVESTING_SPECIAL_DEVELOPER,
            // receiving user
            USER_INVESTING_SPECIAL_DEVELOPER,
            ClusterType.KAFKA_CLUSTER,
            // which scopes are returned
            ImmutableSet.of(EXTERNAL_KAFKA_CLUSTER_SCOPE)
        },
        // case 5: no cluster hierarchy exists for "no_role" user
        {
            // calling user
            USER_NO_ROLE,
            USER_NO_ROLE,
            ClusterType.KAFKA_CLUSTER,
            // which scopes are returned
            Collections.emptySet()
        }
    };

    // Same expansion as the all-clusters provider: 5 self calls plus 10 super-user copies gives 15
    // rows. Only the caller changes; the target and expected scopes are shared.
    final List<Object[]> testData = Arrays.stream(selfCalls).collect(Collectors.toList());
    // Repeat each self call with the super-user principals as callers
    for (final Object[] template : selfCalls) {
      for (final String uberAdmin : new String[]{BROKER_USER, USER_MDS_ADMINISTRATOR}) {
        // copy the template
        final Object[] suCopy = Arrays.copyOf(template, template.length);
        // replace the calling user
        suCopy[0] = uberAdmin;
        testData.add(suCopy);
      }
    }
    return testData.toArray(new Object[0][]);
  }

  @Test(dataProvider = "positiveRolebindingsForSpecificClusterType")
  public void test_rolebindingsForSpecificClusterType(
      // Calling MDS user name
      final String callingPrincipal,
      final String targetPrincipal,
      final ClusterType clusterType,
      final Set<Scope> expectedScopes) throws Exception {
    // *** Basic allowed scenarios *** //
    final V1RbacRestApi selfRbacRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        callingPrincipal,
        callingPrincipal);
    final Response<List<ScopeRoleBindingMapping>> response =
        selfRbacRestApi.rolebindingsForKnownClusters(
            userPrincipalName(targetPrincipal),
            clusterType).execute();
    assertEquals(response.code(), 200);
    final List<ScopeRoleBindingMapping> results = response.body();
    assertEquals(results.size(), expectedScopes.size());
    for (ScopeRoleBindingMapping scopeRoleBindingMapping : results) {
      final Scope scope = scopeRoleBindingMapping.scope().scope();
      assertTrue(
          expectedScopes.contains(scope),
          String.format("Returned %s scope not expected for '%s' principal", scope, callingPrincipal));
    }
  }

  @DataProvider(parallel = true)
  public static Object[][] allowedRolebindingsForFullyQualifiedCluster() {
    // Rows are caller, target, requested scope, expected scope and expected principals. When the
    // target has no binding in the requested scope, the response carries an empty Scope built with
    // no clusters. The row is then a success with an empty principal set, not a 403.
    return new Object[][]{
        // **** Allowed scenarios ****
        // case 0: Happy
        // investing_dev can resolve own KSQL cluster hierarchy
        {USER_INVESTING_DEVELOPER, USER_INVESTING_DEVELOPER,
            EXTERNAL_KSQL_CLUSTER_SCOPE, EXTERNAL_KSQL_CLUSTER_SCOPE,
            Set.of(groupPrincipalName(GROUP_INVESTING_DEVS))},
        // case 1: Happy
        // Connect cluster request
        {USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER,
            EXTERNAL_CONNECT_CLUSTER_SCOPE, EXTERNAL_CONNECT_CLUSTER_SCOPE,
            Set.of(groupPrincipalName(GROUP_PAYROLL_DEVS))},
        // case 2: Happy
        // Schema Registry cluster request
        {USER_SPECIAL_DEVELOPER, USER_SPECIAL_DEVELOPER,
            EXTERNAL_SR_CLUSTER_SCOPE, EXTERNAL_SR_CLUSTER_SCOPE,
            Set.of(userPrincipalName(USER_SPECIAL_DEVELOPER))},
        // case 3: Considered Happy
        // Kafka cluster request returns logical cluster information
        {USER_INVESTING_SPECIAL_DEVELOPER, USER_INVESTING_SPECIAL_DEVELOPER,
            EXTERNAL_KAFKA_CLUSTER_SCOPE,
            EXTERNAL_KAFKA_CLUSTER_SCOPE,
            Set.of(
                groupPrincipalName(GROUP_INVESTING_DEVS),
                userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER)
            )},
        // case 4: Happy
        // security admin "sec_admin" for Kafka cluster returns Kafka cluster scope
        {USER_SECURITY_ADMIN, USER_SECURITY_ADMIN,
            EXTERNAL_KAFKA_CLUSTER_SCOPE,
            EXTERNAL_KAFKA_CLUSTER_SCOPE,
            Set.of(userPrincipalName(USER_SECURITY_ADMIN))},
        // case 5 Sad: no role bindings for "no_role" user
        {USER_NO_ROLE, USER_NO_ROLE, EXTERNAL_KAFKA_CLUSTER_SCOPE,
            new Builder().build(), Collections.emptySet()},
        // case 6 Sad: broker user has no role bindings on the Kafka cluster
        {BROKER_USER, BROKER_USER,
            EXTERNAL_KAFKA_CLUSTER_SCOPE, new Builder().build(), Collections.emptySet()},
        // case 7 Sad: MDS admin has no role bindings on the Kafka cluster
        {USER_MDS_ADMINISTRATOR, USER_MDS_ADMINISTRATOR,
            EXTERNAL_KAFKA_CLUSTER_SCOPE,
            new Builder().build(), Collections.emptySet()},

        // **** Admins allowed to read target user role hierarchies
        // case 8 Happy, broker user can read User role hierarchy
        {BROKER_USER, USER_INVESTING_DEVELOPER,
            EXTERNAL_KSQL_CLUSTER_SCOPE,
            EXTERNAL_KSQL_CLUSTER_SCOPE,
            Set.of(groupPrincipalName(GROUP_INVESTING_DEVS))},
        // case 9
        {USER_SECURITY_ADMIN, USER_ADMINISTRATOR,
            EXTERNAL_KAFKA_CLUSTER_SCOPE, EXTERNAL_KAFKA_CLUSTER_SCOPE,
            Set.of(userPrincipalName(USER_ADMINISTRATOR))},

        // case 10: KSQL cluster has no role bindings for the "no_role" user
        {BROKER_USER, USER_NO_ROLE,
            EXTERNAL_KSQL_CLUSTER_SCOPE,
            new Builder().build(),
            Collections.emptySet()},

        // case 12: Sad:
        // test that path-non-related Kafka cluster has no role bindings
        {BROKER_USER, USER_NO_ROLE,
            NO_ROLE_BUT_EXISTING_KAFKA_CLUSTER_SCOPE,
            new Builder().build(),
            Collections.emptySet()},
        // case 13: Sad:
        // test that receiving-principal logical cluster is empty even though another
        // has role bindings
        {BROKER_USER, USER_INVESTING_DEVELOPER,
            NO_ROLE_BUT_EXISTING_KAFKA_CLUSTER_SCOPE,
            new Builder().build(),
            Collections.emptySet()},

        // **** Schema Registry admin ****
        // case 14: Happy, SchemaRegistryAdmin is able to read user role hierarchy of SR user
        {USER_SR_ADMINISTRATOR, USER_INVESTING_SPECIAL_DEVELOPER,
            EXTERNAL_SR_CLUSTER_SCOPE,
            EXTERNAL_SR_CLUSTER_SCOPE,
            Set.of(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER))},
        // Sad, SchemaRegistryAdmin gets no role bindings for a non-Schema Registry user
        {USER_SR_ADMINISTRATOR, USER_PAYROLL_DEVELOPER,
            EXTERNAL_SR_CLUSTER_SCOPE, new Builder().build(),
            Collections.emptySet()}};
  }

  @Test(dataProvider = "allowedRolebindingsForFullyQualifiedCluster")
  public void test_allowedRolebindingsForFullyQualifiedCluster(
      // Calling MDS user name
      final String callingPrincipal,
      final String targetPrincipal,
      final Scope targetScope,
      final Scope expectedScope,
      final Set<String> expectedPrincipals) throws Exception {
    // *** Basic allowed scenarios *** //
    final V1RbacRestApi selfRbacRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        callingPrincipal,
        callingPrincipal);
    final Response<ScopeRoleBindingMapping> response =
        selfRbacRestApi.rolebindingsForPrincipalInScope(
            userPrincipalName(targetPrincipal),
            new MdsScope(targetScope)).execute();
    assertEquals(response.code(), 200);
    final ScopeRoleBindingMapping result = response.body();
    // The scope in the body equals the requested scope only when bindings exist. Otherwise it is
    // the empty Scope.
    assertEquals(result.scope().scope(), expectedScope);
    final Set<String> actualUsers = result.rolebindings().keySet();
    assertEquals(actualUsers, expectedPrincipals);
  }

  @DataProvider(parallel = true)
  public static Object[][] deniedChecksRolebindingsForFullyQualifiedCluster() {
    // These callers are expected to get 403. The MDS administrator holds UserAdmin only on the
    // metadata cluster, and is refused here for another user's KSQL scope. The same user is still
    // used as a super-user caller in the all-known-clusters providers.
    return new Object[][] {
        // MDS user developer cannot read others roles
        {USER_NO_ROLE, USER_PAYROLL_DEVELOPER, EXTERNAL_CONNECT_CLUSTER_SCOPE},
        // MDS user developer cannot read others roles
        {USER_INVESTING_DEVELOPER, USER_PAYROLL_DEVELOPER, EXTERNAL_CONNECT_CLUSTER_SCOPE},
        // MDS user admin cannot read another developer's roles
        {USER_MDS_ADMINISTRATOR, USER_INVESTING_DEVELOPER, EXTERNAL_KSQL_CLUSTER_SCOPE},
        // Schema Registry admins are not allowed to read other than schema registry principals
        {USER_SR_ADMINISTRATOR, USER_INVESTING_SPECIAL_DEVELOPER, EXTERNAL_CONNECT_CLUSTER_SCOPE}
    };
  }

  @Test(dataProvider = "deniedChecksRolebindingsForFullyQualifiedCluster")
  public void test_deniedChecksRolebindingsForFullyQualifiedCluster(
      final String callingPrincipal,
      final String targetPrincipal,
      final Scope targetScope
  ) throws Exception {
    final V1RbacRestApi selfRbacRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        callingPrincipal,
        callingPrincipal);
    final Response<ScopeRoleBindingMapping> response =
        selfRbacRestApi.rolebindingsForPrincipalInScope(
            userPrincipalName(targetPrincipal),
            new MdsScope(targetScope)).execute();
    assertEquals(response.code(), 403);
  }

  @Test(dataProvider = "resourcesForPrincipal")
  public void test_getResourcesForSelf(
      final String principal,
      final Set<String> principalsWithResources,
      final Integer expectedLeafs)
      throws Exception {
    final V1RbacRestApi selfRbacRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        principal,
        principal);
    final Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        selfRbacRestApi.getResourcesForPrincipal(
            userPrincipalName(principal),
            new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute();
    assertEquals(200, response.code());
    final Map<String, Map<String, List<ResourcePattern>>> results = response.body();
    assertEquals(results.keySet(), principalsWithResources);
    // Verify the results with the call to get the roleResources
    for (final String principalWithResources : results.keySet()) {
      // The returned keys include group principals, and test_getResourcesForGroupBlocked expects a
      // developer to get 403 when it asks about its own group, so the cross-check runs through the
      // administrator client rather than the caller's own client.
      final List<String> roleNames =
          userAdminRbacRestApi.getRoleNamesForPrincipal(
              principalWithResources,
              new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute().body();
      for (final String roleName : roleNames) {
        final List<ResourcePattern> bindings = userAdminRbacRestApi.getRoleResourcesForPrincipal(
            principalWithResources,
            roleName,
            new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute().body();
        assertEquals(
            results.get(principalWithResources).get(roleName),
            bindings
        );
      }
    }
    final long actualLeafs =
        results.values().stream().mapToInt(m -> m.values().stream().mapToInt(List::size).sum()).sum();
    assertEquals(actualLeafs, expectedLeafs.longValue());
  }

  /**
   * A developer cannot query another user's role hierarchy
   *
   * @throws Exception
   */
  @Test(dataProvider = "resourcesForPrincipal")
  public void test_getResourcesForOthersBlocked(
      final String principal,
      final Set<String> principalsWithResources,
      final Integer leaves)
      throws Exception {
    // The caller is fixed to payroll_developer, and none of the resourcesForPrincipal users is
    // that user, so every row queries someone else.
    final V1RbacRestApi blockedRbacRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        USER_PAYROLL_DEVELOPER,
        USER_PAYROLL_DEVELOPER);
    final Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        blockedRbacRestApi.getResourcesForPrincipal(
            userPrincipalName(principal),
            new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute();
    assertEquals(response.code(), 403);
  }

  /**
   * A developer cannot query a Group role hierarchy, even of his own group
   *
   * @throws Exception
   */
  @Test
  public void test_getResourcesForGroupBlocked() throws Exception {
    final V1RbacRestApi blockedRbacRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        USER_PAYROLL_DEVELOPER,
        USER_PAYROLL_DEVELOPER);
    final Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        blockedRbacRestApi.getResourcesForPrincipal(
            groupPrincipalName(GROUP_PAYROLL_DEVS),
            new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute();
    assertEquals(response.code(), 403);
  }

  /**
   * The administrator can query a Group role hierarchy
   *
   * @throws Exception
   */
  @Test
  public void test_getResourcesForGroupAllowedForAdmin() throws Exception {
    final V1RbacRestApi adminRbacRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        USER_ADMINISTRATOR,
        USER_ADMINISTRATOR);
    final String group = groupPrincipalName(GROUP_PAYROLL_DEVS);
    final Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        adminRbacRestApi.getResourcesForPrincipal(
            group,
            new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute();
    assertEquals(response.code(), 200);
    final Map<String, Map<String, List<ResourcePattern>>> body = response.body();
    // payroll_devs also has a Connect binding, but only its Kafka-scope binding is expected
    // because the request names the kafka1 scope.
    assertEquals(
        body,
        ImmutableMap.of(group,
            ImmutableMap.of("DeveloperRead", ImmutableList.of(
                new ResourcePattern("Topic", "payroll-", PatternType.PREFIXED)))));
  }

  @DataProvider(parallel = true)
  public static Object[][] adversarialNames() {
    return new Object[][]{
        {PARTIAL_JSON_L_CURLY_BRACKET},
        {PARTIAL_JSON_L_SQ_BRACKET},
        {PARTIAL_JSON_QUOTE}
    };
  }

  @Test(dataProvider = "adversarialNames")
  public void test_FieldsEscaped(String name) throws Exception {
    // URLEncoder turns "{" into "%7B", so the principal becomes "User:%7B" and can travel in the
    // request path. The raw character stays in the topic pattern, so it must come back correctly
    // in the JSON body.
    final String urlEncodedName = URLEncoder.encode(name, StandardCharsets.UTF_8.toString());
    rbacClusters.assignRole(
        "User",
        urlEncodedName,
        "ResourceOwner",
        EXTERNAL_KAFKA_CLUSTER_SCOPE,
        Collections.singleton(new ResourcePattern("Topic", name, PatternType.LITERAL))
    );
    final V1RbacRestApi adminRbacRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        USER_ADMINISTRATOR,
        USER_ADMINISTRATOR);
    // This is the same "User:name" form that userPrincipalName produces, built from the encoded
    // name.
    final String user = "User:" + urlEncodedName;
    final Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        adminRbacRestApi.getResourcesForPrincipal(
            user,
            new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute();
    assertEquals(response.code(), 200);
    final Map<String, Map<String, List<ResourcePattern>>> body = response.body();
    // The exact-map check relies on the encoded principal having no binding other than the one
    // assigned above.
    assertEquals(
        body,
        ImmutableMap.of(user,
            ImmutableMap.of("ResourceOwner", ImmutableList.of(
                new ResourcePattern("Topic", name, PatternType.LITERAL)))));
  }

  @DataProvider(parallel = true)
  public static Object[][] allowedTopicLookups() {
    // Each caller owns the topic it looks up: investing_resource_owner through the investing-
    // prefix, billing_resource_owner through billing-, and administrator_in_group through the
    // admins group's "*".
    return new Object[][] {
        //    lookup principals that can read "investing-stocks" topic
        {
            USER_INVESTING_RESOURCE_OWNER,
            "DeveloperRead",
            "investing-stocks",
            Set.of(
                userPrincipalName(USER_SPECIAL_DEVELOPER),
                groupPrincipalName(GROUP_INVESTING_DEVS)
            ),
        },
        //    lookup principals that can read "investing-" topics (consumer of the topic prefix)
        {
            USER_INVESTING_RESOURCE_OWNER,
            "DeveloperRead",
            "investing-",
            Set.of(groupPrincipalName(GROUP_INVESTING_DEVS))
        },
        //    lookup resource_owners for "billing-paid" topic
        {
            USER_BILLING_RESOURCE_OWNER,
            "ResourceOwner",
            "billing-paid",
            Set.of(
                userPrincipalName(USER_ADMINISTRATOR),
                groupPrincipalName(GROUP_ADMINS),
                userPrincipalName(USER_BILLING_RESOURCE_OWNER)
            ),
        },
        //    lookup developers for "billing-paid" topic
        {
            USER_BILLING_RESOURCE_OWNER,
            "DeveloperRead",
            "billing-paid",
            // No topic has direct or group/prefix derived developer on this concrete topic
            Set.of()
        },
        // "administrator_in_group" should follow the same path as "administrator" for any request to
        // the Kafka cluster
        {
            USER_ADMINISTRATOR_IN_GROUP,
            "DeveloperRead",
            "investing-stocks",
            Set.of(
                userPrincipalName(USER_SPECIAL_DEVELOPER),
                groupPrincipalName(GROUP_INVESTING_DEVS)
            ),
        }
    };
  }

  @Test(dataProvider = "allowedTopicLookups")
  public void test_allowedTopicLookups(
      // Calling MDS user name
      final String callingUser,
      final String roleName,
      final String topicName,
      final Set<String> expected) throws Exception {
    final V1RbacRestApi selfRbacRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        callingUser,
        callingUser);

    verifyLookupReturnedPrincipalNames(
        selfRbacRestApi.getPrincipalsWithRoleOnResource(
            roleName,
            "Topic",
            topicName,
            new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)),
        expected
    );
  }

  @DataProvider(parallel = true)
  public static Object[][] deniedTopicLookups() {
    // A lookup is refused when the caller does not own the named topic. "investing" is outside the
    // investing- prefix, and special_developer only reads billing-invoices and is still refused on
    // it.
    return new Object[][] {
        // investing_resource_owner is denied on a billing topic it does not own
        {
            USER_INVESTING_RESOURCE_OWNER,
            "DeveloperRead",
            "billing-paid"
        },
        // investing_resource_owner is denied on the billing topic prefix it does not own
        {
            USER_INVESTING_RESOURCE_OWNER,
            "DeveloperRead",
            "billing-"
        },
        // investing_resource_owner is denied with same roleName="DeveloperRead" but non-prefixed topic
        {
            USER_INVESTING_RESOURCE_OWNER,
            "DeveloperRead",
            "investing"
        },
        // deny with role on topics not owned by billing_resource_owner
        {
            USER_BILLING_RESOURCE_OWNER,
            "ResourceOwner",
            "investing-"
        },
        // deny for topics not owned by billing_resource_owner
        {
            USER_BILLING_RESOURCE_OWNER,
            "ResourceOwner",
            "investing-stocks"
        },
        {
            USER_SPECIAL_DEVELOPER,
            "ResourceOwner",
            "billing-invoices"
        },
        {
            USER_SPECIAL_DEVELOPER,
            "DeveloperRead",
            "billing-invoices"
        },
    };
  }

  @Test(dataProvider = "deniedTopicLookups")
  public void test_deniedTopicLookups(
      // Calling MDS user name
      final String callingUser,
      final String roleName,
      final String topicName) throws Exception {
    final V1RbacRestApi selfRbacRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        callingUser,
        callingUser);
    final Response<List<String>> response = selfRbacRestApi.getPrincipalsWithRoleOnResource(
        roleName,
        "Topic",
        topicName,
        new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute();

    assertEquals(response.code(), 403);
  }

  @Override
  public String getTestName() {
    return testName.get();
  }

  @BeforeMethod
  public void updateDisplayName(Method method, Object[] args) {
    // Adding the quorum keeps the reported names distinct between the instances the factory
    // creates per quorum.
    testName.set(method.getName() + "_" + quorum);
  }
}
