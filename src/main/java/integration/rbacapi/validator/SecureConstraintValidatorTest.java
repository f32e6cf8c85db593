/*
 * Checks that the RBAC API stub rejects Expression Language placed in request bodies and URL
 * paths, and echoes that text back without evaluating it. One stub application is started before
 * the tests and stopped after them, and its port is published through the static HOST_AND_PORT.
 * Each test takes rows from a data provider, builds a JSON body (written with single quotes, then
 * switched to double quotes) and sends it to an endpoint. It then hands the response to
 * verifyErrorResponse, which reads the body through getStringFromHttpResponse.
 */
package integration.rbacapi.validator;

import com.fasterxml.jackson.core.type.TypeReference;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.errors.ErrorResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.entity.ContentType;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.MdsJsonUtil;

/**
 * Make sure we check for Expression Language injection.
 */
public class SecureConstraintValidatorTest {
    /**
     * Static and filled in by setUpBeforeClass, so every request URL is only valid after that
     * method has run.
     */
    public static String HOST_AND_PORT;
    public static String ROLE_NAMES_ENDPOINT;
    private RbacApiApplication rbacApiApplication;

    public static final String validScopeStr;
    static {
        // Same single-to-double quote swap the tests use, so the JSON can be written without
        // escaping quotes in Java source.
        validScopeStr = "{ 'clusters' : {'kafka-cluster': 'StubMetadataClusterId' } }"
            .replace("'", "\"");
    }

    @BeforeClass
    public void setUpBeforeClass() throws Exception {
        // The stub's port is known only once it has started, so actualPort is read after start and
        // the URLs are built from it.
        this.rbacApiApplication = StubApplicationUtil.createStub();
        this.rbacApiApplication.start();

        String actualPort = Integer.toString(this.rbacApiApplication.actualPort());
        System.out.println("Stub port is " + actualPort);
        HOST_AND_PORT = "http://localhost:" + actualPort;
        ROLE_NAMES_ENDPOINT = HOST_AND_PORT + "/security/1.0/lookup/principals/User:Bob/roleNames";

    }

    @AfterClass
    public void tearDownAfterClass() throws Exception {
        this.rbacApiApplication.stop();
    }

    /**
     * A request passes only if all of these hold: status 400, content type exactly
     * "application/json", an error of type "INVALID REQUEST DATA", a message equal to the expected
     * text, and a message not containing the evaluated form.
     */
    private static void verifyErrorResponse(Response response, String expectedInErrorMessage, String badInterpolatedMessage) throws IOException {
        HttpResponse httpResponse = response.returnResponse();

        final int httpStatus = httpResponse.getStatusLine().getStatusCode();
        Assert.assertEquals(httpStatus, 400L);

        HttpEntity httpEntity = httpResponse.getEntity();
        String returnedContentType = httpEntity.getContentType().getValue();
        Assert.assertEquals("application/json", returnedContentType);

        // The body is read to a string first and then turned into an ErrorResponse by the
        // project's JSON helper.
        String responseStr = getStringFromHttpResponse(httpEntity);
        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr,
            new TypeReference<ErrorResponse>() {
            });
        Assert.assertEquals("INVALID REQUEST DATA", errorResponse.type);

        // An exact match means the server must echo the submitted text as written, for example
        // "Invalid operation : ${999+1}" with the braces intact.
        Assert.assertTrue(errorResponse.message.equals(expectedInErrorMessage));

        // This catches evaluation: had "${999+1}" been run as an expression, the message would
        // read "Invalid operation : 1000" and this assertion would fail.
        Assert.assertFalse(errorResponse.message.contains(badInterpolatedMessage));
    }

    /**
     * Make sure we check for Expression Language injection.
     */
    @DataProvider
    public static Object[][] getELInjectionAuthorizeData() {
        // Columns are path, resourceType JSON value, operation JSON value, expected message and
        // evaluated message. The first three rows pair a valid type 'Topic' with a bad operation,
        // and the last two pair a bad type with a valid 'Write'. That way only one field is
        // invalid in each row. The escaped \" sequences stay JSON escapes after the quote swap, so
        // the server sees plain quotes inside the string.
        return new Object[][]{
            {"/security/1.0/authorize", "'Topic'", "'${999+1}'", "Invalid operation : ${999+1}", "Invalid operation : 1000"},
            {"/security/1.0/authorize", "'Topic'", "'#{999+1}'", "Invalid operation : #{999+1}", "Invalid operation : 1000"},
            {"/security/1.0/authorize", "'Topic'", "'hello${\\\"tustur\\\".toString().replace(\\\"u\\\", \\\"e\\\")}'", "Invalid operation : hello${\"tustur\".toString().replace(\"u\", \"e\")}", "Invalid operation : hellotester"},

            {"/security/1.0/authorize", "'${999+1}'", "'Write'", "Invalid resource type : ${999+1}", "Invalid resource type : 1000"},
            {"/security/1.0/authorize", "'${true.toString().toUpperCase()}'", "'Write'", "Invalid resource type : ${true.toString().toUpperCase()}", "Invalid resource type : TRUE"},
        };
    }

    @Test(dataProvider = "getELInjectionAuthorizeData")
    public void constraintViolation_ValidationUtil_Authorize(String path, String resourceType, String operation, String expectedMessage, String badInterpolatedMessage) throws Throwable {
        // resourceType and operation are spliced in raw, so each data value must carry its own
        // quotes to stay valid JSON.
        String authorizeJavason = "{'userPrincipal': 'User:administrator', 'actions' : [ {'scope' : { 'clusters' : { 'kafka-cluster': 'StubMetadataClusterId' } },'resourceName':'Topic-Clicks','resourceType':" + resourceType + ",'operation':" + operation + "} ]}";
        authorizeJavason = authorizeJavason.replace("'", "\"");

        Response response =
            Request.Put(HOST_AND_PORT + path)
                   .bodyString(authorizeJavason, ContentType.APPLICATION_JSON)
                   .execute();

        verifyErrorResponse(response, expectedMessage, badInterpolatedMessage);
    }

    @DataProvider
    public static Object[][] getELInjectionAddResourceBinding() {
        // Columns are path, resourceType JSON value, expected message and evaluated message; only
        // the resource type in the binding body is invalid.
        return new Object[][]{
            {"/security/1.0/principals/User:administrator/roles/DeveloperRead/bindings", "'${999+1}'", "Invalid resource type : ${999+1}", "Invalid resource type : 1000"},
            {"/security/1.0/principals/User:administrator/roles/DeveloperRead/bindings", "'${true.toString().toUpperCase()}'", "Invalid resource type : ${true.toString().toUpperCase()}", "Invalid resource type : TRUE"},
        };
    }

    @Test(dataProvider = "getELInjectionAddResourceBinding")
    public void constraintViolation_ValidationUtil_AddResourceBinding(String path, String resourceType, String expectedMessage, String badInterpolatedMessage) throws Throwable {
        String scope = "{ 'clusters' : { 'kafka-cluster': 'StubMetadataClusterId' } }";
        // Apart from the injected resourceType, the body is a single literal resource pattern
        // under the stub's Kafka cluster.
        String scopeStr = "{'scope' : " + scope + ",'resourcePatterns' : [{   'name':'Topic-Clicks','resourceType':" + resourceType + ",  'patternType': 'LITERAL'}] }";
        scopeStr = scopeStr.replace("'", "\"");

        Response response =
            Request.Post(HOST_AND_PORT + path)
                   .bodyString(scopeStr, ContentType.APPLICATION_JSON)
                   .execute();
        Assert.assertNotNull(response);

        verifyErrorResponse(response, expectedMessage, badInterpolatedMessage);
    }

    /**
     * This test tries to slip EL into the path, so that it can be interpolated into error message.
     */
    @DataProvider
    public static Object[][] getELInjectionAddResourceBindingPath() {
        // The expression is percent-encoded into one path segment, and the expected messages show
        // it as the server reports it after decoding. The first row targets the role name and the
        // other three the principal. Both the ${} and #{} forms are covered.
        return new Object[][]{
            {"/security/1.0/principals/User:Bob/roles/Pants%3A%24%7B999%2B1%7D/bindings", "Invalid role name : Pants:${999+1}", "Invalid role name : Pants:1000"},

            {"/security/1.0/principals/Pants%3A%24%7B999%2B1%7D/roles/DeveloperRead/bindings", "Invalid principal : Pants:${999+1}", "Invalid principal : Pants:1000"},
            {"/security/1.0/principals/%24%7Btrue.toString%28%29.toUpperCase%28%29%7D/roles/DeveloperRead/bindings", "Invalid principal : ${true.toString().toUpperCase()}", "Invalid principal : TRUE"},
            {"/security/1.0/principals/%23%7Btrue.toString%28%29.toUpperCase%28%29%7D/roles/DeveloperRead/bindings", "Invalid principal : #{true.toString().toUpperCase()}", "Invalid principal : TRUE"},
        };
    }

    @Test(dataProvider = "getELInjectionAddResourceBindingPath")
    public void constraintViolation_ResourceAnnotation_AddResourceBinding(String path, String expectedMessage, String badInterpolatedMessage) throws Throwable {
        String scope = "{ 'clusters' : { 'kafka-cluster': 'StubMetadataClusterId' } }";
        // The body is fully valid here, so any 400 must come from the invalid path segment.
        String scopeStr = "{'scope' : " + scope + ",'resourcePatterns' : [{   'name':'Topic-Clicks',"  +
                "  'resourceType':'Topic',"  +
                "  'patternType': 'LITERAL'}] }";
        scopeStr = scopeStr.replace("'", "\"");

        Response response =
            Request.Post(HOST_AND_PORT + path)
                   .bodyString(scopeStr, ContentType.APPLICATION_JSON)
                   .execute();
        Assert.assertNotNull(response);

        verifyErrorResponse(response, expectedMessage, badInterpolatedMessage);
    }

    /**
     * This test tries to slip EL into the path, so that it can be interpolated into error message.
     */
    @DataProvider
    public static Object[][] getELInjectionLookup() {
        // Same path-injection check against the lookup endpoint's principal segment.
        return new Object[][]{
            {"/security/1.0/lookup/principals/Pants%3A%24%7B999%2B1%7D/visibility", "Invalid principal : Pants:${999+1}", "Invalid principal : Pants:1000"},
            {"/security/1.0/lookup/principals/%24%7Btrue.toString%28%29.toUpperCase%28%29%7D/visibility", "Invalid principal : ${true.toString().toUpperCase()}", "Invalid principal : TRUE"},
        };
    }

    @Test(dataProvider = "getELInjectionLookup")
    public void constraintViolation_ResourceAnnotation_Lookup(String path, String expectedMessage, String badInterpolatedMessage) throws Throwable {
        // The body is a JSON array holding one cluster map; only the principal in the path is
        // meant to be invalid.
        String visibilityRequest = "[ {'kafka-cluster': 'KID'} ]".replace("'", "\"");

        Response response =
            Request.Post(HOST_AND_PORT + path)
                   .bodyString(visibilityRequest, ContentType.APPLICATION_JSON)
                   .execute();
        Assert.assertNotNull(response);
        verifyErrorResponse(response, expectedMessage, badInterpolatedMessage);
    }

    /**
     * Returns null for a null entity. Otherwise it joins the body's lines with the platform line
     * separator, which drops a final newline. Bytes are decoded with the platform default charset,
     * and try-with-resources closes the reader and the entity stream.
     */
    public static String getStringFromHttpResponse(HttpEntity entity) throws IOException {
        if (entity == null) {
            return null;
        }

        String responseStr;
        InputStream inputStream = entity.getContent();

        try (BufferedReader br = new BufferedReader(
            new InputStreamReader(inputStream))) {
            responseStr = br.lines()
                            .collect(Collectors.joining(System.lineSeparator()));
        }

        return responseStr;
    }
}
