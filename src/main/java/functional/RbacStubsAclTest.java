package functional;

import com.fasterxml.jackson.databind.ObjectMapper;

import functional.stubs.StubApplicationUtil;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.auth.client.rest.entities.CreateAclsResult;
import io.confluent.security.auth.client.rest.entities.DeleteAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsResult;
import io.confluent.security.authorizer.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

/**
 * The ACL routes on the stub server, through the retrofit client: create, search and delete one
 * at a time and in batches, and a malformed create.
 */
public class RbacStubsAclTest {
  private KafkaHttpServerImpl server;
  private V1RbacRestApi rbacRestApi;

  @BeforeClass
  public void setUp() throws Exception {
    server = StubApplicationUtil.createStubServer();
    rbacRestApi = V1RbacRetrofitFactory.build("http://localhost:" + server.getPrimaryPort());
  }

  @AfterClass
  public void tearDown() throws Exception {
    StubApplicationUtil.tearDownStubServer(server);
  }

  private static AclBinding readAcl(String principal, String topic) {
    return new AclBinding(new ResourcePattern(ResourceType.TOPIC, topic, PatternType.LITERAL),
        new AccessControlEntry(principal, "*", AclOperation.READ, AclPermissionType.ALLOW));
  }

  private List<AclBinding> search(Scope scope) throws Exception {
    return rbacRestApi.describeAcls(new AclFilter(scope, AclBindingFilter.ANY)).execute().body();
  }

  @Test
  public void createSearchAndDelete() throws Exception {
    Scope scope = Scope.kafkaClusterScope("aclCluster");
    AclBinding topicA = readAcl("User:alice", "topicA");
    AclBinding topicB = readAcl("User:alice", "topicB");
    Assert.assertEquals(rbacRestApi.createAcls(new CreateAclRequest(scope, topicA)).execute()
        .code(), 204);
    Assert.assertEquals(rbacRestApi.createAcls(new CreateAclRequest(scope, topicB)).execute()
        .code(), 204);
    Assert.assertEquals(new HashSet<>(search(scope)), new HashSet<>(Arrays.asList(topicA, topicB)));

    List<AclBinding> deleted =
        rbacRestApi.deleteAcls(new AclFilter(scope, topicA.toFilter())).execute().body();
    Assert.assertEquals(deleted, Collections.singletonList(topicA));
    Assert.assertEquals(search(scope), Collections.singletonList(topicB));
  }

  @Test
  public void batchCreateAndDelete() throws Exception {
    Scope scope = Scope.kafkaClusterScope("aclBatchCluster");
    AclBinding topicA = readAcl("User:bob", "topicA");
    AclBinding topicB = readAcl("User:bob", "topicB");
    CreateAclsResult created = rbacRestApi.createAcls(
        new CreateAclsRequest(scope, Arrays.asList(topicA, topicB))).execute().body();
    Assert.assertEquals(created.resultMap.keySet(), new HashSet<>(Arrays.asList(topicA, topicB)));
    Assert.assertNull(created.resultMap.get(topicA).error);

    DeleteAclsResult deleted = rbacRestApi.deleteAcls(new DeleteAclsRequest(scope,
        Arrays.asList(topicA.toFilter(), AclBindingFilter.ANY))).execute().body();
    Assert.assertEquals(deleted.resultMap.get(topicA.toFilter()).aclBindings,
        Collections.singletonList(topicA));
    Assert.assertEquals(deleted.resultMap.get(AclBindingFilter.ANY).aclBindings,
        Collections.singletonList(topicB));
    Assert.assertTrue(search(scope).isEmpty());
  }

  @Test
  public void malformedCreateIsRejected() throws Exception {
    Scope scope = Scope.kafkaClusterScope("aclMalformedCluster");
    Response<Void> response =
        rbacRestApi.createAcls(new CreateAclRequest(scope, readAcl("alice", "topicC"))).execute();
    Assert.assertEquals(response.code(), 400);
    ErrorResponse error =
        new ObjectMapper().readValue(response.errorBody().string(), ErrorResponse.class);
    Assert.assertEquals(error.type, "INVALID REQUEST DATA");
    Assert.assertEquals((int) error.status, 400);
  }
}
