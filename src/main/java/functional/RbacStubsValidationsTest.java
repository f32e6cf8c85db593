/*
 * Starts a stub HTTP server once for the class, points a Retrofit RBAC client at its port, and
 * checks that malformed requests are rejected. Each test builds one request with a bad or
 * mismatched value: a principal, role, resource type, operation, pattern type, scope-to-resource
 * or role-to-resource pairing, or an empty scope. It sends the request synchronously and expects
 * HTTP 400. It then parses the error body into an ErrorResponse and checks that the message
 * contains a fixed phrase. All tests share the one server and client, so setup must run before any
 * test and teardown after all of them.
 */
package functional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import functional.stubs.StubApplicationUtil;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.List;

import org.apache.kafka.common.resource.PatternType;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsJsonUtil;

public class RbacStubsValidationsTest {

  private V1RbacRestApi rbacRestApi;
  /**
   * Created and started in setup and stopped in tearDownAfterClass; every test talks to this
   * single instance.
   */
  private KafkaHttpServerImpl httpServer;

  @BeforeClass
  public void setUpBeforeClass() throws Exception {
    this.httpServer = StubApplicationUtil.createStubServer();
    StubApplicationUtil.startStubServer(httpServer);
    // The port is read only after the server starts, so the client URL uses the port the running
    // server reports.
    String actualPort = Integer.toString(httpServer.getPrimaryPort());
    System.out.println("Stub port is " + actualPort);
    this.rbacRestApi = V1RbacRetrofitFactory.build("http://localhost:" + actualPort);
  }

  @AfterClass
  public void tearDownAfterClass() throws Exception {
    StubApplicationUtil.tearDownStubServer(httpServer);
  }

  @Test
  public void verifyError_InvalidPrincipal_AddRoleForPrincipal() throws Throwable {
    // "Bob" has no "User:" type prefix, unlike the principal in the other tests, and the stub
    // answers with an "Invalid principal" error.
    Response response = rbacRestApi.addClusterRoleForPrincipal(
        "Bob", "DeveloperRead", new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId"))).execute();
    assertNotNull(response);
    assertEquals(400, response.code());
    // Retrofit puts the body of a non-2xx response in errorBody() rather than body(). string()
    // consumes that body, so it can be read only once. The anonymous TypeReference subclass keeps
    // the generic target type for Jackson.
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });
    assertTrue(errorResponse.message.contains("Invalid principal"));
  }

  @Test
  public void verifyError_InvalidRole_AddRoleForPrincipal() throws Throwable {
    // The principal is well formed here, and only the role name "Developer" differs from the
    // "DeveloperRead" and "DeveloperWrite" roles used elsewhere.
    Response response = rbacRestApi.addClusterRoleForPrincipal(
        "User:Bob", "Developer", new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId"))).execute();
    assertNotNull(response);
    assertEquals(400, response.code());
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });
    assertTrue(errorResponse.message.contains("Invalid role name"));
  }

  @Test
  public void verifyError_InvalidResourceType_AddResourceBinding() throws Throwable {
    // The resource type name is unrecognized; the "*" name and PREFIXED pattern match the valid
    // shape the other binding tests use.
    List<ResourcePattern> rps = Lists.newArrayList(new ResourcePattern("InvalidResourceType", "*", PatternType.PREFIXED));
    ResourcesRequest resourcesRequest = new ResourcesRequest(
        new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId")), rps);
    Response response = rbacRestApi.addRoleResourcesForPrincipal("User:Bob", "DeveloperRead",
        resourcesRequest).execute();
    assertNotNull(response);
    assertEquals(400, response.code());
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });
    assertTrue(errorResponse.message.contains("Invalid resource type"));
  }

  @Test
  public void verifyError_InvalidScopeResourceType_AddResourceBinding() throws Throwable {
    // A KsqlCluster resource is bound under a Kafka cluster scope, so the stub rejects the pairing
    // of scope and resource type rather than the type itself.
    List<ResourcePattern> rps = Lists.newArrayList(new ResourcePattern("KsqlCluster", "*", PatternType.LITERAL));
    ResourcesRequest resourcesRequest = new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId")), rps);
    Response response = rbacRestApi.addRoleResourcesForPrincipal("User:Bob", "DeveloperWrite",
        resourcesRequest).execute();
    assertNotNull(response);
    assertEquals(400, response.code());
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });
    assertTrue(errorResponse.message.contains("Invalid scope resource type binding"));
  }

  @Test
  public void verifyError_InvalidResourceType_Authorize() throws Throwable {
    // The authorize endpoint validates each action's contents as well, so an unknown resource type
    // inside the action list also yields 400.
    Action action = new Action(Scope.kafkaClusterScope("StubMetadataClusterId"),
        new ResourceType("InvalidResourceType"), "*", new Operation("Alter"));
    AuthorizeRequest authorizeRequest = new AuthorizeRequest("User:Bob", Lists.newArrayList(action));
    Response response = rbacRestApi.authorize(authorizeRequest).execute();
    assertNotNull(response);
    assertEquals(400, response.code());
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });
    assertTrue(errorResponse.message.contains("Invalid resource type"));
  }

  @Test
  public void verifyError_InvalidOperation_Authorize() throws Throwable {
    // Topic is a known resource type here, which isolates the unknown operation name as the cause
    // of the error.
    Action action = new Action(Scope.kafkaClusterScope("StubMetadataClusterId"),
        new ResourceType("Topic"), "*", new Operation("No Such Operation"));
    AuthorizeRequest authorizeRequest = new AuthorizeRequest("User:Bob", Lists.newArrayList(action));
    Response response = rbacRestApi.authorize(authorizeRequest).execute();
    assertNotNull(response);
    assertEquals(400, response.code());
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });
    assertTrue(errorResponse.message.contains("Invalid operation"));
  }

  @Test
  public void verifyError_InvalidRoleResourceType_AddResourceBinding() throws Throwable {
    // A known resource type is paired with the DeveloperRead role, and the stub reports the
    // role-to-resource-type binding as invalid.
    List<ResourcePattern> rps = Lists.newArrayList(new ResourcePattern("ControlCenterBrokerMetrics",
        "*", PatternType.PREFIXED));
    ResourcesRequest resourcesRequest = new ResourcesRequest(
        new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId")), rps);
    Response response = rbacRestApi.addRoleResourcesForPrincipal("User:Bob", "DeveloperRead",
        resourcesRequest).execute();
    assertNotNull(response);
    assertEquals(400, response.code());
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });
    assertTrue(errorResponse.message.contains("Invalid role resource type binding"));
  }

  @Test
  public void verifyError_InvalidPatternType_AddResourceBinding() throws Throwable {
    // MATCH is rejected, while LITERAL and PREFIXED are accepted as pattern types in the other
    // binding requests.
    List<ResourcePattern> rps = Lists.newArrayList(new ResourcePattern("Topic", "*", PatternType.MATCH));
    ResourcesRequest resourcesRequest = new ResourcesRequest(
        new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId")), rps);
    Response response = rbacRestApi.addRoleResourcesForPrincipal("User:Bob", "DeveloperRead",
        resourcesRequest).execute();
    assertNotNull(response);
    assertEquals(400, response.code());
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });
    assertTrue(errorResponse.message.contains("Invalid pattern type"));
  }

  @Test
  public void verifyError_InvalidClusterIds_AddRoleForPrincipal() throws Throwable {
    // ROOT_SCOPE carries no Kafka cluster id, which the stub reports as an empty scope.
    Response response = rbacRestApi.addClusterRoleForPrincipal(
        "User:Bob", "DeveloperRead", new MdsScope(Scope.ROOT_SCOPE)).execute();
    assertNotNull(response);
    assertEquals(400, response.code());
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });
    // The whole message is matched literally, including the spaces around the colon, so any change
    // to its wording breaks this check.
    assertTrue(errorResponse.message.contains("Invalid Scope : Scope is empty. Check format."));
  }
}
