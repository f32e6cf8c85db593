package functional;

import static org.testng.Assert.assertEquals;

import functional.stubs.StubApplicationUtil;
import functional.stubs.StubRbacApiApplication;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.Arrays;
import java.util.Collections;

import org.apache.kafka.common.resource.PatternType;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * A role binding written on the stub server shows in its lookups until it is removed, and
 * authorize answers each action as the stub's authorizer decides.
 */
public class RbacStubsRoleBindingsTest {
  private static final Scope STUB_SCOPE =
      Scope.kafkaClusterScope(StubRbacApiApplication.STUB_CLUSTER);

  private KafkaHttpServerImpl httpServer;
  private V1RbacRestApi rbacRestApi;

  @BeforeClass
  public void setUpBeforeClass() throws Exception {
    httpServer = StubApplicationUtil.createStubServer();
    rbacRestApi = V1RbacRetrofitFactory.build("http://localhost:" + httpServer.getPrimaryPort());
  }

  @AfterClass
  public void tearDownAfterClass() throws Exception {
    StubApplicationUtil.tearDownStubServer(httpServer);
  }

  @Test
  public void bindingShowsInLookupsUntilRemoved() throws Exception {
    MdsScope scope = new MdsScope(STUB_SCOPE);
    ResourcePattern topics = new ResourcePattern("Topic", "orders-", PatternType.PREFIXED);
    assertEquals(rbacRestApi.addRoleResourcesForPrincipal("User:alice", "DeveloperRead",
        new ResourcesRequest(scope, Collections.singletonList(topics))).execute().code(), 204);

    assertEquals(rbacRestApi.getRoleNamesForPrincipal("User:alice", scope).execute().body(),
        Collections.singletonList("DeveloperRead"));
    assertEquals(rbacRestApi.getPrincipalsWithRoleOnResource("DeveloperRead", "Topic",
        "orders-eu", scope).execute().body(), Collections.singletonList("User:alice"));

    assertEquals(rbacRestApi.removeRoleForPrincipal("User:alice", "DeveloperRead", scope)
        .execute().code(), 204);
    assertEquals(rbacRestApi.getRoleNamesForPrincipal("User:alice", scope).execute().body(),
        Collections.emptyList());
  }

  @Test
  public void authorizeAnswersEachAction() throws Exception {
    Action inStubCluster = new Action(STUB_SCOPE, new ResourceType("Topic"), "orders",
        new Operation("Read"));
    Action elsewhere = new Action(Scope.kafkaClusterScope("other"), new ResourceType("Topic"),
        "orders", new Operation("Read"));
    assertEquals(rbacRestApi.authorize(new AuthorizeRequest("User:alice",
            Arrays.asList(inStubCluster, elsewhere))).execute().body(),
        Arrays.asList(AuthorizeResult.ALLOWED, AuthorizeResult.DENIED));
  }
}
