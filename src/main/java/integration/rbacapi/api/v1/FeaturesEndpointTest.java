/*
 * Integration test of the features endpoint against one hash-auth RBAC cluster that is shared by
 * all tests in the class. The cluster is created in `beforeClass` and shut down in `afterClass`.
 * The tests check that the features are readable without login and with login, that feature keys
 * and legend keys match and follow a dotted naming pattern, and that JSON output lists "features"
 * before "legend" with feature keys sorted. They also check that the GCM secrets flag is on.
 */
package integration.rbacapi.api.v1;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.rbacapi.entities.FeaturesInfo;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.testng.Assert;
import org.testng.FileAssert;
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

@Test(groups = "classParallelTests")
public class FeaturesEndpointTest {

  private static final String SUPER_USER = "mds";
  /**
   * A second, non-super user, so the authed test shows that access to the features does not depend
   * on superuser rights.
   */
  private static final String TEST_USER = "bob";

  private RbacClusters rbacClusters;
  private int actualMdsPort;
  private String quorum;

  /**
   * One instance per quorum row; only "kraft" is listed.
   */
  @Factory(dataProvider = "quorums")
  public FeaturesEndpointTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  private static Object[][] quorums() {
    return new Object[][] {{"kraft"}};
  }

  @BeforeClass
  public void beforeClass() throws Exception {
    // Both users are registered so that `TEST_USER` can log in for the authed test.
    RbacClusters.Config rbacConfig = KafkaConfigTool.justHash(SUPER_USER, TEST_USER);
    rbacClusters = new RbacClusters(rbacConfig, new QuorumTestInfo(quorum));
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
  }

  @AfterClass
  public void afterClass() {
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void featuresIsNoAuth() throws Throwable {
    V1RbacRestApi noAuthApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort
    );

    // sanity check
    Response<List<String>> roleNamesResponse = noAuthApiClient.getRoleNames().execute();
    // A 401 on a protected call proves this client really carries no credentials, so the later
    // success on features shows the endpoint is open.
    Assert.assertFalse(roleNamesResponse.isSuccessful());
    Assert.assertEquals(roleNamesResponse.code(), 401);

    FeaturesInfo featuresInfo = noAuthApiClient.getFeaturesInfo().execute().body();
    Assert.assertNotNull(featuresInfo);
    Assert.assertNotNull(featuresInfo.getFeatures());
    // Only a lower bound on the feature count is checked, not exact names.
    Assert.assertTrue(featuresInfo.getFeatures().size() > 5);
  }

  @Test
  public void authedUsersCanStillSeeFeatures() throws Exception {
    V1RbacRestApi authedApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        TEST_USER
    );

    // sanity check
    Response<List<String>> roleNamesResponse = authedApiClient.getRoleNames().execute();
    Assert.assertTrue(roleNamesResponse.isSuccessful());
    Assert.assertEquals(roleNamesResponse.code(), 200);

    FeaturesInfo featuresInfo = authedApiClient.getFeaturesInfo().execute().body();
    Assert.assertNotNull(featuresInfo);
    Assert.assertNotNull(featuresInfo.getFeatures());
    Assert.assertTrue(featuresInfo.getFeatures().size() > 5);
  }

  @Test
  public void verifyFeaturesDataConventions() throws Exception {
    V1RbacRestApi noAuthApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort
    );

    FeaturesInfo featuresInfo = noAuthApiClient.getFeaturesInfo().execute().body();
    Assert.assertNotNull(featuresInfo);
    Assert.assertNotNull(featuresInfo.getFeatures());
    Assert.assertNotNull(featuresInfo.getLegend());
    // Comparing the two key sets requires every feature to have a legend entry and every legend
    // entry to name a feature.
    Set<String> featureKeys = featuresInfo.getFeatures().keySet();
    Set<String> legendKeys = featuresInfo.getLegend().keySet();
    Assert.assertEquals(featureKeys, legendKeys, "Feature and legend keys should be the same 'set'");
    for (String key : featureKeys) {
      Assert.assertTrue(key.endsWith(".enabled"));
      // The regex escapes the dot; for example, "basic.auth.1.enabled" splits into four tokens,
      // and its second-to-last token "1" parses as a number.
      String[] tokens = key.split("\\.");
      Assert.assertTrue(tokens.length >= 4, "min key segments if 4");
      String secondToLastToken = tokens[tokens.length - 2];
      try {
        // The parsed value is discarded; only the absence of NumberFormatException matters.
        int intVal = Integer.parseInt(secondToLastToken);
      } catch (NumberFormatException nfe) {
        FileAssert.fail("Second to last key token should be a number");
      }
    }
    // The cast throws ClassCastException for a non-Boolean value, failing the test, and unboxing a
    // null value throws NullPointerException.
    for (Object featureVal : featuresInfo.getFeatures().values()) {
      boolean boolVal = (Boolean) featureVal;
    }
    // A null legend value passes this cast; only non-String values fail.
    for (Object legendVal : featuresInfo.getLegend().values()) {
      String s = (String) legendVal;
    }
  }

  @Test
  public void verifyFeaturesHumanFriendliness() throws Exception {
    // A raw JAX-RS call keeps the JSON text, so key order can be inspected, which the typed
    // FeaturesInfo map would not show.
    Client client = ClientBuilder.newClient();
    jakarta.ws.rs.core.Response response = client.target(String.format("http://localhost:%s/security", actualMdsPort))
        .path("/1.0/features")
        .request(MediaType.APPLICATION_JSON)
        .get();
    String responseStr = response.readEntity(String.class);
    client.close();

    // Deserializing into LinkedHashMap keeps keys in the order they appear in the response body.
    LinkedHashMap<String, LinkedHashMap<String, Object>> featuresData = MdsJsonUtil.deserializeJson(responseStr,
        new TypeReference<LinkedHashMap<String, LinkedHashMap<String, Object>>>() {
        });
    Iterator<String> iter = featuresData.keySet().iterator();
    // The top-level order must be exactly "features", then "legend".
    Assert.assertEquals("features", iter.next());
    Assert.assertEquals("legend", iter.next());
    LinkedHashMap<String, Object> featuresMap = featuresData.get("features");
    // A sorted copy is compared with the received order, so the test passes only if the server
    // emits feature keys in ascending lexical order.
    List<String> expected = new ArrayList<String>(featuresMap.keySet());
    Collections.sort(expected);
    List<String> actual = new ArrayList<String>(featuresMap.keySet());
    Assert.assertEquals(expected, actual);
  }

  @Test
  public void verifyGCMEnabled() throws Throwable {
    V1RbacRestApi noAuthApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort
    );
    
    FeaturesInfo featuresInfo = noAuthApiClient.getFeaturesInfo().execute().body();
    Assert.assertNotNull(featuresInfo);
    Assert.assertNotNull(featuresInfo.getFeatures());
    // Checking presence first gives a clear failure instead of a NullPointerException when
    // unboxing a missing value.
    Assert.assertTrue(featuresInfo.getFeatures().containsKey("secrets.gcm.encryption.1.enabled"));
    Assert.assertTrue((Boolean) featuresInfo.getFeatures().get("secrets.gcm.encryption.1.enabled"));
  }
}
