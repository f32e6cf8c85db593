/*
 * Integration test that checks which authentication and token features the unauthenticated
 * features endpoint reports for each of five security setups. One LDAP server holding the "mds"
 * user is started for the whole class. The data provider reads its port, so `beforeClass` must run
 * before the rows are built. Each data row builds its own RBAC cluster and waits until a client
 * using credentials gets an answer. It then reads the three feature flags with a client that has
 * no credentials, and the cluster is shut down after each invocation.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.entities.FeaturesInfo;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;

@Test(groups = "tokenTests")
public class FeaturesConfigurationEndpointTest {

    /**
     * The same name serves as LDAP user, login name and password of the superuser client, and as
     * the principal handed to every config row.
     */
    private static final String MDS_USER = "mds";
    private RbacClusters rbacClusters;
    private LdapServer ldapServer;
    private int actualLdapPort;
    /**
     * This is overwritten by each data-provider invocation, so `tearDown` always releases the port
     * of the cluster started by the invocation that just ran.
     */
    private int actualMdsPort;
    private String quorum;

    /**
     * TestNG creates one instance per quorum row; with the single "kraft" row there is exactly one
     * instance.
     */
    @Factory(dataProvider = "quorums")
    public FeaturesConfigurationEndpointTest(String quorum) {
        this.quorum = quorum;
    }

    @DataProvider
    private static Object[][] quorums() {
        return new Object[][] {{"kraft"}};
    }

    @BeforeClass
    public void beforeClass() {
        ldapServer = LdapServer.defaultServerNoUsers().start();
        actualLdapPort = ldapServer.actualPort();
        // The user must exist before any cluster starts, or the LDAP-backed configs could not
        // authenticate the readiness probe.
        LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
        ldapCrud.createUser(MDS_USER);
    }

    @AfterMethod
    public void tearDown() {
        // This stays null only if no invocation has yet got past the cluster constructor.
        if (rbacClusters != null) {
            rbacClusters.shutdown();
            MdsTestUtil.releasePort(actualMdsPort);
        }
    }

    @AfterClass
    public void afterClass() {
        ldapServer.stop();
    }

    @DataProvider
    public Object[][] configsAndExpectedFeatures() {
        // Columns are name, then the expected basic.auth, token.generation and token.validation
        // flags, then the config; basic auth is expected in every row but "noAuth", and token
        // generation and validation only in the two token rows.
        return new Object[][] {
            {"noAuth", false, false, false, KafkaConfigTool.noAuth()},
            {"justLdap", true, false, false, KafkaConfigTool.justLDAPv1(actualLdapPort, MDS_USER)},
            {"justHash", true, false, false, KafkaConfigTool.justHash(MDS_USER)},
            {"ldapWithTokens", true, true, true, KafkaConfigTool.ldapWithTokens(actualLdapPort, MDS_USER)},
            {"hashWithTokens", true, true, true, KafkaConfigTool.hashWithTokens(MDS_USER, Collections.singletonList(MDS_USER))}
        };
    }

    @Test(dataProvider = "configsAndExpectedFeatures")
    public void verifyConfigFeatures(String testName, Boolean basicAuth, Boolean tokenGen, Boolean tokenValidation,
                                     RbacClusters.Config rbacConfig) throws Throwable {
        rbacClusters = new RbacClusters(rbacConfig, new QuorumTestInfo(quorum));
        actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
        // This authenticated client is used only to poll for readiness, since role names require
        // login once auth is on.
        V1RbacRestApi superUserApiClient = V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            MDS_USER,
            MDS_USER
        );

        // MDS key/ auth init takes time sometimes, let's be patient during tests
        Awaitility.given().ignoreException(ConnectException.class)
            .await().atMost(30, TimeUnit.SECONDS)
            .until(() -> superUserApiClient.getRoleNames().execute().isSuccessful());

        // Reading the features with no credentials shows that the endpoint answers without login
        // in every config.
        V1RbacRestApi noAuthApiClient = V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort
        );
        FeaturesInfo featuresInfo = noAuthApiClient.getFeaturesInfo().execute().body();
        Assert.assertNotNull(featuresInfo.getFeatures());
        // A missing key yields null from the map, which is not equal to the expected Boolean, so
        // an absent flag fails like a wrong one.
        Assert.assertEquals(basicAuth, featuresInfo.getFeatures().get("basic.auth.1.enabled"));
        Assert.assertEquals(tokenGen, featuresInfo.getFeatures().get("token.generation.1.enabled"));
        Assert.assertEquals(tokenValidation, featuresInfo.getFeatures().get("token.validation.1.enabled"));
    }
}
