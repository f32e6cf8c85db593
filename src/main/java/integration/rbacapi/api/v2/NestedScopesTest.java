/*
 * Integration test that starts an RBAC cluster whose metadata server uses the "CC" API flavor,
 * then grants roles down a chain of nested scopes: root, org, environment, Kafka cluster and
 * finally one topic. Each grant is issued by the user granted one level above. The test then asks
 * the v2 authorize endpoint which scopes and resources each user may act on. setUp must run first,
 * because it builds the per-user clients, waits for the server and makes the grants that the
 * data-provider rows expect.
 */
package integration.rbacapi.api.v2;

import static java.util.concurrent.TimeUnit.SECONDS;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.resource.PatternType;
import org.awaitility.Awaitility;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

@Test(groups = "classParallelTests")
public class NestedScopesTest {
    /**
     * Passed to KafkaConfigTool.justHash as the super user, and it issues the first grant, which
     * gives ROOT_ADMIN a role before anyone else holds one.
     */
    private static final String BROKER_SUPER_USER = "kafka";
    private static final String ROOT_ADMIN = "root";
    private static final String ORG_ADMIN = "org-admin";
    private static final String ENV_1_ADMIN = "env1-admin";
    private static final String ENV_1_CLUSTER_1_ADMIN = "env1-cluster1-admin";
    private static final String ENV_1_CLUSTER_1_DEVELOPER = "env1-cluster1-developer";


    /**
     * A scope with no path elements is the top of the hierarchy, and each scope below adds one
     * level. The env2 scopes are siblings of env1 that grants made at or under env1 must not
     * reach.
     */
    private static final Scope ROOT_SCOPE = new Scope.Builder().build();
    private static final Scope ORG_SCOPE = new Scope.Builder("org").build();
    private static final Scope ENV_1_SCOPE = new Scope.Builder("org", "env1").build();
    private static final Scope ENV_2_SCOPE = new Scope.Builder("org", "env2").build();
    private static final Scope ENV_1_CLUSTER_1_SCOPE = new Scope.Builder("org", "env1").withKafkaCluster("cluster1").build();
    private static final Scope ENV_1_CLUSTER_2_SCOPE = new Scope.Builder("org", "env1").withKafkaCluster("cluster2").build();
    private static final Scope ENV_2_CLUSTER_3_SCOPE = new Scope.Builder("org", "env2").withKafkaCluster("cluster3").build();

    /**
     * Built in setUp and shut down in tearDown; every test in the class shares this one cluster.
     */
    private RbacClusters rbacClusters;
    private int actualMdsPort;

    /**
     * One client per user, keyed by user name, with the name used as both username and password.
     * Filled in setUp and read by authorizeTest, so each authorize call is authenticated as the
     * principal being checked.
     */
    private final Map<String, V2RbacRestApi> retrofitClients = new HashMap<>();

    @BeforeClass
    public void setUp() throws Exception {
        List<String> users = Arrays.asList(BROKER_SUPER_USER, ROOT_ADMIN, ORG_ADMIN, ENV_1_ADMIN, ENV_1_CLUSTER_1_ADMIN, ENV_1_CLUSTER_1_DEVELOPER);
        RbacClusters.Config config = KafkaConfigTool.justHash(BROKER_SUPER_USER, users);
        config.overrideMetadataBrokerConfig("confluent.metadata.server.api.flavor", "CC");

        rbacClusters = new RbacClusters(config);
        // The metadata server port is looked up after startup rather than fixed, and tearDown
        // hands it back with releasePort.
        actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

        for (String user : users) {
            retrofitClients.put(user, V2RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user, user));
        }

        // Polls for up to 30 seconds until the server answers a role-name request.
        // ConnectException is ignored while the server is still starting, but any other exception
        // fails setUp at once.
        Awaitility.given().ignoreException(ConnectException.class).await()
            .atMost(30, SECONDS)
            .until(() -> retrofitClients.get(ORG_ADMIN).getRoleNames().execute().isSuccessful());


        // These grants must run in this order, because each call is made by the user granted in
        // the step before. For example, ORG_ADMIN can only grant at org/env1 after ROOT_ADMIN has
        // made it SystemAdmin on org.
        V2RbacRestApi suApiClient = retrofitClients.get(BROKER_SUPER_USER);
        Response response = suApiClient.addClusterRoleForPrincipal("User:"+ROOT_ADMIN, "SystemAdmin", new MdsScope(ROOT_SCOPE)).execute();
        Assert.assertTrue(response.isSuccessful());

        Response response1 = retrofitClients.get(ROOT_ADMIN).addClusterRoleForPrincipal("User:"+ORG_ADMIN, "SystemAdmin", new MdsScope(ORG_SCOPE)).execute();
        Assert.assertTrue(response1.isSuccessful());

        Response response2 = retrofitClients.get(ORG_ADMIN).addClusterRoleForPrincipal("User:"+ENV_1_ADMIN, "SystemAdmin", new MdsScope(ENV_1_SCOPE)).execute();
        Assert.assertTrue(response2.isSuccessful());

        Response response3 = retrofitClients.get(ENV_1_ADMIN).addClusterRoleForPrincipal("User:"+ENV_1_CLUSTER_1_ADMIN, "SystemAdmin", new MdsScope(ENV_1_CLUSTER_1_SCOPE)).execute();
        Assert.assertTrue(response3.isSuccessful());

        // The developer gets DeveloperRead only on the literal topic "clicks" in cluster1 and no
        // cluster-level role. That is why its Cluster Describe rows expect false while its topic
        // Read row expects true.
        Response response4 = retrofitClients.get(ENV_1_CLUSTER_1_ADMIN).addRoleResourcesForPrincipal("User:"+ENV_1_CLUSTER_1_DEVELOPER,
            "DeveloperRead", new ResourcesRequest(new MdsScope(ENV_1_CLUSTER_1_SCOPE), Collections.singletonList(new ResourcePattern("Topic", "clicks", PatternType.LITERAL)))).execute();
        Assert.assertTrue(response4.isSuccessful());
    }

    @AfterClass
    public void tearDown() {
        // The cluster is shut down before its port is released.
        rbacClusters.shutdown();
        MdsTestUtil.releasePort(actualMdsPort);
    }


    @Test
    public void sanityTest_RetroFitBasicAuth() throws IOException {
        // Builds its own client instead of using the map, which checks basic auth and the v2 roles
        // endpoint independently of setUp's clients.
        V2RbacRestApi rbacRestApi = V2RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "org-admin", "org-admin");

        Response response = rbacRestApi.getRoles().execute();
        Assert.assertNotNull(response);
        Assert.assertEquals(200, response.code());
    }

    @DataProvider
    public Object[][] authorizations() {
        return new Object[][] {
            {ROOT_ADMIN, ORG_SCOPE, "Cluster", "ignored", "Describe", true },
            {ROOT_ADMIN, ENV_1_SCOPE, "Cluster", "ignored", "Describe", true },
            {ROOT_ADMIN, ENV_2_SCOPE, "Cluster", "ignored", "Describe", true },
            {ROOT_ADMIN, ENV_1_CLUSTER_1_SCOPE, "Cluster", "ignored", "Describe", true },
            {ROOT_ADMIN, ENV_1_CLUSTER_2_SCOPE, "Cluster", "ignored", "Describe", true },
            {ROOT_ADMIN, ENV_2_CLUSTER_3_SCOPE, "Cluster", "ignored", "Describe", true },
            {ROOT_ADMIN, ENV_1_CLUSTER_1_SCOPE, "Topic", "clicks", "Read", true },

            {ORG_ADMIN, ORG_SCOPE, "Cluster", "ignored", "Describe", true },
            {ORG_ADMIN, ENV_1_SCOPE, "Cluster", "ignored", "Describe", true },
            {ORG_ADMIN, ENV_2_SCOPE, "Cluster", "ignored", "Describe", true },
            {ORG_ADMIN, ENV_1_CLUSTER_1_SCOPE, "Cluster", "ignored", "Describe", true },
            {ORG_ADMIN, ENV_1_CLUSTER_2_SCOPE, "Cluster", "ignored", "Describe", true },
            {ORG_ADMIN, ENV_2_CLUSTER_3_SCOPE, "Cluster", "ignored", "Describe", true },
            {ORG_ADMIN, ENV_1_CLUSTER_1_SCOPE, "Topic", "clicks", "Read", true },

            {ENV_1_ADMIN, ORG_SCOPE, "Cluster", "ignored", "Describe", false },
            {ENV_1_ADMIN, ENV_1_SCOPE, "Cluster", "ignored", "Describe", true },
            {ENV_1_ADMIN, ENV_2_SCOPE, "Cluster", "ignored", "Describe", false },
            {ENV_1_ADMIN, ENV_1_CLUSTER_1_SCOPE, "Cluster", "ignored", "Describe", true },
            {ENV_1_ADMIN, ENV_1_CLUSTER_2_SCOPE, "Cluster", "ignored", "Describe", true },
            {ENV_1_ADMIN, ENV_2_CLUSTER_3_SCOPE, "Cluster", "ignored", "Describe", false },
            {ENV_1_ADMIN, ENV_1_CLUSTER_1_SCOPE, "Topic", "clicks", "Read", true },

            {ENV_1_CLUSTER_1_ADMIN, ORG_SCOPE, "Cluster", "ignored", "Describe", false },
            {ENV_1_CLUSTER_1_ADMIN, ENV_1_SCOPE, "Cluster", "ignored", "Describe", false },
            {ENV_1_CLUSTER_1_ADMIN, ENV_2_SCOPE, "Cluster", "ignored", "Describe", false },
            {ENV_1_CLUSTER_1_ADMIN, ENV_1_CLUSTER_1_SCOPE, "Cluster", "ignored", "Describe", true },
            {ENV_1_CLUSTER_1_ADMIN, ENV_1_CLUSTER_2_SCOPE, "Cluster", "ignored", "Describe", false },
            {ENV_1_CLUSTER_1_ADMIN, ENV_2_CLUSTER_3_SCOPE, "Cluster", "ignored", "Describe", false },
            {ENV_1_CLUSTER_1_ADMIN, ENV_1_CLUSTER_1_SCOPE, "Topic", "clicks", "Read", true },

            {ENV_1_CLUSTER_1_DEVELOPER, ORG_SCOPE, "Cluster", "ignored", "Describe", false },
            {ENV_1_CLUSTER_1_DEVELOPER, ENV_1_SCOPE, "Cluster", "ignored", "Describe", false },
            {ENV_1_CLUSTER_1_DEVELOPER, ENV_2_SCOPE, "Cluster", "ignored", "Describe", false },
            {ENV_1_CLUSTER_1_DEVELOPER, ENV_1_CLUSTER_1_SCOPE, "Cluster", "ignored", "Describe", false },
            {ENV_1_CLUSTER_1_DEVELOPER, ENV_1_CLUSTER_2_SCOPE, "Cluster", "ignored", "Describe", false },
            {ENV_1_CLUSTER_1_DEVELOPER, ENV_2_CLUSTER_3_SCOPE, "Cluster", "ignored", "Describe", false },
            {ENV_1_CLUSTER_1_DEVELOPER, ENV_1_CLUSTER_1_SCOPE, "Topic", "clicks", "Read", true },

        };
    }

    @Test(dataProvider = "authorizations")
    public void authorizeTest(String principalName, Scope scope, String resourceTypeName, String resourceName, String operationName, boolean allowed) throws IOException {
        String testUserPrincipal = "User:" + principalName;
        List<Action> testActions =
            Collections.singletonList(new Action(scope, new ResourceType(resourceTypeName), resourceName, new Operation(operationName)));
        AuthorizeRequest authorizeRequest = new AuthorizeRequest(testUserPrincipal, testActions);
        Response<List<AuthorizeResult>> result = retrofitClients.get(principalName).authorize(authorizeRequest).execute();
        // Retrofit returns a null body for an unsuccessful response, so a rejected request fails
        // at the assertNotNull check rather than at the comparison.
        List<AuthorizeResult> resultList = result.body();
        Assert.assertNotNull(resultList);
        // Exactly one result is expected because exactly one action was sent.
        Assert.assertEquals(1, resultList.size());
        if (allowed) {
            Assert.assertEquals(AuthorizeResult.ALLOWED, resultList.get(0));
        } else {
            Assert.assertEquals(AuthorizeResult.DENIED, resultList.get(0));
        }
    }

}
