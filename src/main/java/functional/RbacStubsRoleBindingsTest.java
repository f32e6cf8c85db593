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
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * A role binding written on the stub server shows in its lookups until it is removed, and
 * authorize decides each action from the role bindings and ACLs the stub stores.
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

  /**
   * Each action is decided from the stub's own role bindings and ACLs in the action's scope.
   */
  @Test
  public void authorizeDecidesFromBindingsAndAcls() throws Exception {
    MdsScope scope = new MdsScope(STUB_SCOPE);
    assertEquals(rbacRestApi.addRoleResourcesForPrincipal("User:carol", "DeveloperRead",
        new ResourcesRequest(scope, Collections.singletonList(
            new ResourcePattern("Group", "g-", PatternType.PREFIXED)))).execute().code(), 204);
    assertEquals(rbacRestApi.addClusterRoleForPrincipal("User:root", "SystemAdmin", scope)
        .execute().code(), 204);
    assertEquals(rbacRestApi.createAcls(new CreateAclRequest(STUB_SCOPE,
        acl("User:dave", "payments", AclPermissionType.ALLOW))).execute().code(), 204);
    assertEquals(rbacRestApi.createAcls(new CreateAclRequest(STUB_SCOPE,
        acl("User:root", "secrets", AclPermissionType.DENY))).execute().code(), 204);

    assertEquals(authorize("User:carol", action("Group", "g-1", "Read"),
        action("Group", "g-1", "Delete"), action("Group", "h-1", "Read")),
        Arrays.asList(AuthorizeResult.ALLOWED, AuthorizeResult.DENIED, AuthorizeResult.DENIED));
    assertEquals(authorize("User:dave", action("Topic", "payments", "Read"),
        action("Topic", "payments", "Write")),
        Arrays.asList(AuthorizeResult.ALLOWED, AuthorizeResult.DENIED));
    assertEquals(authorize("User:root", action("Topic", "payments", "Write"),
        action("Topic", "secrets", "Read"),
        new Action(Scope.kafkaClusterScope("other"), new ResourceType("Topic"), "payments",
            new Operation("Write"))),
        Arrays.asList(AuthorizeResult.ALLOWED, AuthorizeResult.DENIED, AuthorizeResult.DENIED));
  }

  private static Action action(String resourceType, String resourceName, String operation) {
    return new Action(STUB_SCOPE, new ResourceType(resourceType), resourceName,
        new Operation(operation));
  }

  private static AclBinding acl(String principal, String topic, AclPermissionType permission) {
    return new AclBinding(new org.apache.kafka.common.resource.ResourcePattern(
        org.apache.kafka.common.resource.ResourceType.TOPIC, topic, PatternType.LITERAL),
        new AccessControlEntry(principal, "*", AclOperation.READ, permission));
  }

  private List<AuthorizeResult> authorize(String principal, Action... actions) throws Exception {
    return rbacRestApi.authorize(new AuthorizeRequest(principal, Arrays.asList(actions)))
        .execute().body();
  }
}
