/*
 * Drives the RBAC HTTP endpoints of a stub server through a JAX-RS client and checks that
 * malformed or conflicting requests come back with the expected status, error type and message.
 * setUpBeforeClass starts the server and fills the static HOST_AND_PORT and ROLE_NAMES_PATH that
 * every test builds its URL from, so no test can run before it; tearDownAfterClass stops the
 * server and closes the shared client. Most tests write a JSON body with single quotes, convert
 * them to double quotes, and pass the response to verifyErrorResponse. Data providers feed
 * table-driven cases, and the cluster registry table depends on a registration its test posts
 * first.
 */
package functional;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;

import functional.stubs.StubApplicationUtil;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.errors.ErrorResponse;

import java.io.IOException;
import java.util.List;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Response;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.MdsJsonUtil;

/**
 * Error response tests against the RBAC stub server.
 */
public class RbacStubsErrorsTest {

  /**
   * An enum's toString gives the constant name, so this is the text CLIENT_ERROR. The tests expect
   * it as the error type for framework-level failures such as 404, 405 and 415, where the
   * application's own error types such as INVALID REQUEST DATA do not appear.
   */
  public static final String CLIENT_ERROR = Response.Status.Family.CLIENT_ERROR.toString();

  /**
   * A well-formed scope naming one kafka-cluster. Tests post it first to show that an endpoint
   * accepts good input before they send a broken or wrongly typed variant.
   */
  public static final String validScopeStr;

  static {
    // The literal is written with single quotes for readability, and the replace turns them into
    // JSON's double quotes. This only works because no value in the string contains an apostrophe.
    validScopeStr = "{ 'clusters' : {'kafka-cluster': 'StubMetadataClusterId' } }"
        .replace("'", "\"");
  }

  /**
   * Static but assigned in the instance method setUpBeforeClass, so it is null until that method
   * has run. Every test concatenates its target URL from it.
   */
  public static String HOST_AND_PORT;
  /**
   * The role-name lookup for User:Bob, the endpoint that most of the scope and JSON error tests
   * post to.
   */
  public static String ROLE_NAMES_PATH;

  /**
   * One client is shared by all tests and closed after them. Responses are read through their
   * entity or closed.
   */
  private final Client client = ClientBuilder.newClient();

  /**
   * Created and started in setUpBeforeClass and stopped in tearDownAfterClass.
   */
  private KafkaHttpServerImpl httpServer;

  @BeforeClass
  public void setUpBeforeClass() throws Exception {

    httpServer = StubApplicationUtil.createStubServer();
    StubApplicationUtil.startStubServer(httpServer);
    // The port is read only after startStubServer returns, and HOST_AND_PORT is built from it, so
    // no test hard-codes a port.
    String actualPort = Integer.toString(httpServer.getPrimaryPort());
    System.out.println("Stub port is " + actualPort);

    HOST_AND_PORT = "http://localhost:" + actualPort;
    ROLE_NAMES_PATH = "/security/1.0/lookup/principals/User:Bob/roleNames";

  }

  @AfterClass
  public void tearDownAfterClass() throws Exception {

    StubApplicationUtil.tearDownStubServer(httpServer);
    client.close();
  }

  /**
   * Posts a visibility lookup that names only a kafka-cluster id. The test expects a 200 with
   * exactly one entry: KID is echoed back as not visible, and the connect, schema registry and
   * ksql lists are empty. This shows that the other cluster types may be left out of the request.
   */
  @Test
  public void verify_SupportForOptionalClusterVisiblityRequestParams() throws Throwable {
    String visibilityRequest = "[ {'kafka-cluster': 'KID'} ]";
    visibilityRequest = visibilityRequest.replace("'", "\"");
    Response response =
        client.target(HOST_AND_PORT)
            .path("security/1.0/lookup/principals/User:Bob/visibility")
            .request("application/json")
            .post(Entity.json(visibilityRequest));

    assertEquals(response.getStatus(), 200);
    // readEntity consumes the body as one string. That string is both searched for KID and
    // deserialized into a list of VisibilityResponse.
    String responseStr = response.readEntity(String.class);
    assertTrue(responseStr.contains("KID"));
    List<VisibilityResponse> vrs = MdsJsonUtil.deserializeJson(responseStr,
        new TypeReference<List<VisibilityResponse>>() {});
    assertNotNull(vrs);
    assertEquals(1, vrs.size());

    VisibilityResponse vr = vrs.get(0);
    assertEquals("KID", vr.kafkaCluster.id);
    assertFalse(vr.kafkaCluster.visible);

    assertTrue(vr.connectClusters.isEmpty());
    assertTrue(vr.schemaRegistryClusters.isEmpty());
    assertTrue(vr.ksqlClusters.isEmpty());
  }

  /**
   * No resource serves this path, so the test expects the framework's 404 with the CLIENT_ERROR
   * type even though the body is valid JSON.
   */
  @Test
  public void verifyError_NonExistentEndpoint() throws Throwable {
    String body = "[ {'pants': 'shoes'} ]";
    body = body.replace("'", "\"");
    Response response =
        client.target(HOST_AND_PORT)
            .path("security/1.0/pants")
            .request("application/json")
            .post(Entity.json(body));

    verifyErrorResponse(
        response,
        404,
        CLIENT_ERROR,
        "Not Found"
    );
  }

  /**
   * Other tests get a 200 from a POST to ROLE_NAMES_PATH, so a GET on the same path is expected to
   * yield 405 Method Not Allowed.
   */
  @Test
  public void testA_405_Exception() throws Throwable {
    Response response =
        client.target(HOST_AND_PORT)
            .path(ROLE_NAMES_PATH)
            .request("application/json")
            .get();

    verifyErrorResponse(
        response,
        405,
        CLIENT_ERROR,
        "Method Not Allowed"
    );

  }

  /**
   * Here the clusters value is a bare string followed by a stray key, so the body breaks inside
   * the scope. The test expects a 400 of type JSON PROCESSING ERROR whose message names
   * kafka-cluster.
   */
  @Test
  public void verifyError_JsonProcessingException() throws Throwable {
    String inValidScope = "{ 'clusters' :   'kafka-cluster': 'StubMetadataClusterId' }";
    inValidScope = inValidScope.replace("'", "\"");

    // The valid scope is sent first and must return 200, so a failure of the second request cannot
    // be blamed on the endpoint or path.
    Response response =
        client.target(HOST_AND_PORT)
            .path(ROLE_NAMES_PATH)
            .request("application/json")
            .post(Entity.json(validScopeStr));

    assertEquals(response.getStatus(), 200);
    // This response's body is never read, so it is closed explicitly before the shared client
    // sends the next request.
    response.close();

    Response response1 =
        client.target(HOST_AND_PORT)
            .path(ROLE_NAMES_PATH)
            .request("application/json")
            .post(Entity.json(inValidScope));

    verifyErrorResponse(
        response1,
        400,
        "JSON PROCESSING ERROR",
        "kafka-cluster"
    );

  }

  @Test
  public void verifyError_JsonParseException() throws Throwable {
    // A comma is missing between the path array and the clusters key, which makes the body a
    // syntax error. The test expects JSON PARSING ERROR with the parser's Unexpected character
    // text, as distinct from the processing error above.
    String inValidScope =
        "{ 'path' : [ 'a', 'b' ] 'clusters' : { 'kafka-cluster': 'StubMetadataClusterId' } }";
    inValidScope = inValidScope.replace("'", "\"");
    Response response =
        client.target(HOST_AND_PORT)
            .path(ROLE_NAMES_PATH)
            .request("application/json")
            .post(Entity.json(inValidScope));

    verifyErrorResponse(
        response,
        400,
        "JSON PARSING ERROR",
        "Unexpected character"
    );
  }

  /**
   * Each row holds a test name, a message fragment and a request body; the name only labels the
   * TestNG run. There are three authorize bodies, each with one flaw: no userPrincipal, an unknown
   * cluster key pants inside the scope, and no actions.
   */
  @DataProvider
  public static Object[][] invalidAuthorizeRequests() {
    return new Object[][]{
        {
            "Auth Request - Missing userPrincipal",
            "No userPrincipal defined",
            "{ 'actions': [ {\n"
            + "      'scope': { 'clusters': { 'kafka-cluster': 'K_GUID' } },\n"
            + "      'resourceName': 'clicksTopic1',\n"
            + "      'resourceType': 'Topic',\n"
            + "      'operation': 'Read'\n"
            + "} ] }"
        },
        {
            "Auth Request - Bad Scope",
            "Invalid Scope",
            "{ 'userPrincipal': 'User:mds',\n"
            + "  'actions': [ {\n"
            + "      'scope': { 'clusters': { 'pants': 'K_GUID' } },\n"
            + "      'resourceName': 'clicksTopic1',\n"
            + "      'resourceType': 'Topic',\n"
            + "      'operation': 'Read'\n"
            + "} ] }"
        },
        {
            "Auth Request - No Actions",
            "No actions defined",
            "{ 'userPrincipal': 'User:mds'}"
        }

    };
  }

  /**
   * Calls the authorize endpoint with PUT. Each row is expected to fail with a 400 of type INVALID
   * REQUEST DATA whose message contains the row's fragment.
   */
  @Test(dataProvider = "invalidAuthorizeRequests")
  public void verifyAuthorizeRequests(
      String testName,
      String expectedInErrorMessage,
      String authRequest
  ) throws Throwable {

    // The row bodies keep their single quotes in the provider and are converted here, at send
    // time.
    authRequest = authRequest.replace("'", "\"");
    Response response =
        client.target(HOST_AND_PORT)
            .path("/security/1.0/authorize")
            .request("application/json")
            .put(Entity.json(authRequest));

    verifyErrorResponse(
        response,
        400,
        "INVALID REQUEST DATA",
        expectedInErrorMessage
    );

  }

  /**
   * Supplies invalid scopes shared by the role-names, authorize and add-binding tests, so one
   * table checks scope validation on three endpoints. Fragments are matched by substring: the
   * empty value and the two-space value both expect blank. The last row puts three cluster keys
   * (kafka, connect, schema registry) in one scope. The first row is otherwise valid, so it shows
   * that a scope carrying a path is rejected.
   */
  @DataProvider
  public static Object[][] getInvalidScopes() {

    return new Object[][]{
        {
            "Scope has a Path",
            "path",
            "{ 'path' : [ 'a', 'b' ], 'clusters' : { 'kafka-cluster': 'aaa' } }"
        },
        {
            "Scope has invalid cluster key",
            "invalid cluster key",
            "{ 'clusters' : { 'pants-cluster' : 'pants', 'kafka-cluster': 'aaa' } }"
        },
        {
            "Scope has empty string cluster value",
            "blank",
            "{ 'clusters' : { 'kafka-cluster': '' } }"
        },
        {
            "Scope has blank cluster value",
            "blank",
            "{ 'clusters' : { 'kafka-cluster': '  ' } }"
        },
        {
            "Scope has too many Clusters",
            "cluster id keys",
            "{ 'clusters' : { 'kafka-cluster': 'aaa', 'connect-cluster' : 'bbb', "
            + "'schema-registry-cluster' : 'ccc' } }"
        }
    };
  }

  /**
   * Posts each invalid scope directly as the body of the role-names request.
   */
  @Test(dataProvider = "getInvalidScopes")
  public void verifyError_InvalidScope_RoleNames(
      String testName,
      String expectedInErrorMessage,
      String inValidScope
  ) throws Throwable {

    inValidScope = inValidScope.replace("'", "\"");
    Response response =
        client.target(HOST_AND_PORT)
            .path(ROLE_NAMES_PATH)
            .request("application/json")
            .post(Entity.json(inValidScope));

    verifyErrorResponse(
        response,
        400,
        "INVALID REQUEST DATA",
        expectedInErrorMessage
    );

  }

  @Test(dataProvider = "getInvalidScopes")
  public void verifyError_InvalidScope_AuthorizeCall(
      String testName,
      String expectedInErrorMessage,
      String inValidScope
  ) throws Throwable {

    // The scope is spliced in before the quote conversion, so its single quotes are converted
    // along with the rest of the authorize body. It ends up as the scope field of the one Topic
    // action.
    String authorizeJavason =
        "{'userPrincipal': 'User:Bob', 'actions' : [ {"
        + "'scope' : " + inValidScope
        + ",'resourceName':'Topic-Clicks','resourceType':'Topic','operation': 'TopicRead'} ]}";
    authorizeJavason = authorizeJavason.replace("'", "\"");
    Response response =
        client.target(HOST_AND_PORT)
            .path("/security/1.0/authorize")
            .request("application/json")
            .put(Entity.json(authorizeJavason));

    verifyErrorResponse(
        response,
        400,
        "INVALID REQUEST DATA",
        expectedInErrorMessage
    );

  }

  @Test(dataProvider = "getInvalidScopes")
  public void verifyError_InvalidScope_AddResourceBinding(
      String testName,
      String expectedInErrorMessage,
      String inValidScope
  ) throws Throwable {

    // Uses the same splicing for a binding request: the invalid scope sits beside one literal
    // Topic resource pattern, posted for the DeveloperRead role of User:Bob.
    String resourceRequestJavason =
        "{'scope' : " + inValidScope
        + ",'resourcePatterns' : [{   'name':'Topic-Clicks',  'resourceType':'Topic',  "
        + "'patternType': 'LITERAL'}] }";
    resourceRequestJavason = resourceRequestJavason.replace("'", "\"");
    Response response =
        client.target(HOST_AND_PORT)
            .path("/security/1.0/principals/User:Bob/roles/DeveloperRead/bindings")
            .request("application/json")
            .post(Entity.json(resourceRequestJavason));

    verifyErrorResponse(
        response,
        400,
        "INVALID REQUEST DATA",
        expectedInErrorMessage
    );

  }

  /**
   * Entity.json("") sends a zero-length body. The add-role endpoint is expected to report this as
   * an empty scope under INVALID REQUEST DATA, not as a JSON error.
   */
  @Test
  public void verifyError_InvalidScope_AddRoleForPrincipal() throws Throwable {

    Response response =
        client.target(HOST_AND_PORT)
            .path("/security/1.0/principals/User:Bob/roles/DeveloperRead/")
            .request("application/json")
            .post(Entity.json(""));

    verifyErrorResponse(
        response,
        400,
        "INVALID REQUEST DATA",
        "Invalid Scope : Empty Scope. Check format."
    );

  }

  @Test
  public void verifyError_415_InvalidContentTypeException() throws Throwable {
    Response response =
        client.target(HOST_AND_PORT)
            .path(ROLE_NAMES_PATH)
            .request("application/json")
            .post(Entity.json(validScopeStr));

    // A 200 for the valid JSON body proves that the endpoint and path are right, so the later 415
    // can only come from the content type.
    assertEquals(response.getStatus(), 200);

    // Send XML! WRONG CONTENT TYPE
    String xmlScope = "<clusters><kafka-cluster>StubMetadataClusterId</kafka-cluster></clusters> ";
    // request() sets no Accept header, and Entity.xml labels the body application/xml. The test
    // expects the JSON endpoint to refuse that with 415 Unsupported Media Type.
    Response response1 =
        client.target(HOST_AND_PORT)
            .path(ROLE_NAMES_PATH)
            .request()
            .post(Entity.xml(xmlScope));

    verifyErrorResponse(
        response1,
        415,
        CLIENT_ERROR,
        "Unsupported Media Type"
    );
  }

  /**
   * Each row holds an input body, the expected status, the expected error type and a message
   * fragment, all consumed by verifyError_ClusterRegistry_UsefulErrorMessages. The two rows
   * expecting 409 conflict with the lugano cluster scoped to kafkalugano, which that test
   * registers before each row. The duplicate name and duplicate scope rows fail within their own
   * list with 400. The empty-string row expects a missing-list message rather than a JSON error.
   */
  @DataProvider
  public Object[][] invalidClusterRegistryData() {
    // Worked checks: port 90050 is above 65535, the largest TCP port. The long cluster name is 61
    // plus 21 ASCII digits, which is 82 bytes and over the 80-byte limit. I_AM_A_TEA_POT is
    // expected to fail during deserialization, while HTTPS deserializes but is then rejected for a
    // kafka-cluster. Expected fragments such as Unrecognized token 'json' keep their single
    // quotes, because only the input is converted.
    return new Object[][]{
        {
            "[ {'invalid': json]",
            400,
            "JSON PROCESSING ERROR",
            "Unrecognized token 'json'"
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' }"
            + " },  'hosts': [ { 'host': '.localhost', 'port': 9005 } ],  "
            + "'protocol': 'SASL_PLAINTEXT'}]",
            400,
            "INVALID REQUEST DATA",
            "Invalid ClusterInfo => Invalid HostInfo: Invalid host .localhost"
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' }"
            + " },  'hosts': [ { 'host': 'localhost', 'port': 90050 } ],  "
            + "'protocol': 'SASL_PLAINTEXT'}]",
            400,
            "INVALID REQUEST DATA",
            "Invalid ClusterInfo => Invalid HostInfo: Invalid port 90050"
        },
        {
            "[{ 'clusterName': '#@!$%!@#%!',  'scope': { 'clusters': "
            + "{ 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', "
            + "'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'}]",
            400,
            "INVALID REQUEST DATA",
            "Invalid ClusterInfo: Cluster name should contain only Unicode "
            + "Letters, Numbers, Marker or .,&_+|[]/- special characters."
        },
        {
            "[{ 'clusterName': '0123456789012345678901234567890123456789012345678901234567890"
            + "123456789012345678901',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } }"
            + ",  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  "
            + "'protocol': 'SASL_PLAINTEXT'}]",
            400,
            "INVALID REQUEST DATA",
            "Invalid ClusterInfo: Cluster name should not be longer than 80 bytes."
        },
        {
            "[{ 'clusterName': '',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } }"
            + ",  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  "
            + "'protocol': 'SASL_PLAINTEXT'}]",
            400,
            "INVALID REQUEST DATA",
            "Invalid ClusterInfo: Cluster name should not be empty."
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'NOT-kafka-cluster': 'kafkalugano' } }"
            + ",  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  "
            + "'protocol': 'SASL_PLAINTEXT'}]",
            400,
            "INVALID REQUEST DATA",
            "Invalid ClusterInfo => Invalid Scope : kafka-cluster should always be defined"
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } }"
            + ",  'hosts': [ { 'host': 'localhost', 'port': 9005 } ]}]",
            400,
            "INVALID REQUEST DATA",
            "Invalid ClusterInfo: Protocol can not be empty."
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } }"
            + ",  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': ''}]",
            400,
            "INVALID REQUEST DATA",
            "Invalid ClusterInfo List => Invalid ClusterInfo: Protocol can not be empty."
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } }"
            + ",  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  "
            + "'protocol': 'I_AM_A_TEA_POT'}]",
            400,
            "JSON PROCESSING ERROR",
            "Cannot deserialize"
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } }"
            + ",  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'HTTPS'}]",
            400,
            "INVALID REQUEST DATA",
            "Invalid ClusterInfo: Protocol for kafka-cluster must be either SASL_PLAINTEXT or SASL_SSL."
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano',"
            + " 'connect-cluster': 'connect1' } }"
            + ",  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  "
            + "'protocol': 'SASL_PLAINTEXT'}]",
            400,
            "INVALID REQUEST DATA",
            "Invalid ClusterInfo: Protocol for non kafka clusters must be either HTTP or HTTPS."
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } }"
            + ",  'hosts': [ ],  'protocol': 'SASL_PLAINTEXT'}]",
            400,
            "INVALID REQUEST DATA",
            "Invalid ClusterInfo: Cluster should have at least one host."
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } }"
            + ",  'hosts': '',  'protocol': 'SASL_PLAINTEXT'}]",
            400,
            "JSON PROCESSING ERROR",
            "Cannot construct"
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } }"
            + ",  'protocol': 'SASL_PLAINTEXT'}]",
            400,
            "JSON PROCESSING ERROR",
            "Cannot construct"
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } }"
            + ",  'hosts': [ { 'host': 'localhost', 'port': 9005 }, { 'host': 'localhost', "
            + "'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'}]",
            400,
            "INVALID REQUEST DATA",
            "Invalid ClusterInfo: Duplicate host entry HostInfo{host='localhost', port=9005}"
        },
        {
            "",
            400,
            "INVALID REQUEST DATA",
            "ClusterInfo List should be included in the request body"
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } }"
            + ",  'hosts': [ { 'host': 'localhost', 'port': 9005 }],  "
            + "'protocol': 'SASL_PLAINTEXT'}, { 'clusterName': 'lugano',  'scope':"
            + " { 'clusters': { 'kafka-cluster': 'kafkamilano' } }"
            + ",  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  "
            + "'protocol': 'SASL_PLAINTEXT'} ]",
            400,
            "INVALID REQUEST DATA",
            "Duplicate cluster name lugano"
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } }"
            + ",  'hosts': [ { 'host': 'localhost', 'port': 9005 }],  "
            + "'protocol': 'SASL_PLAINTEXT'}, { 'clusterName': 'milano',  'scope':"
            + " { 'clusters': { 'kafka-cluster': 'kafkalugano' } }"
            + ",  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  "
            + "'protocol': 'SASL_PLAINTEXT'} ]",
            400,
            "INVALID REQUEST DATA",
            "Duplicate cluster scope Scope(path='[]', clusters='{kafka-cluster=kafkalugano}')"
        },
        {
            "[{ 'clusterName': 'milano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano'"
            + " } },  'hosts': [ { 'host': 'localhost', 'port': 9005 }],  "
            + "'protocol': 'SASL_PLAINTEXT'}]",
            409,
            "CLUSTER REGISTRY CONFLICT",
            "Scope Scope(path='[]', clusters='{kafka-cluster=kafkalugano}') is already "
            + "registered with name lugano. Please unregister cluster name lugano and try again."
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkamilano' }"
            + " },  'hosts': [ { 'host': 'localhost', 'port': 9005 }],  "
            + "'protocol': 'SASL_PLAINTEXT'}]",
            409,
            "CLUSTER REGISTRY CONFLICT",
            "Cluster with name lugano already exists with a different scope."
            + " Please register with a different name OR unregister the other cluster"
        },
    };
  }

  /**
   * Before each row, the baseline lugano registration is posted and must return 204. Posting that
   * identical list again on later rows is therefore expected to succeed rather than conflict. The
   * row's input is then converted and posted, and the response is checked against the row. Because
   * matching is by substring, the fragment Protocol can not be empty. matches whether or not the
   * message carries the Invalid ClusterInfo List prefix.
   */
  @Test(dataProvider = "invalidClusterRegistryData")
  public void verifyError_ClusterRegistry_UsefulErrorMessages(
      String input,
      int expectedStatus,
      String expectedErrorType,
      String expectedMessage
  ) throws Exception {

    // WARNING : Cluster Info List in invalidClusterRegistryData depends on this as initial load.
    // Pre-load our registry with initial data
    String initialClusterInfoList =
        ("[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } }"
         + ",  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'}]")
            .replace("'", "\"");

    Response response =
        client.target(HOST_AND_PORT)
            .path("/security/1.0/registry/clusters")
            .request("application/json")
            .post(Entity.json(initialClusterInfoList));

    // 204 No Content is the success status this test expects from a registration.
    assertEquals(response.getStatus(), 204);

    // Send the invalid cluster info list; the app should reject it
    String clusterInfoList =  input.replace("'", "\"");
    Response response1 =
       client.target(HOST_AND_PORT)
           .path("/security/1.0/registry/clusters")
           .request("application/json")
           .post(Entity.json(clusterInfoList));

    // Printing the converted body ties a failing assertion to the table row that caused it.
    System.out.println("Verifying response to " + clusterInfoList);
    verifyErrorResponse(
        response1,
        expectedStatus,
        expectedErrorType,
        expectedMessage
    );
  }

  /**
   * Sends a well-formed registration whose cluster name is NetworkPartition. The test expects the
   * stub to answer it with a 500 of type CLUSTER REGISTRY UPDATE and an Error updating message.
   */
  @Test
  public void verifyError_ClusterRegistry_TimeoutUpdating() throws Exception  {
    String clusterInfo = "[{ 'clusterName': 'NetworkPartition',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'}]"
        .replace("'", "\"");

    Response response =
        client.target(HOST_AND_PORT)
            .path("/security/1.0/registry/clusters")
            .request("application/json")
            .post(Entity.json(clusterInfo));

    verifyErrorResponse(
        response,
        500,
        "CLUSTER REGISTRY UPDATE",
        "Error updating"
    );

  }

  /**
   * The port is given as the string pants. The test expects Jackson's message that a String cannot
   * become an int, reported as JSON PROCESSING ERROR with status 400.
   */
  @Test
  public void verifyError_ClusterRegistry_wrongDataType() throws Exception {
    String clusterInfo = "[{ 'clusterName': 'myCluster',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 'pants' } ],  'protocol': 'SASL_PLAINTEXT'}]"
        .replace("'", "\"");

    Response response =
        client.target(HOST_AND_PORT)
            .path("/security/1.0/registry/clusters")
            .request("application/json")
            .post(Entity.json(clusterInfo));

    verifyErrorResponse(
        response,
        400,
        "JSON PROCESSING ERROR",
        "Cannot deserialize value of type `int` from String \"pants\""
    );

  }

  /**
   * Has the same shape as the updating case, but the name ReconfigureThreadDied is expected to
   * yield a 500 whose message contains Error verifying.
   */
  @Test
  public void verifyError_ClusterRegistry_TimeoutVerifying() throws Exception  {
    String clusterInfo = "[{ 'clusterName': 'ReconfigureThreadDied',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'}]"
        .replace("'", "\"");

    Response response =
        client.target(HOST_AND_PORT)
            .path("/security/1.0/registry/clusters")
            .request("application/json")
            .post(Entity.json(clusterInfo));

    verifyErrorResponse(
        response,
        500,
        "CLUSTER REGISTRY UPDATE",
        "Error verifying"
    );

  }


  /**
   * Checks the status first, so a wrong status fails before the body is parsed. The Content-Type
   * header must then equal application/json exactly, so a value carrying a charset parameter would
   * not match. readEntity consumes the body, and the text is deserialized into ErrorResponse. The
   * type must match exactly, while the message need only contain the fragment.
   */
  private static void verifyErrorResponse(
      Response response,
      int expectedErrorCode,
      String expectedErrorType,
      String expectedInErrorMessage
  ) throws IOException {

    assertEquals(response.getStatus(), expectedErrorCode);

    String returnedContentType = response.getHeaderString("Content-Type");
    assertEquals(returnedContentType, "application/json");
    String responseStr = response.readEntity(String.class);
    ErrorResponse errorResponse =
        MdsJsonUtil.deserializeJson(responseStr, new TypeReference<ErrorResponse>() {});
    // The raw body is passed as the assertion's failure message, so a type mismatch shows the
    // whole server reply.
    assertEquals(errorResponse.type, expectedErrorType,  responseStr);
    assertTrue(
        errorResponse.message.contains(expectedInErrorMessage),
        "ERROR MESSAGE was : " +  errorResponse.message
    );
  }
}
