/*
 * Checks that the metadata server answers role listing through both its v1 and v2 REST clients on
 * the same port. Setup builds a no-auth cluster with an API flavor override, looks up the server's
 * port, and polls a v1 endpoint until it responds. Only then does the single test build one v1 and
 * one v2 client and expect HTTP 200 from each. The clusters and port are static fields shared by
 * setup, the test and teardown, which shuts the clusters down and releases the port.
 */
package integration.rbacapi.api;

import static org.awaitility.Awaitility.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.MdsTestUtil.lookupActualMdsPort;
import static utils.MdsTestUtil.releasePort;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.rbac.Role;
import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;

@Test(groups = "classParallelTests")
public class MultiVersionTest {

  private static RbacClusters rbacClusters;
  private static int actualMdsPort;

  @BeforeClass
  public static void setUp() throws Exception {
    final RbacClusters.Config config = KafkaConfigTool.noAuth();
    // The override is set on the config object before it is handed to the RbacClusters
    // constructor, so it is part of what the clusters are built from.
    config.overrideMetadataBrokerConfig("confluent.metadata.server.api.flavor", "TEST");

    rbacClusters = new RbacClusters(config);
    // The port is read from the running clusters instead of being fixed, and teardown hands it
    // back through releasePort.
    actualMdsPort = lookupActualMdsPort(rbacClusters);

    final V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort
    );

    // Polls for up to 30 seconds. A ConnectException while the server is not yet listening counts
    // as "not ready" and polling goes on; any other exception, or no success in time, fails setup.
    await()
        .ignoreException(ConnectException.class)
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> rbacRestApi.getRoleNames().execute().isSuccessful());
  }

  /**
   * alwaysRun makes TestNG run teardown even when an earlier configuration method failed.
   */
  @AfterClass(alwaysRun = true)
  public static void teardownClass() {
    rbacClusters.shutdown();
    releasePort(actualMdsPort);
  }

  @Test
  public void testV1andV2Responses() throws IOException {
    final V1RbacRestApi v1rbacRestApi = V1RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort);
    // Each client is built against the same host and port, so the only difference between the two
    // calls is the API version the client uses.
    final Response<List<Role>> response = v1rbacRestApi.getRoles().execute();
    assertNotNull(response);
    assertEquals(200, response.code());
    final V2RbacRestApi v2rbacRestApi = V2RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort);
    final Response<List<Role>> response1 = v2rbacRestApi.getRoles().execute();
    assertNotNull(response1);
    assertEquals(200, response1.code());
  }

}
