/*
 * Exercises the metadata service's managed clusters lookup and per-scope access info over REST for
 * principals holding cluster-level or resource-level roles. setUp starts an LDAP server and an
 * LDAP-authenticated RBAC cluster once per class. The broker user then grants a cross-cluster user
 * admin UserAdmin on four scopes, and a client for that admin is kept. Each test creates a fresh,
 * uniquely named LDAP user, assigns it roles through the admin client, then queries as that user
 * and compares the returned scopes or access lists. The static fixtures are shared by tests that
 * run in parallel; tests only add their own users and role bindings.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.utils.SecurityUtils;
import org.awaitility.Awaitility;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.RoleCrudUtil;
import utils.ScopeBuilder;

@Test(groups = "classParallelTests")
public class ManagedClustersLookupTest {
    /**
     * Passed as both credentials to the client factory; setUp gives it UserAdmin on the Kafka
     * cluster so it can make the admin grants that the tests depend on.
     */
    private static final String BROKER_USER = "kafka";
    private static final String USER_ADMIN = "cross_cluster_user_admin";

    /**
     * Class-wide fixtures created once in setUp and read by every test, including concurrent
     * invocations from the parallel data providers.
     */
    private static RbacClusters rbacClusters;
    private static LdapServer ldapServer;
    private static LdapCrud ldapCrud;
    /**
     * Port the MDS actually bound, looked up after startup and released in tearDown.
     */
    private static int actualMdsPort;

    private static V1RbacRestApi userAdminClient;

    /**
     * All four scopes share the Kafka cluster 'kafka1'; the other three each add one component
     * cluster, so they are distinct scopes nested under the same Kafka cluster.
     */
    private static final MdsScope KAFKA_CLUSTER = ScopeBuilder.withKafka("kafka1").build();
    private static final MdsScope KSQL_CLUSTER = ScopeBuilder.withKafka("kafka1").withKSQL("ksql1").build();
    private static final MdsScope CONNECT_CLUSTER = ScopeBuilder.withKafka("kafka1").withConnect("connect1").build();
    private static final MdsScope SCHEMA_REGISTRY_CLUSTER = ScopeBuilder.withKafka("kafka1").withSR("sr1").build();

    /**
     * This order only drives iteration; the expected lists in the data providers use a different
     * order (Kafka, Connect, KSQL, Schema Registry).
     */
    private static final List<MdsScope> ALL_TEST_SCOPES = Arrays.asList(
            KAFKA_CLUSTER, KSQL_CLUSTER, CONNECT_CLUSTER, SCHEMA_REGISTRY_CLUSTER);

    @BeforeClass
    public static void setUp() throws Exception {
        ldapServer = LdapServer.defaultServerNoUsers().start();
        int actualLdapPort = ldapServer.actualPort();
        ldapCrud = new ExampleComLdapCrud(actualLdapPort);
        List<String> users = Arrays.asList(BROKER_USER, USER_ADMIN);
        ldapCrud.createUsers(users);


        rbacClusters = new RbacClusters(
                KafkaConfigTool.justLDAP(actualLdapPort, BROKER_USER));
        // Must be known before any REST client is built, since every client targets this port.
        actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

        // Grant the broker user UserAdmin on the Kafka cluster
        rbacClusters.assignRole("User", BROKER_USER, "UserAdmin",
                rbacClusters.kafkaClusterId(), Collections.emptySet());

        // Client acting as the broker user, whose authority comes only from the UserAdmin role
        // assigned just above.
        V1RbacRestApi brokerUserClient = V1RbacRetrofitFactory.build(
                MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort,
                BROKER_USER,
                BROKER_USER);

        // wait until MDS answers requests from the broker user
        Awaitility.given()
                .ignoreException(ConnectException.class)
                .await()
                .atMost(30, TimeUnit.SECONDS)
                .until(() -> brokerUserClient.getRoleNames().execute().isSuccessful());

        // These synchronous grants let the cross-cluster admin assign roles on all four scopes the
        // tests use; they run only after the readiness wait succeeds.
        brokerUserClient.addClusterRoleForPrincipal(
                "User:" + USER_ADMIN, "UserAdmin", KAFKA_CLUSTER).execute();
        brokerUserClient.addClusterRoleForPrincipal(
                "User:" + USER_ADMIN, "UserAdmin", CONNECT_CLUSTER).execute();
        brokerUserClient.addClusterRoleForPrincipal("User:" + USER_ADMIN,
                "UserAdmin", KSQL_CLUSTER).execute();
        brokerUserClient.addClusterRoleForPrincipal("User:" + USER_ADMIN,
                "UserAdmin", SCHEMA_REGISTRY_CLUSTER).execute();

        // Shared client through which every test binds roles to its own user.
        userAdminClient = V1RbacRetrofitFactory.build(
                MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort,
                USER_ADMIN,
                USER_ADMIN);
    }

    @AfterClass
    public static void tearDown() {
        // Stops LDAP, then the clusters, then frees the MDS port recorded in setUp.
        ldapServer.stop();
        rbacClusters.shutdown();
        MdsTestUtil.releasePort(actualMdsPort);
    }


    /**
     * Returns the role name, the expected scopes from the managed clusters lookup
     * and the expected access for the cluster and its resources.
     */
    @DataProvider(parallel = true)
    public static Object[][] clusterOnlyScopedRoleVisbilityAndAccess() {
        // Rows are role, expected managed clusters and expected access. ClusterAdmin and Operator
        // expect nothing in either list. SecurityAdmin sees all four scopes with DescribeAccess
        // only, and SystemAdmin and UserAdmin add AlterAccess. Scope lists are compared with List
        // equality, so the server must return Kafka, Connect, KSQL, Schema Registry in that order.
        return new Object[][]{
                {"ClusterAdmin", Collections.emptyList(), Collections.emptyList()},
                {"Operator", Collections.emptyList(), Collections.emptyList()},
                {
                        "SecurityAdmin",
                        Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER),
                        Collections.singletonList("DescribeAccess")
                },
                {
                        "SystemAdmin",
                        Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER),
                        Arrays.asList("AlterAccess", "DescribeAccess")
                },
                {
                        "UserAdmin",
                        Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER),
                        Arrays.asList("AlterAccess", "DescribeAccess")
                }
        };
    }

    @Test(dataProvider = "clusterOnlyScopedRoleVisbilityAndAccess")
    public void test_listManagedClustersOnRoleClusterScope(
            String roleName,
            List<MdsScope> expectedScopes,
            List<String> notUsedThisTest) throws IOException {
        // A unique user per invocation keeps parallel rows from seeing each other's role bindings.
        String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
        ldapCrud.createUser(testUser);

        // The same role is bound on all four scopes, so a role that grants visibility should
        // report every one of them.
        RoleCrudUtil.assignClusterRole(userAdminClient, KAFKA_CLUSTER, testUser, roleName);
        RoleCrudUtil.assignClusterRole(userAdminClient, CONNECT_CLUSTER, testUser, roleName);
        RoleCrudUtil.assignClusterRole(userAdminClient, KSQL_CLUSTER, testUser, roleName);
        RoleCrudUtil.assignClusterRole(userAdminClient, SCHEMA_REGISTRY_CLUSTER, testUser, roleName);

        V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
                MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort,
                testUser,
                testUser);

        // Null is passed for the cluster type, where the filter test passes a ClusterType, so the
        // result spans every cluster type.
        Response<List<MdsScope>> response = testUserClient.getManagedClustersForPrincipal(
                SecurityUtils.parseKafkaPrincipal(RoleCrudUtil.kafkaPrincipalString(testUser)),
                null).execute();
        Assert.assertEquals(200L, response.code());

        List<MdsScope> result = response.body();
        // Order-sensitive comparison; a UserAdmin row, for example, expects exactly [Kafka,
        // Connect, KSQL, Schema Registry], and a ClusterAdmin row expects an empty list.
        Assert.assertEquals(expectedScopes, result);
    }

    @Test
    public void test_ReturnedScopesDoNoReturnPath() throws IOException {
        String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
        ldapCrud.createUser(testUser);

        // UserAdmin on all four scopes ensures the lookup returns a non-empty array to inspect.
        RoleCrudUtil.assignClusterRole(userAdminClient, KAFKA_CLUSTER, testUser, "UserAdmin");
        RoleCrudUtil.assignClusterRole(userAdminClient, CONNECT_CLUSTER, testUser, "UserAdmin");
        RoleCrudUtil.assignClusterRole(userAdminClient, KSQL_CLUSTER, testUser, "UserAdmin");
        RoleCrudUtil.assignClusterRole(userAdminClient, SCHEMA_REGISTRY_CLUSTER, testUser, "UserAdmin");

        // Builds the Basic auth header by hand with the password equal to the username; for a user
        // named testUser-7 the string 'testUser-7:testUser-7' is Base64-encoded.
        String basicAuthStr = testUser + ":" + testUser;
        basicAuthStr = Base64.getEncoder().encodeToString(basicAuthStr.getBytes());

        // A raw JAX-RS client returns the JSON text itself, so field names can be searched
        // directly, which typed deserialization into MdsScope would not reveal.
        Client client = ClientBuilder.newClient();
        javax.ws.rs.core.Response response = client
                .target(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
                .path("/security/1.0/lookup/managed/clusters/principal/User:" + testUser)
                .request("application/json")
                .header(HttpHeaders.AUTHORIZATION, "Basic " + basicAuthStr)
                .get();

        Assert.assertEquals(javax.ws.rs.core.Response.Status.OK.getStatusCode(), response.getStatus());

        String responseStr = response.readEntity(String.class);
        // The body must be a JSON array of objects that contains the clusters field and the kafka1
        // ID, while the text 'path' may appear nowhere in it.
        Assert.assertTrue(StringUtils.startsWith(responseStr, "[{"));
        Assert.assertTrue(responseStr.contains("clusters"));
        Assert.assertTrue(responseStr.contains("kafka1"));
        Assert.assertFalse(responseStr.contains("path"));
        client.close();
    }
    
    @Test(dataProvider = "clusterOnlyScopedRoleVisbilityAndAccess")
    public void test_clusterRoleAccess(
            String roleName,
            List<Scope> notUsedThisTest,
            List<String> expectedAccess) throws IOException {
        String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
        ldapCrud.createUser(testUser);

        RoleCrudUtil.assignClusterRole(userAdminClient, KAFKA_CLUSTER, testUser, roleName);
        RoleCrudUtil.assignClusterRole(userAdminClient, CONNECT_CLUSTER, testUser, roleName);
        RoleCrudUtil.assignClusterRole(userAdminClient, KSQL_CLUSTER, testUser, roleName);
        RoleCrudUtil.assignClusterRole(userAdminClient, SCHEMA_REGISTRY_CLUSTER, testUser, roleName);

        V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
                MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort,
                testUser,
                testUser);

        // Each scope is queried separately; for rows with empty expectations, both the cluster
        // access and every listed resource type must come back empty.
        for (MdsScope testScope : ALL_TEST_SCOPES) {
            Response<ClusterAccessInfo> response = testUserClient.getClustersAccessInfoForPrincipal(
                    SecurityUtils.parseKafkaPrincipal(RoleCrudUtil.kafkaPrincipalString(testUser)),
                    testScope).execute();
            Assert.assertEquals(200L, response.code());
            ClusterAccessInfo cli = response.body();
            Assert.assertEquals(expectedAccess, cli.getClusterAccess());

            // If the resources map has no entries, this loop checks nothing, and only cluster
            // access is asserted for that scope.
            for (List<String> resourceAccess : cli.getResourcesAccess().values()) {
                Assert.assertEquals(expectedAccess, resourceAccess);
            }
        }
    }

    @DataProvider(parallel = true)
    public static Object[][] listManagedClustersOnRoleResourceScope() {
        // Same row layout: role, expected managed clusters, expected per-resource access. Only
        // ResourceOwner makes clusters visible and yields AlterAccess and DescribeAccess on
        // resources; the Developer roles expect empty lists.
        return new Object[][]{
                {"DeveloperRead", Collections.emptyList(), Collections.emptyList()},
                {"DeveloperWrite", Collections.emptyList(), Collections.emptyList()},
                {"DeveloperManage", Collections.emptyList(), Collections.emptyList()},
                {
                        "ResourceOwner",
                        Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER),
                        Arrays.asList("AlterAccess", "DescribeAccess")
                }
        };
    }

    @Test(dataProvider = "listManagedClustersOnRoleResourceScope")
    public void test_listManagedClustersOnRoleResourceScope(
            String roleName,
            List<MdsScope> expectedScopes,
            List<String> expectedResourceAccess) throws IOException {
        String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
        ldapCrud.createUser(testUser);

        // Four Kafka resources, one Connector and one Subject are bound with literal names, so the
        // role reaches the Kafka, Connect and Schema Registry scopes.
        RoleCrudUtil.assignResourceRole(userAdminClient,
                KAFKA_CLUSTER,
                testUser,
                roleName,
                RoleCrudUtil.newSingletonResource("Topic", "t1", PatternType.LITERAL));
        RoleCrudUtil.assignResourceRole(userAdminClient,
                KAFKA_CLUSTER,
                testUser,
                roleName,
                RoleCrudUtil.newSingletonResource("Group", "g1", PatternType.LITERAL));
        RoleCrudUtil.assignResourceRole(userAdminClient,
                KAFKA_CLUSTER,
                testUser,
                roleName,
                RoleCrudUtil.newSingletonResource("TransactionalId", "TransactionId1", PatternType.LITERAL));
        RoleCrudUtil.assignResourceRole(userAdminClient,
                KAFKA_CLUSTER,
                testUser,
                roleName,
                RoleCrudUtil.newSingletonResource("Cluster", "kafka-cluster", PatternType.LITERAL));


        RoleCrudUtil.assignResourceRole(userAdminClient,
                CONNECT_CLUSTER,
                testUser,
                roleName,
                RoleCrudUtil.newSingletonResource("Connector", "c1", PatternType.LITERAL));

        RoleCrudUtil.assignResourceRole(userAdminClient,
                SCHEMA_REGISTRY_CLUSTER,
                testUser,
                roleName,
                RoleCrudUtil.newSingletonResource("Subject", "s1", PatternType.LITERAL));

        // DeveloperRead gets no KsqlCluster binding; every other role in the provider gets one.
        if (! "DeveloperRead".equals(roleName)) {
            RoleCrudUtil.assignResourceRole(userAdminClient,
                    KSQL_CLUSTER,
                    testUser,
                    roleName,
                    RoleCrudUtil.newSingletonResource("KsqlCluster", "ksql-cluster", PatternType.LITERAL));
        }

        V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
                MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort,
                testUser,
                testUser);


        Response<List<MdsScope>> response = testUserClient.getManagedClustersForPrincipal(
                SecurityUtils.parseKafkaPrincipal(RoleCrudUtil.kafkaPrincipalString(testUser)),
                null).execute();
        Assert.assertEquals(200L, response.code());

        List<MdsScope> result = response.body();
        Assert.assertEquals(expectedScopes, result);


        // Check the access info in every test scope
        for (MdsScope testScope : ALL_TEST_SCOPES) {
            Response<ClusterAccessInfo> response1 = testUserClient.getClustersAccessInfoForPrincipal(
                    SecurityUtils.parseKafkaPrincipal(RoleCrudUtil.kafkaPrincipalString(testUser)),
                    testScope).execute();
            Assert.assertEquals(200L, response1.code());
            ClusterAccessInfo cli = response1.body();
            // Resource-level bindings give no cluster-level access here, so this list must be
            // empty for every row and every scope.
            Assert.assertEquals(0, cli.getClusterAccess().size());

            // Each returned resource type must equal the row's list exactly; a DeveloperWrite row
            // requires an empty list for every type, and a ResourceOwner row requires
            // [AlterAccess, DescribeAccess].
            for (String resourceType : cli.getResourcesAccess().keySet()) {
                List<String> resourceAccess = cli.getResourcesAccess().get(resourceType);
                Assert.assertEquals("Access for " + resourceType, expectedResourceAccess, resourceAccess);
            }
        }
    }



    @DataProvider(parallel = true)
    public static Object[][] listManagedClustersWithClusterTypeFilter() {
        // Maps each ClusterType filter to the single scope of that type expected back.
        return new Object[][] {
                { ClusterType.KAFKA_CLUSTER, KAFKA_CLUSTER },
                { ClusterType.KSQL_CLUSTER, KSQL_CLUSTER },
                { ClusterType.CONNECT_CLUSTER, CONNECT_CLUSTER },
                { ClusterType.SCHEMA_REGISTRY_CLUSTER, SCHEMA_REGISTRY_CLUSTER }
        };
    }

    @Test(dataProvider = "listManagedClustersWithClusterTypeFilter")
    public void test_listManagedClustersWithClusterTypeFilter(ClusterType clusterType,
                                                              MdsScope expectedScope) throws IOException {
        String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
        ldapCrud.createUser(testUser);

        // SystemAdmin on all four scopes makes every cluster visible, so the filter alone decides
        // which one comes back.
        RoleCrudUtil.assignClusterRole(userAdminClient, KAFKA_CLUSTER, testUser, "SystemAdmin");
        RoleCrudUtil.assignClusterRole(userAdminClient, CONNECT_CLUSTER, testUser, "SystemAdmin");
        RoleCrudUtil.assignClusterRole(userAdminClient, KSQL_CLUSTER, testUser, "SystemAdmin");
        RoleCrudUtil.assignClusterRole(userAdminClient, SCHEMA_REGISTRY_CLUSTER, testUser, "SystemAdmin");

        V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
                MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort,
                testUser,
                testUser);

        Response<List<MdsScope>> response = testUserClient.getManagedClustersForPrincipal(
                SecurityUtils.parseKafkaPrincipal(RoleCrudUtil.kafkaPrincipalString(testUser)),
                clusterType).execute();
        Assert.assertEquals(200L, response.code());

        List<MdsScope> result = response.body();
        // For example, filtering by ClusterType.KSQL_CLUSTER must return only the KSQL scope, even
        // though that scope also names kafka1, and not the plain Kafka scope.
        Assert.assertEquals(Collections.singletonList(expectedScope), result);
    }

    @DataProvider
    public static Object[][] securityAdminAndResourceOwnerSpecificData() {
        // One row per resource type that the test binds, paired with the scope that owns it;
        // unlike the other providers, this one does not run its rows in parallel.
        return new Object[][] {
                { KAFKA_CLUSTER, "Topic", "t1" },
                { KAFKA_CLUSTER, "Group", "g1" },
                { KAFKA_CLUSTER, "TransactionalId", "tranId" },
                { KAFKA_CLUSTER, "Cluster", "kafka-cluster" },
                { KSQL_CLUSTER, "KsqlCluster", "ksql-cluster" },
                { CONNECT_CLUSTER, "Connector", "c1" },
                { SCHEMA_REGISTRY_CLUSTER, "Subject", "s1" }
        };
    }

    @Test(dataProvider = "securityAdminAndResourceOwnerSpecificData")
    public void testSecurityAdminAndResourceOwner(
            MdsScope scope,
            String resourceType,
            String resourceName) throws IOException {
        String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
        ldapCrud.createUser(testUser);

        // SecurityAdmin on the cluster gives DescribeAccess on the cluster and on every resource type
        RoleCrudUtil.assignClusterRole(userAdminClient, scope, testUser, "SecurityAdmin");

        // ResourceOwner on one literal resource raises only that resource type's access above the
        // SecurityAdmin baseline.
        RoleCrudUtil.assignResourceRole(userAdminClient,
                scope,
                testUser,
                "ResourceOwner",
                RoleCrudUtil.newSingletonResource(resourceType, resourceName, PatternType.LITERAL));

        V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
                MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort,
                testUser,
                testUser);

        Response<ClusterAccessInfo> response = testUserClient.getClustersAccessInfoForPrincipal(
                SecurityUtils.parseKafkaPrincipal(RoleCrudUtil.kafkaPrincipalString(testUser)),
                scope).execute();
        Assert.assertEquals(200L, response.code());
        ClusterAccessInfo cli = response.body();
        // Cluster access stays at DescribeAccess alone; the ResourceOwner binding adds nothing at
        // cluster level.
        Assert.assertEquals(Collections.singletonList("DescribeAccess"), cli.getClusterAccess());

        // For the Connect row, the Connector entry must be [AlterAccess, DescribeAccess], and any
        // other returned type must be [DescribeAccess].
        for (String actualResourceType : cli.getResourcesAccess().keySet()) {
            List<String> resourceAccess = cli.getResourcesAccess().get(actualResourceType);
            if (StringUtils.equals(actualResourceType, resourceType)) {
                // ResourceOwner gets Alter and Describe, everything else just Describe.
                Assert.assertEquals(Arrays.asList("AlterAccess", "DescribeAccess"), resourceAccess);
            } else {
                Assert.assertEquals(Collections.singletonList("DescribeAccess"), resourceAccess);
            }
        }
    }
}
