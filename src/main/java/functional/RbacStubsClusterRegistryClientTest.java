package functional;

import static org.testng.Assert.assertEquals;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.entities.Protocol;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Scope;

import java.util.Collections;
import java.util.List;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The cluster registry of the stub server through the retrofit client: the default registry,
 * its type filter, and a cluster added, read, refused under another scope and deleted.
 */
public class RbacStubsClusterRegistryClientTest {
  private RbacApiApplication application;
  private V1RbacRestApi client;

  @BeforeClass
  public void setUp() throws Exception {
    application = StubApplicationUtil.createStub();
    application.start();
    client = V1RbacRetrofitFactory.build("http://localhost", application.actualPort());
  }

  @AfterClass
  public void tearDown() throws Exception {
    application.stop();
  }

  @Test
  public void clusterRegistryTest() throws Exception {
    assertEquals(client.getClusters().execute().body().size(), 4);
    List<ClusterInfo> ksqlClusters = client.getClusters(ClusterType.KSQL_CLUSTER).execute().body();
    assertEquals(ksqlClusters, Collections.singletonList(
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.KSQL_CLUSTER)));

    ClusterInfo lugano = new ClusterInfo("lugano", Scope.kafkaClusterScope("kafkalugano"),
        Collections.singletonList(new HostInfo("localhost", 9005)), Protocol.SASL_SSL);
    assertEquals(client.updateClusters(Collections.singletonList(lugano)).execute().code(), 204);
    assertEquals(client.getClusterByName("lugano").execute().body(), lugano);

    ClusterInfo otherScope = new ClusterInfo("lugano", Scope.kafkaClusterScope("kafkamilano"),
        lugano.getHosts(), lugano.getProtocol());
    assertEquals(client.updateClusters(Collections.singletonList(otherScope)).execute().code(),
        409);

    assertEquals(client.deleteClusterByName("lugano").execute().code(), 204);
    assertEquals(client.getClusterByName("lugano").execute().code(), 404);
  }
}
