/*
 * Integration tests for the role-binding lookup endpoints of an RBAC REST service, run against
 * live clusters that authenticate users from an embedded LDAP server. Class setup starts LDAP,
 * builds the clusters, creates users and groups, assigns role bindings in several scopes, and then
 * waits until the REST endpoint answers. Each test builds a Retrofit client for a chosen caller,
 * using the username as the password. It then checks the HTTP status and the returned principals,
 * scopes or resource patterns against what those bindings imply. All tests share the static
 * servers and the admin client and only read bindings, so their rows can run in parallel.
 */
package integration.rbacapi.api;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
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

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Call;
import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

/**
 * Every public method is a test in the classParallelTests group. Because the data providers are
 * parallel, rows of one test may hit the shared clusters at once, so a test that added or removed
 * bindings would change the expected sets of others.
 */
@Test(groups = "classParallelTests")
public class LookupTest  {

    public static final String GROUP_TYPE = "Group";
    public static final String USER_MDS_ADMINISTRATOR = "mdsUserAdministrator";
    public static final String USER_SR_ADMINISTRATOR = "schemaRegUserAdministrator";

    public static final String USER_ADMINISTRATOR = "administrator";
    public static final String GROUP_ADMINS = "admins";
    public static final String USER_ADMINISTRATOR_IN_GROUP = "administrator_in_group";

    public static final String USER_BILLING_RESOURCE_OWNER = "billing_resource_owner";
    public static final String USER_INVESTING_RESOURCE_OWNER = "investing_resource_owner";

    public final static String GROUP_INVESTING_DEVS  = "investing_devs";
    public static final String USER_INVESTING_DEVELOPER = "investing_developer";
    public static final String GROUP_PAYROLL_DEVS = "payroll_devs";
    public static final String USER_PAYROLL_DEVELOPER = "payroll_developer";
    public static final String USER_INVESTING_PAYROLL_DEVELOPER = "investing_payroll_developer";

    public static final String USER_NO_ROLE = "no_role_user";
    public static final String USER_SPECIAL_DEVELOPER= "special_developer";
    public static final String USER_INVESTING_SPECIAL_DEVELOPER = "investing_special_developer";

    private static final String BROKER_USER = "kafka";

    /**
     * All four scopes share the Kafka cluster id "kafka1". The KSQL, Connect and Schema Registry
     * scopes add one named sub-cluster on top of it, so a lookup in the plain Kafka scope sees
     * only bindings assigned to that exact scope, not those of its sub-clusters.
     */
    private static final Scope EXTERNAL_KAFKA_CLUSTER_SCOPE =
            newScope("kafka1").build();
    private static final Scope EXTERNAL_KSQL_CLUSTER_SCOPE =
            newScope("kafka1").withCluster("ksql-cluster", "ksql1").build();
    private static final Scope EXTERNAL_CONNECT_CLUSTER_SCOPE =
            newScope("kafka1").withCluster("connect-cluster", "connect1").build();
    private static final Scope EXTERNAL_SR_CLUSTER_SCOPE = newScope("kafka1")
            .withCluster("schema-registry-cluster", "sr1").build();

    /**
     * Set once in setupClass and used by setupUsersAndGroups and teardownClass, so they are null
     * until class setup has run.
     */
    private static LdapServer ldapServer;
    private static LdapCrud ldapCrud;
    private static RbacClusters rbacClusters;

    /**
     * The port is looked up from the running clusters and released in teardown. The admin client
     * built from it authenticates as administrator and is used for cross-checks in several tests.
     */
    private static int actualMdsPort;
    private static RbacRestApi userAdminRbacRestApi;

    /**
     * Order matters: the LDAP port must be known before the cluster config is built, and the MDS
     * port must be set before setupUsersAndGroups, because the admin client it returns is built
     * with that port.
     */
    @BeforeClass
    public static void setupClass() throws Exception {
        ldapServer = LdapServer.defaultServerNoUsers().start();
        int actualLdapPort = ldapServer.actualPort();
        ldapCrud = new ExampleComLdapCrud(actualLdapPort);

        // The clusters are configured to resolve users and groups from LDAP, with the broker user
        // named kafka.
        rbacClusters = new RbacClusters(KafkaConfigTool.justLDAP(actualLdapPort, BROKER_USER));
        actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

        // Users, groups and bindings must all exist before any test runs, since every expected set
        // below is derived from them.
        userAdminRbacRestApi = setupUsersAndGroups(rbacClusters);

        // The REST endpoint may still be starting, so connection refusals are ignored and
        // getRoleNames is polled for up to 30 seconds until it returns a successful response;
        // otherwise setup fails with a timeout.
        Awaitility.given()
                .ignoreException(ConnectException.class)
                .await()
                .atMost(30L, TimeUnit.SECONDS)
                .until(() -> (userAdminRbacRestApi.getRoleNames().execute())
                        .isSuccessful());
    }

    /**
     * Stops LDAP, shuts down the clusters and frees the MDS port so later test classes can reuse
     * it.
     */
    @AfterClass
    public static void teardownClass() {
        ldapServer.stop();
        rbacClusters.shutdown();
        MdsTestUtil.releasePort(actualMdsPort);
    }


    /**
     * KafkaPrincipal renders as type, colon, name, e.g. "User:administrator". This is the string
     * form the lookup endpoints take and return as principal keys.
     */
    private static String userPrincipalName(String username) {
        return new KafkaPrincipal("User", username).toString();
    }

    /**
     * Same form with the Group type, e.g. "Group:payroll_devs", matching how group bindings appear
     * in lookup results.
     */
    private static String groupPrincipalName(String groupName) {
        return new KafkaPrincipal("Group", groupName).toString();
    }

    /**
     * Starts a scope builder with only the Kafka cluster id set. Callers add a sub-cluster with
     * withCluster before build.
     */
    private static Scope.Builder newScope(String kafkaId) {
        return new Scope.Builder().withKafkaCluster(kafkaId);
    }

    /**
     * Relies on the static ldapCrud and actualMdsPort already being set by setupClass, so it can
     * only be called after those lines. It creates LDAP entries first, then assigns bindings
     * through the clusters directly rather than over REST, and returns a client logged in as
     * administrator.
     */
    public static RbacRestApi setupUsersAndGroups(RbacClusters rbacClusters) throws Exception {
        /**
         * users
         * <li> mdsUserAdministrator: UserAdmin on the metadata cluster
         * <li> administrator: UserAdmin on the external kafka, ksql, connect and SR clusters
         * <li> administrator_in_group: member of admins
         * <li> schemaRegUserAdministrator: UserAdmin for SR cluster
         *
         * <li> billing_resource_owner - resource owner for all topics in billing
         * <li> investing_resource_owner - resource owner for all topics in investing
         * <li> investing_developer - developer read for investing-
         * <li> payroll_developer - developer read for payroll-*
         * <li> special_developer - developer read for billing-invoices, payroll-texas, investing-stocks + investing-bonds
         * <li> no_role_user
         */
        List<String> users = Arrays.asList(USER_MDS_ADMINISTRATOR,
                USER_ADMINISTRATOR, USER_ADMINISTRATOR_IN_GROUP,
                USER_SR_ADMINISTRATOR, BROKER_USER,
                USER_INVESTING_RESOURCE_OWNER, USER_BILLING_RESOURCE_OWNER,
                USER_INVESTING_DEVELOPER, USER_PAYROLL_DEVELOPER, USER_INVESTING_PAYROLL_DEVELOPER,
                USER_SPECIAL_DEVELOPER, USER_INVESTING_SPECIAL_DEVELOPER, USER_NO_ROLE);
        // The broker user is created in LDAP too, so it can authenticate when the data providers
        // use it as a caller.
        ldapCrud.createUsers(users);

        List<String> groups = Arrays.asList(GROUP_ADMINS, GROUP_INVESTING_DEVS, GROUP_PAYROLL_DEVS);
        ldapCrud.createGroups(groups);

        // administrator_in_group gets no direct binding; all its rights come through the admins
        // group's ResourceOwner binding on every topic.
        ldapCrud.groupUsers(GROUP_ADMINS, USER_ADMINISTRATOR_IN_GROUP);

        // investing_payroll_developer belongs to both developer groups. That is why its resource
        // lookup below returns two group principals and no user principal.
        ldapCrud.groupUsers(GROUP_INVESTING_DEVS,
                USER_INVESTING_DEVELOPER, USER_INVESTING_PAYROLL_DEVELOPER, USER_INVESTING_SPECIAL_DEVELOPER);
        ldapCrud.groupUsers(GROUP_PAYROLL_DEVS,
                USER_PAYROLL_DEVELOPER, USER_INVESTING_PAYROLL_DEVELOPER);

        // The MDS admin is UserAdmin only on the metadata cluster's own scope, which differs from
        // the external kafka1 scopes used by the lookups. The denied-lookup data relies on this.
        Scope mdsKafkaScope = Scope.kafkaClusterScope(rbacClusters.metadataClusterId());
        rbacClusters.assignRole("User", USER_MDS_ADMINISTRATOR,
                "UserAdmin", mdsKafkaScope, Collections.emptySet());
        // administrator is UserAdmin on the Kafka scope and on each of the three sub-cluster
        // scopes. This lets the admin client query bindings in every scope the tests use.
        rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_KAFKA_CLUSTER_SCOPE, Collections.emptySet());
        rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_KAFKA_CLUSTER_SCOPE, Collections.emptySet());
        rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_KSQL_CLUSTER_SCOPE, Collections.emptySet());
        rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_CONNECT_CLUSTER_SCOPE, Collections.emptySet());
        rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_SR_CLUSTER_SCOPE, Collections.emptySet());
        rbacClusters.assignRole("User", USER_SR_ADMINISTRATOR, "UserAdmin", EXTERNAL_SR_CLUSTER_SCOPE, Collections.emptySet());

        // The client is built with administrator as both username and password; the same
        // convention is used for every per-caller client below.
        RbacRestApi rbacRestApi = RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
                USER_ADMINISTRATOR,
                USER_ADMINISTRATOR);

        // A LITERAL pattern named "*" is the wildcard topic binding, so administrator and the
        // admins group own every topic. They therefore appear in any ResourceOwner lookup on a
        // topic, such as billing-paid.
        rbacClusters.assignRole("User", USER_ADMINISTRATOR, "ResourceOwner", EXTERNAL_KAFKA_CLUSTER_SCOPE,
                Collections.singleton(new ResourcePattern("Topic", "*", PatternType.LITERAL)));
        rbacClusters.assignRole("Group", GROUP_ADMINS, "ResourceOwner", EXTERNAL_KAFKA_CLUSTER_SCOPE,
                Collections.singleton(new ResourcePattern("Topic", "*", PatternType.LITERAL)));

        // A PREFIXED pattern matches any topic name starting with "investing-". So
        // "investing-gold" and "investing-" match, but "investing" does not, as the topic lookup
        // rows expect.
        rbacClusters.assignRole("Group", GROUP_INVESTING_DEVS, "DeveloperRead", EXTERNAL_KAFKA_CLUSTER_SCOPE,
                Collections.singleton(new ResourcePattern("Topic", "investing-", PatternType.PREFIXED)));
        // giving the group full access to ksql-cluster
        rbacClusters.assignRole("Group", GROUP_INVESTING_DEVS, "DeveloperRead", EXTERNAL_KSQL_CLUSTER_SCOPE,
                Collections.singleton(new ResourcePattern("KsqlCluster", "*", PatternType.LITERAL)));
        rbacClusters.assignRole("Group", GROUP_PAYROLL_DEVS, "DeveloperRead", EXTERNAL_KAFKA_CLUSTER_SCOPE,
                Collections.singleton(new ResourcePattern("Topic", "payroll-", PatternType.PREFIXED)));
        rbacClusters.assignRole("Group", GROUP_PAYROLL_DEVS, "DeveloperRead", EXTERNAL_CONNECT_CLUSTER_SCOPE,
                Collections.singleton(new ResourcePattern("Connector", "*", PatternType.LITERAL)));

        // Each resource owner covers only its own prefix. The allowed and denied topic lookups use
        // this to show that an owner may look up bindings only on topics under that prefix.
        rbacClusters.assignRole("User", USER_INVESTING_RESOURCE_OWNER, "ResourceOwner",  EXTERNAL_KAFKA_CLUSTER_SCOPE,
                Collections.singleton(new ResourcePattern("Topic", "investing-", PatternType.PREFIXED)));
        rbacClusters.assignRole("User", USER_BILLING_RESOURCE_OWNER, "ResourceOwner", EXTERNAL_KAFKA_CLUSTER_SCOPE,
                Collections.singleton(new ResourcePattern("Topic", "billing-", PatternType.PREFIXED)));
        // special_developer holds four LITERAL topic patterns in one binding, so its Kafka-scope
        // resource lookup yields exactly four leaves. The SR binding lives in another scope and
        // adds none there.
        rbacClusters.assignRole("User", USER_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_KAFKA_CLUSTER_SCOPE,
                Stream.of(new ResourcePattern("Topic", "billing-invoices", PatternType.LITERAL),
                        new ResourcePattern("Topic", "payroll-texas", PatternType.LITERAL),
                        new ResourcePattern("Topic", "investing-stocks", PatternType.LITERAL),
                        new ResourcePattern("Topic", "investing-bonds", PatternType.LITERAL)).collect(Collectors.toSet()));
        // adding SR roles
        rbacClusters.assignRole("User", USER_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_SR_CLUSTER_SCOPE,
                Collections.singleton(new ResourcePattern("Subject", "*", PatternType.LITERAL)));
        // investing_special_developer also gets investing- through its group. Its Kafka-scope
        // lookup therefore holds one leaf from this binding and one from the group, two in total.
        rbacClusters.assignRole("User", USER_INVESTING_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_KAFKA_CLUSTER_SCOPE,
                Stream.of(new ResourcePattern("Topic", "billing-invoices", PatternType.LITERAL)).collect(Collectors.toSet()));
        // giving access to the ksql cluster and SR
        rbacClusters.assignRole("User", USER_INVESTING_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_KSQL_CLUSTER_SCOPE,
                Collections.singleton(new ResourcePattern("KsqlCluster", "*", PatternType.LITERAL)));
        rbacClusters.assignRole("User", USER_INVESTING_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_SR_CLUSTER_SCOPE,
                Collections.singleton(new ResourcePattern("Subject", "*", PatternType.LITERAL)));

        // administrator_in_group does not have roles

        return rbacRestApi;
    }

    /**
     * Asserts status 200 before reading the body, so a denied call fails on the status rather than
     * on the body. The list is turned into a set, so order and repeated names in the response do
     * not affect the comparison.
     */
    private void verifyLookupReturnedPrincipalNames(Call<List<String>> request, Set<String> expected) throws Exception {
        Response<List<String>> response = request.execute();
        Assert.assertEquals(response.code(), 200);

        List<String> results = response.body();
        Set<String> resultSet = new HashSet<>(results);

        Assert.assertEquals(resultSet, expected);
    }


    /**
     * Lookups by role alone in the Kafka scope, without a resource. UserAdmin matches only
     * administrator, because the other UserAdmin bindings are in the metadata or SR scopes;
     * DeveloperRead matches every principal with any DeveloperRead binding in that scope, whatever
     * its patterns.
     */
    @DataProvider(parallel = true)
    public static Object[][] noResourceLookups() {
        return new Object[][]{
                {"UserAdmin", Utils.mkSet(userPrincipalName(USER_ADMINISTRATOR))},
                // nobody has this role
                {"DeveloperWrite", Utils.mkSet()},
                {"DeveloperRead", Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER),
                        userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_PAYROLL_DEVS),
                        groupPrincipalName(GROUP_INVESTING_DEVS)
                )},
        };
    }

    /**
     * Uses the administrator client, which is UserAdmin on the Kafka scope and may list any role's
     * principals there.
     */
    @Test(dataProvider = "noResourceLookups")
    public void test_noResourceLookups(String roleName, Set<String> expected) throws Exception {
        verifyLookupReturnedPrincipalNames(userAdminRbacRestApi.getPrincipalsWithRole(roleName,
                EXTERNAL_KAFKA_CLUSTER_SCOPE), expected);
    }

    /**
     * Each row is role, topic name, expected principals. Worked case: "investing-stocks" matches
     * special_developer's literal pattern and investing_devs' "investing-" prefix, but not
     * payroll_devs' "payroll-" prefix, giving two principals. "billing-paid" has no DeveloperRead
     * match because special_developer's literal is billing-invoices.
     */
    @DataProvider(parallel = true)
    public static Object[][] topicLookups() {
        return new Object[][]{
                {"DeveloperRead", "billing-invoices", Utils.mkSet(
                        userPrincipalName(USER_SPECIAL_DEVELOPER),
                        userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER)
                )},
                {"DeveloperRead", "investing-gold", Utils.mkSet(
                        groupPrincipalName(GROUP_INVESTING_DEVS)
                )},
                {"DeveloperRead", "investing-stocks", Utils.mkSet(
                        userPrincipalName(USER_SPECIAL_DEVELOPER),
                        groupPrincipalName(GROUP_INVESTING_DEVS)
                )},
                {"DeveloperRead", "investing-", Utils.mkSet(
                        groupPrincipalName(GROUP_INVESTING_DEVS)
                )},
                {"DeveloperRead", "investing", Utils.mkSet()},
                {"ResourceOwner", "billing-paid", Utils.mkSet(
                        userPrincipalName(USER_ADMINISTRATOR),
                        groupPrincipalName(GROUP_ADMINS),
                        userPrincipalName(USER_BILLING_RESOURCE_OWNER)
                )},
                {"DeveloperRead", "billing-paid",
                        Utils.mkSet()
                }
        };
    }
    // Testing Lookup methods
    @Test(dataProvider = "topicLookups")
    public void test_topicLookups(String roleName, String topicName, Set<String> expected) throws Exception {
        // Queries one topic resource in the Kafka scope. Expected sets include group principals
        // only as groups; group members are not expanded into users.
        verifyLookupReturnedPrincipalNames(userAdminRbacRestApi.getPrincipalsWithRoleOnResource(roleName, "Topic", topicName,
                EXTERNAL_KAFKA_CLUSTER_SCOPE), expected);
    }

    /**
     * Each row is the user to look up, the principal keys expected in the result (the user and/or
     * its groups that hold bindings) and the total number of resource patterns across them. Only
     * Kafka-scope bindings count, so the investing group's KSQL binding and the SR bindings are
     * excluded.
     */
    @DataProvider(parallel = true)
    public static Object[][] resourcesForPrincipal() {
        return new Object[][]{
                // 2 resources: DeveloperRead for payroll-* and investing-*
                {USER_INVESTING_PAYROLL_DEVELOPER,
                        Utils.mkSet(groupPrincipalName(GROUP_PAYROLL_DEVS), groupPrincipalName(GROUP_INVESTING_DEVS)),
                        2
                },
                {USER_SPECIAL_DEVELOPER,
                        Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER)),
                        4, // 4 topics
                },
                {USER_INVESTING_SPECIAL_DEVELOPER,
                        Utils.mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER),
                                groupPrincipalName(GROUP_INVESTING_DEVS)),
                        2, // 1 topic from investing_devs group and 1 from user role itself
                },
        };
    }


    /**
     * Fetches, as administrator, a map from principal to role name to resource patterns for a
     * user, including bindings it gets through its groups. It then checks that map against
     * per-role lookups and the expected leaf count.
     */
    @Test(dataProvider = "resourcesForPrincipal")
    public void test_getResourcesForPrincipal(String principal,
                                              Set<String> principalsWithResources, Integer expectedLeafs) throws Exception {
        Response<Map<String, Map<String, List<ResourcePattern>>>> response =
                userAdminRbacRestApi.getResourcesForPrincipal(userPrincipalName(principal),
                        EXTERNAL_KAFKA_CLUSTER_SCOPE).execute();

        Assert.assertEquals(response.code(), 200);

        // Only the keys are compared here; the per-role lists are checked one by one below against
        // a second endpoint.
        Map<String, Map<String, List<ResourcePattern>>> results = response.body();
        // check only keyset; deeper details are asserted later
        Assert.assertEquals(results.keySet(), principalsWithResources);

        // check each principal
        for (String principalWithResources : results.keySet()) {
            // For each returned principal, the role names and per-role patterns are fetched
            // separately through the admin client. The combined map must hold the same list per
            // role, in the same order, since List equality is ordered.
            List<String> roleNames = (userAdminRbacRestApi.getRoleNamesForPrincipal(principalWithResources,
                    EXTERNAL_KAFKA_CLUSTER_SCOPE).execute()).body();
            for (String roleName : roleNames) {
                List<ResourcePattern> bindings =  (userAdminRbacRestApi.getRoleResourcesForPrincipal(
                        principalWithResources, roleName,
                        EXTERNAL_KAFKA_CLUSTER_SCOPE).execute()).body();
                // A role returned by getRoleNamesForPrincipal but missing from the combined map
                // would give null here and fail the assertion.
                Assert.assertEquals(results.get(principalWithResources).get(roleName), bindings);
            }
        }

        // check number of leafs
        long actualLeafs = results
                .values()
                .stream()
                .mapToInt(m -> m.values().stream().mapToInt(List::size).sum())
                .sum();
        // Leaves are summed over every role list of every principal. For
        // investing_payroll_developer that is one payroll- pattern plus one investing- pattern,
        // giving 2.
        Assert.assertEquals(actualLeafs, expectedLeafs.longValue());
    }

    /**
     * Each row is caller, target user and the expected map from scope to principal keys with
     * bindings in that scope. The five self-lookup rows are also repeated with the caller replaced
     * by each of two admin callers, kafka and mdsUserAdministrator.
     */
    @DataProvider(parallel = true)
    public static Object[][] allowedLookupRolebindingsForAllKnownClusters() {
        Object[][] selfCalls = new Object[][]{
                {USER_INVESTING_DEVELOPER, USER_INVESTING_DEVELOPER,
                        ImmutableMap.of(EXTERNAL_KSQL_CLUSTER_SCOPE,  Utils.mkSet(groupPrincipalName(GROUP_INVESTING_DEVS)),
                                EXTERNAL_KAFKA_CLUSTER_SCOPE,  Utils.mkSet(groupPrincipalName(GROUP_INVESTING_DEVS)))
                },
                {USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER,
                        ImmutableMap.of(EXTERNAL_CONNECT_CLUSTER_SCOPE, Utils.mkSet(groupPrincipalName(GROUP_PAYROLL_DEVS)),
                                EXTERNAL_KAFKA_CLUSTER_SCOPE, Utils.mkSet(groupPrincipalName(GROUP_PAYROLL_DEVS)))
                },
                {USER_SPECIAL_DEVELOPER, USER_SPECIAL_DEVELOPER,
                        ImmutableMap.of(EXTERNAL_SR_CLUSTER_SCOPE,  Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER)),
                                EXTERNAL_KAFKA_CLUSTER_SCOPE,  Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER)))
                },
                {USER_INVESTING_SPECIAL_DEVELOPER, USER_INVESTING_SPECIAL_DEVELOPER,
                        ImmutableMap.of(EXTERNAL_KSQL_CLUSTER_SCOPE,  Utils.mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER),
                                        groupPrincipalName(GROUP_INVESTING_DEVS)),
                                EXTERNAL_SR_CLUSTER_SCOPE, Utils.mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER)),
                                EXTERNAL_KAFKA_CLUSTER_SCOPE,  Utils.mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER),
                                        groupPrincipalName(GROUP_INVESTING_DEVS)))
                },
                // No role users:
                {USER_NO_ROLE, USER_NO_ROLE, Collections.emptyMap()},
        };

        // Copy self objects and create super user variants for those
        List<Object[]> testData = Arrays.stream(selfCalls).collect(Collectors.toList());
        // Iterates over the original array, not over testData, so only the five templates are
        // copied. That yields 5 + 5 x 2 = 15 rows; copyOf is shallow, so copies share the same
        // expected map.
        for (Object[] template : selfCalls) {
            for (String uberAdmin : new String[]{"kafka", "mdsUserAdministrator"}) {
                Object[] suCopy = Arrays.copyOf(template, template.length);
                suCopy[0] = uberAdmin;
                testData.add(suCopy);
            }
        }
        // An empty Object[][] argument lets toArray allocate an array of the right length.
        return testData.toArray(new Object[0][]);
    }

    /**
     * Passing null as the cluster type asks for bindings in every known cluster. The response is a
     * list with one entry per scope in which the target has bindings.
     */
    @Test(dataProvider = "allowedLookupRolebindingsForAllKnownClusters")
    public void test_allowedLookupRolebindingsForAllKnownClusters(String callingUser, String targetUser,
                                        Map<Scope, Set<String>> expectedScopesAndPrincipals) throws Exception {
        RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, callingUser, callingUser);

        // Ignoring cluster to be clear that we want all the clusters
        Response<List<ScopeRoleBindingMapping>> response =
                selfRbacRestApi.rolebindingsForKnownClusters(userPrincipalName(targetUser), null).execute();

        // Assert
        Assert.assertEquals(response.code(), 200);
        List<ScopeRoleBindingMapping> results = response.body();
        Set<Scope> expectedScopes = new HashSet<>(expectedScopesAndPrincipals.keySet());
        // The size check and the per-entry membership check together require the returned scopes
        // to match the expected ones. For no_role_user both are empty, so the loop never runs.
        Assert.assertEquals(results.size(), expectedScopes.size());
        for (ScopeRoleBindingMapping scopeRoleBindingMapping : results) {
            Scope actualScope = scopeRoleBindingMapping.scope();
            Assert.assertTrue(expectedScopes.contains(actualScope),
                    String.format("Returned %s scope not expected for '%s' principal", actualScope, callingUser));

            // For each scope, the set of principal keys in its rolebindings must match exactly.
            // For example, investing_special_developer's KSQL scope holds both its own user
            // binding and the investing_devs group binding.
            Set<String> expectedUsers = expectedScopesAndPrincipals.get(actualScope);
            Set<String> actualUsers = scopeRoleBindingMapping.rolebindings().keySet();
            Assert.assertEquals(actualUsers, expectedUsers);
        }
    }

    /**
     * Each row is a caller that may not see the target's bindings: a peer developer, a group
     * member with no UserAdmin role, an SR-only admin asking across all clusters, and a user with
     * no roles.
     */
    @DataProvider(parallel = true)
    public static Object[][] deniedLookupRolebindingsForAllKnownClusters() {
        return new Object[][] {
                {USER_INVESTING_DEVELOPER, USER_PAYROLL_DEVELOPER},
                {USER_ADMINISTRATOR_IN_GROUP, USER_PAYROLL_DEVELOPER},
                {USER_SR_ADMINISTRATOR, USER_INVESTING_SPECIAL_DEVELOPER},
                {USER_NO_ROLE, USER_PAYROLL_DEVELOPER},
        };
    }
    /**
     * The call is identical to the allowed variant; only a 403 status is checked, so the body is
     * never read.
     */
    @Test(dataProvider = "deniedLookupRolebindingsForAllKnownClusters")
    public void test_deniedLookupRolebindingsForAllKnownClusters(String callingUser, String targetUser) throws Exception {
        RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, callingUser, callingUser);
        // Ignoring cluster to be clear that we want all the clusters
        Response<List<ScopeRoleBindingMapping>> response =
                selfRbacRestApi.rolebindingsForKnownClusters(userPrincipalName(targetUser), null).execute();

        // Assert
        Assert.assertEquals(response.code(), 403);
    }

    /**
     * Each row adds a cluster type filter, and the expected result is the single matching scope,
     * or none. For example, investing_special_developer has bindings in the Kafka, KSQL and SR
     * scopes, but filtering by KAFKA_CLUSTER must return only the Kafka scope. The same
     * admin-caller copies are added as in the all-clusters provider.
     */
    @DataProvider(parallel = true)
    public static Object[][] positiveRolebindingsForSpecificClusterType() {
        Object[][] selfCalls = new Object[][]{
                // 1 topic + 1 ksql cluster
                {USER_INVESTING_DEVELOPER, USER_INVESTING_DEVELOPER, ClusterType.KSQL_CLUSTER,
                        ImmutableSet.of(EXTERNAL_KSQL_CLUSTER_SCOPE)
                },
                {USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER, ClusterType.CONNECT_CLUSTER,
                        ImmutableSet.of(EXTERNAL_CONNECT_CLUSTER_SCOPE)
                },

                // 4 topic + 1 SR cluster
                {USER_SPECIAL_DEVELOPER, USER_SPECIAL_DEVELOPER, ClusterType.SCHEMA_REGISTRY_CLUSTER,
                        ImmutableSet.of(EXTERNAL_SR_CLUSTER_SCOPE)
                },
                // 1 topic + 1 ksql cluster + 1 SR cluster
                {USER_INVESTING_SPECIAL_DEVELOPER, USER_INVESTING_SPECIAL_DEVELOPER,
                        ClusterType.KAFKA_CLUSTER,
                        ImmutableSet.of(EXTERNAL_KAFKA_CLUSTER_SCOPE)
                },
                {USER_NO_ROLE, USER_NO_ROLE, ClusterType.KAFKA_CLUSTER,
                        Collections.emptySet()
                },
        };

        // Copy self objects and create super user variants for those
        List<Object[]> testData = Arrays.stream(selfCalls).collect(Collectors.toList());
        for (Object[] template : selfCalls) {
            for (String uberAdmin : new String[]{"kafka", "mdsUserAdministrator"}) {
                Object[] suCopy = Arrays.copyOf(template, template.length);
                suCopy[0] = uberAdmin;
                testData.add(suCopy);
            }
        }
        return testData.toArray(new Object[0][]);
    }

    /**
     * Unlike the all-clusters test, only the returned scopes are checked, not the principals
     * inside each scope.
     */
    @Test(dataProvider = "positiveRolebindingsForSpecificClusterType")
    public void test_rolebindingsForSpecificClusterType(String callingPrincipal, String targetPrincipal, ClusterType clusterType,
                                             Set<Scope> expectedScopes) throws Exception {
        RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, callingPrincipal, callingPrincipal);

        Response<List<ScopeRoleBindingMapping>> response =
                selfRbacRestApi.rolebindingsForKnownClusters(userPrincipalName(targetPrincipal), clusterType).execute();

        // Assert
        Assert.assertEquals(response.code(), 200);
        List<ScopeRoleBindingMapping> results = response.body();
        // Equal size plus membership of each returned scope means every expected scope appears,
        // assuming the service returns no scope twice.
        Assert.assertEquals(results.size(), expectedScopes.size());
        for (ScopeRoleBindingMapping scopeRoleBindingMapping : results) {
            Scope scope = scopeRoleBindingMapping.scope();
            Assert.assertTrue(expectedScopes.contains(scope),
                    String.format("Returned %s scope not expected for '%s' principal", scope, callingPrincipal));
        }
    }
    /**
     * Each row is caller, target, scope asked for, expected scope in the reply and expected
     * principal keys. When the target has no bindings in the asked scope, the reply holds an empty
     * scope built with no clusters and no principals, as in the no_role_user and payroll-on-SR
     * rows.
     */
    @DataProvider(parallel = true)
    public static Object[][] allowedRolebindingsForFullyQualifiedCluster() {
        return new Object[][] {
                // 1 topic + 1 ksql cluster
                {USER_INVESTING_DEVELOPER, USER_INVESTING_DEVELOPER, EXTERNAL_KSQL_CLUSTER_SCOPE, EXTERNAL_KSQL_CLUSTER_SCOPE,
                        Utils.mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))
                },
                {USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER, EXTERNAL_CONNECT_CLUSTER_SCOPE, EXTERNAL_CONNECT_CLUSTER_SCOPE,
                        Utils.mkSet(groupPrincipalName(GROUP_PAYROLL_DEVS))
                },

                // 4 topic + 1 SR cluster
                {USER_SPECIAL_DEVELOPER, USER_SPECIAL_DEVELOPER, EXTERNAL_SR_CLUSTER_SCOPE, EXTERNAL_SR_CLUSTER_SCOPE,
                        Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER))
                },
                // 1 topic + 1 ksql cluster + 1 SR cluster
                {USER_INVESTING_SPECIAL_DEVELOPER, USER_INVESTING_SPECIAL_DEVELOPER, EXTERNAL_KAFKA_CLUSTER_SCOPE,
                        EXTERNAL_KAFKA_CLUSTER_SCOPE,
                        Utils.mkSet(
                                groupPrincipalName(GROUP_INVESTING_DEVS),
                                userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER))
                },
                {USER_NO_ROLE, USER_NO_ROLE, EXTERNAL_KAFKA_CLUSTER_SCOPE, new Scope.Builder().build(),
                        Collections.emptySet()
                },
                // superusers
                {BROKER_USER, USER_INVESTING_DEVELOPER, EXTERNAL_KSQL_CLUSTER_SCOPE,
                        EXTERNAL_KSQL_CLUSTER_SCOPE,
                        Utils.mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))
                },
                {BROKER_USER, USER_NO_ROLE, EXTERNAL_KSQL_CLUSTER_SCOPE, new Scope.Builder().build(),
                        Collections.emptySet()
                },
                // Admin of the SR cluster
                {USER_SR_ADMINISTRATOR, USER_INVESTING_SPECIAL_DEVELOPER, EXTERNAL_SR_CLUSTER_SCOPE, EXTERNAL_SR_CLUSTER_SCOPE,
                        Utils.mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER))
                },
                // payroll developer has no SR role bindings
                {USER_SR_ADMINISTRATOR, USER_PAYROLL_DEVELOPER, EXTERNAL_SR_CLUSTER_SCOPE, new Scope.Builder().build(),
                        Collections.emptySet()
                },
        };
    }

    /**
     * The fully qualified endpoint returns a single mapping for the one scope asked for, rather
     * than a list over known clusters.
     */
    @Test(dataProvider = "allowedRolebindingsForFullyQualifiedCluster")
    public void test_allowedRolebindingsForFullyQualifiedCluster(String callingPrincipal, String targetPrincipal,
                                                                 Scope targetScope, Scope expectedScope,
                                                                 Set<String> expectedPrincipals) throws Exception {
        RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, callingPrincipal, callingPrincipal);

        Response<ScopeRoleBindingMapping> response =
                selfRbacRestApi.rolebindingsForFullyQualifiedCluster(userPrincipalName(targetPrincipal), targetScope).execute();

        // Assert
        Assert.assertEquals(response.code(), 200);
        ScopeRoleBindingMapping result = response.body();
        // Scope equality covers the whole cluster path, so a reply for the Kafka scope would not
        // equal an expected KSQL scope, even though both share the kafka1 id.
        Assert.assertEquals(result.scope(), expectedScope);
        Set<String> actualUsers = result.rolebindings().keySet();
        Assert.assertEquals(actualUsers, expectedPrincipals);
    }

    /**
     * Each row is caller, target and scope that must be refused: callers with no rights in the
     * asked scope, including admins whose UserAdmin role is in a different scope from the one
     * asked.
     */
    @DataProvider(parallel = true)
    public static Object[][] deniedChecksRolebindingsForFullyQualifiedCluster() {
        return new Object[][]{
                {
                        USER_NO_ROLE,
                        USER_PAYROLL_DEVELOPER,
                        EXTERNAL_CONNECT_CLUSTER_SCOPE
                },
                {
                        USER_INVESTING_DEVELOPER,
                        USER_PAYROLL_DEVELOPER,
                        EXTERNAL_CONNECT_CLUSTER_SCOPE
                },
                {
                        // UserAdmin only on the metadata cluster, not on KSQL
                        USER_MDS_ADMINISTRATOR,
                        USER_INVESTING_DEVELOPER,
                        EXTERNAL_KSQL_CLUSTER_SCOPE
                },
                {
                        USER_SR_ADMINISTRATOR,
                        USER_INVESTING_SPECIAL_DEVELOPER,
                        // UserAdmin on SR
                        EXTERNAL_CONNECT_CLUSTER_SCOPE //but not on connect
                },
        };
    }
    /**
     * Only the 403 status is asserted.
     */
    @Test(dataProvider = "deniedChecksRolebindingsForFullyQualifiedCluster")
    public void test_deniedChecksRolebindingsForFullyQualifiedCluster(String callingPrincipal,
                            String targetPrincipal, Scope targetScope) throws Exception {
        RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, callingPrincipal, callingPrincipal);

        Response<ScopeRoleBindingMapping> response =
                selfRbacRestApi.rolebindingsForFullyQualifiedCluster(userPrincipalName(targetPrincipal), targetScope).execute();

        // Assert
        Assert.assertEquals(response.code(), 403);
    }

    /**
     * Same rows as the admin variant, but the client authenticates as the looked-up user. This
     * shows a user may read its own resources, including those it gets through its groups.
     */
    @Test(dataProvider = "resourcesForPrincipal")
    public void test_getResourcesForSelf(String principal, Set<String> principalsWithResources,
                                         Integer expectedLeafs) throws Exception {
        RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, principal, principal);

        Response<Map<String, Map<String, List<ResourcePattern>>>> response =
                selfRbacRestApi.getResourcesForPrincipal(userPrincipalName(principal), EXTERNAL_KAFKA_CLUSTER_SCOPE).execute();

        Assert.assertEquals(200, response.code());

        Map<String, Map<String, List<ResourcePattern>>> results = response.body();
        // check only keyset; deeper details are asserted later
        Assert.assertEquals(results.keySet(), principalsWithResources);

        // check each principal's each role
        for (String principalWithResources : results.keySet()) {
            // Cross-checks still go through the admin client, because a developer has no UserAdmin
            // role to call the per-role lookups for group principals.
            List<String> roleNames = (userAdminRbacRestApi.getRoleNamesForPrincipal(principalWithResources,
                    EXTERNAL_KAFKA_CLUSTER_SCOPE).execute()).body();
            for (String roleName : roleNames) {
                List<ResourcePattern> bindings =  (userAdminRbacRestApi
                        .getRoleResourcesForPrincipal(principalWithResources,
                        roleName,
                        EXTERNAL_KAFKA_CLUSTER_SCOPE).execute()).body();
                Assert.assertEquals(results.get(principalWithResources).get(roleName), bindings);
            }
        }

        // check number of leafs
        long actualLeafs = results
                .values()
                .stream()
                .mapToInt(m -> m.values().stream().mapToInt(List::size).sum())
                .sum();
        Assert.assertEquals(actualLeafs, expectedLeafs.longValue());
    }
    /**
     * payroll_developer asks for each user in the resourcesForPrincipal rows; none of them is
     * itself, so every call must be refused with 403.
     */
    @Test(dataProvider = "resourcesForPrincipal")
    public void test_getResourcesForOthersBlocked(String principal, Set<String> principalsWithResources,
                                                  Integer leaves) throws Exception {
        RbacRestApi blockedRbacRestApi = RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER);

        Response<Map<String, Map<String, List<ResourcePattern>>>> response =
                blockedRbacRestApi.getResourcesForPrincipal(userPrincipalName(principal),
                        EXTERNAL_KAFKA_CLUSTER_SCOPE).execute();

        Assert.assertEquals(response.code(), 403);
    }
    /**
     * Being a member of payroll_devs does not let payroll_developer read that group's resources;
     * asking for the group principal is refused.
     */
    @Test
    public void test_getResourcesForGroupBlocked() throws Exception {
        RbacRestApi blockedRbacRestApi = RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER);

        Response<Map<String, Map<String, List<ResourcePattern>>>> response =
                blockedRbacRestApi.getResourcesForPrincipal(groupPrincipalName(GROUP_PAYROLL_DEVS),
                        EXTERNAL_KAFKA_CLUSTER_SCOPE).execute();

        Assert.assertEquals(response.code(), 403);
    }
    /**
     * administrator, as UserAdmin on the Kafka scope, may read a group's resources. The reply is
     * compared as a whole map, so the group's Connect binding, which is in another scope, must not
     * appear in it.
     */
    @Test
    public void test_getResourcesForGroupAllowedForAdmin() throws Exception {
        RbacRestApi adminRbacRestApi = RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, USER_ADMINISTRATOR, USER_ADMINISTRATOR);

        String group = groupPrincipalName(GROUP_PAYROLL_DEVS);

        Response<Map<String, Map<String, List<ResourcePattern>>>> response =
                adminRbacRestApi.getResourcesForPrincipal(group,
                        EXTERNAL_KAFKA_CLUSTER_SCOPE).execute();

        Assert.assertEquals(response.code(), 200);
        // Exactly one principal, one role and one PREFIXED pattern are expected; any extra role or
        // pattern in the Kafka scope would make the maps unequal.
        Assert.assertEquals(response.body(),
                ImmutableMap.of(
                        group,
                        ImmutableMap.of("DeveloperRead",
                                ImmutableList.of(new ResourcePattern("Topic", "payroll-", PatternType.PREFIXED)))
                ));
    }


    /**
     * Each row is caller, role, topic and expected principals. Callers are allowed because they
     * own the topic, either through their own prefix binding or through the admins group's
     * wildcard. For example, investing_resource_owner may look up "investing-stocks" because its
     * "investing-" prefix covers that name.
     */
    @DataProvider(parallel = true)
    public static Object[][] allowedTopicLookups() {
        return new Object[][]{
                // Ask for topics for things you are ResourceOwner on
                {USER_INVESTING_RESOURCE_OWNER, "DeveloperRead", "investing-stocks",
                        Utils.mkSet(
                                userPrincipalName(USER_SPECIAL_DEVELOPER),
                                groupPrincipalName(GROUP_INVESTING_DEVS))
                },
                {USER_INVESTING_RESOURCE_OWNER, "DeveloperRead", "investing-",
                        Utils.mkSet(
                                groupPrincipalName(GROUP_INVESTING_DEVS))
                },

                // Uber role
                {USER_BILLING_RESOURCE_OWNER, "ResourceOwner", "billing-paid",
                        Utils.mkSet(
                                userPrincipalName(USER_ADMINISTRATOR),
                                groupPrincipalName(GROUP_ADMINS),
                                userPrincipalName(USER_BILLING_RESOURCE_OWNER)
                        )
                },
                {USER_BILLING_RESOURCE_OWNER, "DeveloperRead", "billing-paid",
                        Utils.mkSet()
                },

                // Resource owner on all topics through the admins group
                {
                        USER_ADMINISTRATOR_IN_GROUP,
                        "DeveloperRead", "investing-stocks",
                        Utils.mkSet(
                                userPrincipalName(USER_SPECIAL_DEVELOPER),
                                groupPrincipalName(GROUP_INVESTING_DEVS))
                }
        };
    }
    /**
     * Same lookup as test_topicLookups, but made as the given caller instead of the administrator
     * client, to check that resource ownership alone permits it.
     */
    @Test(dataProvider = "allowedTopicLookups")
    public void test_allowedTopicLookups(String callingUser, String roleName, String topicName, Set<String> expected) throws Exception {
        RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, callingUser, callingUser);

        verifyLookupReturnedPrincipalNames(selfRbacRestApi.getPrincipalsWithRoleOnResource(roleName, "Topic", topicName,
                EXTERNAL_KAFKA_CLUSTER_SCOPE), expected);
    }

    /**
     * Each row is caller, role and topic that must be refused. "investing" is denied to the
     * investing owner because its prefix is "investing-" with a trailing dash, so the shorter name
     * lies outside it.
     */
    @DataProvider(parallel = true)
    public static Object[][] deniedTopicLookups() {
        return new Object[][]{
                // Investing should not see billing
                {USER_INVESTING_RESOURCE_OWNER, "DeveloperRead", "billing-paid"},
                {USER_INVESTING_RESOURCE_OWNER, "DeveloperRead", "billing-"},
                {USER_INVESTING_RESOURCE_OWNER, "DeveloperRead", "investing"},

                // Billing should not see investing
                {USER_BILLING_RESOURCE_OWNER, "ResourceOwner", "investing-"},
                {USER_BILLING_RESOURCE_OWNER, "ResourceOwner", "investing-stocks"},

                // No Resource Owner role for developers
                {USER_SPECIAL_DEVELOPER, "ResourceOwner", "billing-invoices"},
                // DeveloperRead does not allow lookups either
                {USER_SPECIAL_DEVELOPER, "DeveloperRead", "billing-invoices"}
        };
    }

    /**
     * Builds a client for the caller and expects the topic lookup to fail with 403 and no body
     * check.
     */
    @Test(dataProvider = "deniedTopicLookups")
    public void test_deniedTopicLookups(String callingUser, String roleName, String topicName) throws Exception {
        RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, callingUser, callingUser);

        Response<List<String>> response = selfRbacRestApi.getPrincipalsWithRoleOnResource(roleName, "Topic", topicName,
                EXTERNAL_KAFKA_CLUSTER_SCOPE).execute();
        // Only the status is compared, so the test holds whether or not the service sends an error
        // body.
        Assert.assertEquals(response.code(), 403);
    }
}
