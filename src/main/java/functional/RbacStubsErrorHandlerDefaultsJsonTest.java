package functional;

import com.fasterxml.jackson.databind.ObjectMapper;

import functional.stubs.StubApplicationUtil;

import io.confluent.http.server.KafkaHttpServerImpl;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.Response;

import java.util.Base64;
import java.util.Map;

import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class RbacStubsErrorHandlerDefaultsJsonTest {

    private static final String INVALID_USER = "alice";
    private static final String VALID_USER = "bob";

    /**
     * The body format a row expects; HTML is checked only as "not parseable as JSON".
     */
    private enum ResponseType {
        JSON,
        HTML
    }

    /**
     * Static, but set in the per-class setup and torn down in the per-class teardown.
     */
    private static KafkaHttpServerImpl httpServer;
    private final Client client = ClientBuilder.newClient();
    private final ObjectMapper mapper = new ObjectMapper();
    private String HOST_AND_PORT;

    @DataProvider
    public static Object[][] acceptHeaderToResponseType() {
        // Each row pairs an Accept header value with the expected body format; the empty header is
        // expected to fall back to JSON.
        return new Object[][] {
                {"*/*", ResponseType.JSON},
                {"application/json", ResponseType.JSON},
                {"text/html", ResponseType.HTML},
                {"", ResponseType.JSON}
        };
    }

    @BeforeClass
    public void setUpBeforeClass() throws Exception {
        Map<String, String> params = StubApplicationUtil.getDefaultParams();
        // BASIC switches the stub to HTTP basic authentication; the two stub lists decide which
        // user names count as valid or invalid.
        params.put("authentication.method", "BASIC");
        params.put("stub.validusers", VALID_USER);
        params.put("stub.invalidusers", INVALID_USER);
        httpServer = StubApplicationUtil.createStubServer(params);
        StubApplicationUtil.startStubServer(httpServer);
        String actualPort = Integer.toString(httpServer.getPrimaryPort());
        HOST_AND_PORT = "http://localhost:" + actualPort;
    }

    @AfterClass
    public void tearDownAfterClass() throws Exception {
        StubApplicationUtil.tearDownStubServer(httpServer);
        client.close();
    }

    @Test(dataProvider = "acceptHeaderToResponseType")
    public void testServerExceptionProducesCorrectResponseTypeBasedOnHeader(String header, ResponseType type) {
        // alice is the user listed in stub.invalidusers; with this user the stub is expected to
        // end in a 500 server error.
        String decodedUserPass = INVALID_USER + ":" + "alice";

        // The Basic credential is the Base64 of "user:password"; getBytes uses the platform
        // default charset, which leaves these ASCII names unchanged.
        String authToken = Base64.getEncoder().encodeToString(decodedUserPass.getBytes());
        Response response;

        Invocation.Builder responseBuilder = client.target(HOST_AND_PORT)
                .path(String.format("/security/1.0/roles")).request()
                .header("Authorization", "Basic " + authToken);

        if (header != null) {
            response = responseBuilder.header("accept", header)
                    .get();
        } else  {
            response = responseBuilder.get();
        }

        // The status is checked before the body, so a wrong status is reported before any format
        // mismatch.
        Assert.assertEquals(500, response.getStatus());
        String content = response.readEntity(String.class);

        if (type == ResponseType.JSON) {
            Assert.assertTrue(isValidJson(content));
        } else {
            Assert.assertFalse(isValidJson(content));
        }
    }

    @Test(dataProvider = "acceptHeaderToResponseType")
    public void testUnauthorizedExceptionProducesCorrectResponseTypeBasedOnHeader(String header, ResponseType type) {
        // bob is the valid user but is paired with a wrong password, which is expected to produce
        // 401.
        String decodedUserPass = VALID_USER + ":" + "alice";

        String authToken = Base64.getEncoder().encodeToString(decodedUserPass.getBytes());
        Response response;

        Invocation.Builder responseBuilder = client.target(HOST_AND_PORT)
                .path(String.format("/security/1.0/roles")).request()
                .header("Authorization", "Basic " + authToken);

        if (header != null) {
            response = responseBuilder.header("accept", header)
                    .get();
        } else  {
            response = responseBuilder.get();
        }

        Assert.assertEquals(401, response.getStatus());
        String content = response.readEntity(String.class);

        if (type == ResponseType.JSON) {
            Assert.assertTrue(isValidJson(content));
        } else {
            Assert.assertFalse(isValidJson(content));
        }
    }

    /**
     * Returns false when readTree throws on unparseable input such as an HTML page, and true
     * otherwise.
     */
    private boolean isValidJson(String json) {
        try {
            this.mapper.readTree(json);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
