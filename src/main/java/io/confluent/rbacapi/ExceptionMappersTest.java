/*
 * Checks each REST exception mapper by building it once, passing it a representative exception and
 * inspecting the resulting Response. The checks cover the HTTP status and the ErrorResponse
 * entity's status, message, type, errorCode and errors fields. Data providers supply rows of
 * expected values alongside the exception, and TestNG runs each parameterized test once per row.
 * The timeout, uncaught, Jersey and Jackson entities are inspected as Java objects, while the
 * Kafka ones are inspected after a JSON round trip. Jackson cases first provoke a real parser
 * exception, then map the caught instance.
 */
package io.confluent.rbacapi;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonEOFException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import io.confluent.rbacapi.errormappers.KafkaApiExceptionMapper;
import io.confluent.rbacapi.errormappers.KafkaExecutionExceptionMapper;
import io.confluent.rbacapi.errormappers.Mds400ExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonParseErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonProcessingErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJerseyExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsUncaughtExceptionMapper;
import io.confluent.rbacapi.errormappers.TimeoutExceptionMapper;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rest.RestConfig;
import io.confluent.security.authorizer.Scope;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotAcceptableException;
import jakarta.ws.rs.NotAllowedException;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.NotSupportedException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.common.errors.ApiException;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.BrokerNotAvailableException;
import org.apache.kafka.common.errors.UnknownServerException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.glassfish.jersey.server.ParamException;
import org.junit.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.MdsJsonUtil;

public class ExceptionMappersTest {

  /**
   * Static so the single setup method can fill these once, and every test method shares the same
   * mapper instances.
   */
  private static MdsUncaughtExceptionMapper mdsUncaughtExceptionMapper;
  private static TimeoutExceptionMapper timeoutExceptionMapper;
  private static Mds400ExceptionMapper mds400ExceptionMapper;
  private static MdsJacksonProcessingErrorMapper mdsJacksonProcessingErrorMapper;
  private static MdsJacksonParseErrorMapper mdsJacksonParseErrorMapper;
  private static KafkaApiExceptionMapper kafkaApiExceptionMapper;
  private static KafkaExecutionExceptionMapper kafkaExecutionExceptionMapper;
  private static MdsJerseyExceptionMapper mdsJerseyExceptionMapper;

  /**
   * Runs once before any test in the class; both Kafka mappers get a RestConfig built from the
   * base config definitions with no properties supplied.
   */
  @BeforeClass
  public static void setUp() {
    mdsUncaughtExceptionMapper = new MdsUncaughtExceptionMapper();
    timeoutExceptionMapper = new TimeoutExceptionMapper();
    mds400ExceptionMapper = new Mds400ExceptionMapper();
    mdsJerseyExceptionMapper = new MdsJerseyExceptionMapper();
    mdsJacksonParseErrorMapper = new MdsJacksonParseErrorMapper();
    mdsJacksonProcessingErrorMapper = new MdsJacksonProcessingErrorMapper();
    kafkaApiExceptionMapper = new KafkaApiExceptionMapper(new RestConfig(RestConfig.baseConfigDef()));
    // The execution mapper is given the same uncaught-exception mapper instance that
    // testUncaughtException exercises.
    kafkaExecutionExceptionMapper = new KafkaExecutionExceptionMapper(new RestConfig(RestConfig.baseConfigDef()), mdsUncaughtExceptionMapper);
  }

  @Test
  public void testTimeoutException() {
    // A bare TimeoutException with no message is enough, because the asserted message is the fixed
    // text "Server Timeout" and not anything taken from the exception.
    final Response resp = timeoutExceptionMapper.toResponse(new TimeoutException());
    Assert.assertNotNull(resp);
    // The long literal selects JUnit's assertEquals(long, long); the int from getStatus widens to
    // match, as does the unboxed Integer below.
    Assert.assertEquals(500L, resp.getStatus());
    final ErrorResponse errorResponse = (ErrorResponse) resp.getEntity();
    Assert.assertEquals(500L, errorResponse.status.intValue());
    Assert.assertEquals("Server Timeout", errorResponse.message);
    // Timeout and uncaught errors carry no Kafka error code and no nested error list, so both
    // fields must stay null.
    Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
  }

  @Test
  public void testUncaughtException() {
    // The asserted entity message is the generic "Server Error", not the exception's own text.
    final Response resp = mdsUncaughtExceptionMapper.toResponse(new RuntimeException("Expected Test Exception"));
    Assert.assertNotNull(resp);
    Assert.assertEquals(500L, resp.getStatus());
    final ErrorResponse errorResponse = (ErrorResponse) resp.getEntity();
    Assert.assertEquals(500L, errorResponse.status.intValue());
    Assert.assertEquals("Server Error", errorResponse.message);
    Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
  }

  /**
   * 1. Status
   * 2. Message
   * 3. Exception itself
   */
  @DataProvider
  public static Object[][] jerseyExceptions() {
    // Every row passes "PANTS", but the NotAllowedException and NotAuthorizedException rows expect
    // their status reason phrase in the message instead. Those two are built with an empty
    // allowed-methods array and an empty challenge array.
    return new Object[][]{
            {Response.Status.BAD_REQUEST, "PANTS", new BadRequestException("PANTS")},
            {Response.Status.FORBIDDEN, "PANTS", new ForbiddenException("PANTS")},
            {Response.Status.NOT_ACCEPTABLE, "PANTS", new NotAcceptableException("PANTS")},
            {Response.Status.NOT_FOUND, "PANTS", new NotFoundException("PANTS")},
            {Response.Status.UNSUPPORTED_MEDIA_TYPE, "PANTS", new NotSupportedException("PANTS")},
            {Response.Status.METHOD_NOT_ALLOWED, "Method Not Allowed", new NotAllowedException("PANTS", new String[0])},
            {Response.Status.UNAUTHORIZED, "Unauthorized", new NotAuthorizedException("PANTS", new Object[0])}
    };
  }

  /**
   * TestNG calls this once per jerseyExceptions row, and all rows go through the one
   * Mds400ExceptionMapper. The response status must follow the exception's own status rather than
   * a fixed 400; for example, NotFoundException must yield 404.
   */
  @Test(dataProvider = "jerseyExceptions")
  public void testJerseyExceptions(Response.Status expectedStatus, String expectedMessage, ClientErrorException exception) {
    final Response resp = mds400ExceptionMapper.toResponse(exception);
    Assert.assertNotNull(resp);
    Assert.assertEquals(expectedStatus.getStatusCode(), resp.getStatus());
    final ErrorResponse errorResponse = (ErrorResponse) resp.getEntity();
    Assert.assertEquals(expectedStatus.getStatusCode(), errorResponse.status.intValue());
    // Uses contains rather than equals, so the mapper may add text around the expected message.
    Assert.assertTrue(errorResponse.message.contains(expectedMessage));
    Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
  }


  @DataProvider
  public static Object[][] paramExceptions() {
    // Each Jersey ParamException subtype is built with an empty parameter name and an empty
    // default value, and all six must map to 400 with "Invalid Parameter" in the message.
    return new Object[][]{
            {Response.Status.BAD_REQUEST, "Invalid Parameter", new ParamException.QueryParamException(new Exception(), "", "")},
            {Response.Status.BAD_REQUEST, "Invalid Parameter", new ParamException.PathParamException(new Exception(), "", "")},
            {Response.Status.BAD_REQUEST, "Invalid Parameter", new ParamException.CookieParamException(new Exception(), "", "")},
            {Response.Status.BAD_REQUEST, "Invalid Parameter", new ParamException.FormParamException(new Exception(), "", "")},
            {Response.Status.BAD_REQUEST, "Invalid Parameter", new ParamException.MatrixParamException(new Exception(), "", "")},
            {Response.Status.BAD_REQUEST, "Invalid Parameter", new ParamException.HeaderParamException(new Exception(), "", "")}
    };
  }

  @Test(dataProvider = "paramExceptions")
  public void testParamExceptions(Response.Status expectedStatus, String expectedMessage, ParamException exception) {
    // Only status and message are asserted for this mapper; errorCode and errors go unchecked.
    final Response resp = mdsJerseyExceptionMapper.toResponse(exception);
    Assert.assertNotNull(resp);
    Assert.assertEquals(expectedStatus.getStatusCode(), resp.getStatus());
    final ErrorResponse errorResponse = (ErrorResponse) resp.getEntity();
    Assert.assertEquals(expectedStatus.getStatusCode(), errorResponse.status.intValue());
    Assert.assertTrue(errorResponse.message.contains(expectedMessage));
  }

  @DataProvider
  public static Object[][] kafkaApiExceptions() {
    // Columns are HTTP status, Kafka-style error code, message and exception. For example,
    // BrokerNotAvailableException must give 503 with code 50302, and UnknownServerException must
    // give 400 with 40002.
    return new Object[][]{
            {Response.Status.UNAUTHORIZED, 40101, "PANTS", new AuthenticationException("PANTS")},
            {Response.Status.FORBIDDEN, 40301, "PANTS", new AuthorizationException("PANTS")},
            {Response.Status.SERVICE_UNAVAILABLE, 50302, "PANTS", new BrokerNotAvailableException("PANTS")},
            {Response.Status.BAD_REQUEST, 40002, "PANTS", new UnknownServerException("PANTS")},
            {Response.Status.NOT_FOUND, 40403, "PANTS", new UnknownTopicOrPartitionException("PANTS")}
    };
  }

  @Test(dataProvider = "kafkaApiExceptions")
  public void testKafkaApiExceptions(Response.Status expectedStatus, int expectedErrorCode, String expectedMessage, ApiException exception) throws IOException {
    final Response resp = kafkaApiExceptionMapper.toResponse(exception);
    Assert.assertNotNull(resp);
    Assert.assertEquals(expectedStatus.getStatusCode(), resp.getStatus());
    // Serializes the entity and reads it back as ErrorResponse, so the assertions see only what
    // survives JSON output rather than the object the mapper built.
    String errorJsonStr = MdsJsonUtil.toPrettyJson(resp.getEntity());
    final ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(errorJsonStr, new TypeReference<ErrorResponse>() {
    });
    // The entity's status field must come back null here, so the HTTP status alone carries the
    // status, while errorCode carries the finer-grained number.
    Assert.assertNull("KafkaExceptionMapper does not set status_code, yet", errorResponse.status);
    Assert.assertTrue(errorResponse.message.contains(expectedMessage));
    Assert.assertEquals(expectedErrorCode, errorResponse.errorCode.intValue());
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
  }

  @Test(dataProvider = "kafkaApiExceptions")
  public void testWrappedKafkaExecutionExceptions(Response.Status expectedStatus, int expectedErrorCode, String expectedMessage, ApiException exception) throws IOException {
    // Wraps each Kafka exception in an ExecutionException with its own message "Shoes". The
    // expected values match the unwrapped test, so the response must reflect the cause's status,
    // code and message.
    final ExecutionException ee = new ExecutionException("Shoes", exception);
    final Response resp = kafkaExecutionExceptionMapper.toResponse(ee);
    Assert.assertNotNull(resp);
    Assert.assertEquals(expectedStatus.getStatusCode(), resp.getStatus());
    final String errorJsonStr = MdsJsonUtil.toPrettyJson(resp.getEntity());
    final ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(errorJsonStr, new TypeReference<ErrorResponse>() {
    });
    Assert.assertNull("KafkaExceptionMapper does not set status_code, yet", errorResponse.status);
    Assert.assertTrue(errorResponse.message.contains(expectedMessage));
    Assert.assertEquals(expectedErrorCode, errorResponse.errorCode.intValue());
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
  }

  /**
   * Lets a data row carry code that throws, so the exception comes from the real parser inside the
   * test rather than being constructed by hand.
   */
  public interface JacksonThrower {
    void throwException() throws IOException;
  }

  /**
   * expected exceptions by this endpoint:
   * 1. JsonParseException
   * 2. UnrecognizedPropertyException
   * 3. JsonEOFException
   * These all extend JsonProcessingException.
   */
  @DataProvider
  public static Object[][] jacksonProcessingExceptions() {
    // The first input has a key with no colon or value, the second is well formed but has a
    // property that Scope must reject, and the third ends before its closing brace. Each row names
    // the exact exception class its input must raise.
    return new Object[][]{
            {JsonParseException.class.getCanonicalName(), new JacksonThrower() {
              @Override
              public void throwException() throws IOException {
                MdsJsonUtil.deserializeJavason("{ 'PANTS' }", new TypeReference<Map>() {
                });
              }
            }},
            {UnrecognizedPropertyException.class.getCanonicalName(), new JacksonThrower() {
              @Override
              public void throwException() throws IOException {
                MdsJsonUtil.deserializeJavason("{ 'PANTS' : 'SHOES' }", new TypeReference<Scope>() {
                });
              }
            }},
            {JsonEOFException.class.getCanonicalName(), new JacksonThrower() {
              @Override
              public void throwException() throws IOException {
                MdsJsonUtil.deserializeJavason("{ 'PANTS' : 'SHOES'", new TypeReference<Scope>() {
                });
              }
            }}
    };
  }

  @Test(dataProvider = "jacksonProcessingExceptions")
  public void testJacksonProcessingExceptions(String expectedCanonicalClassName, JacksonThrower jacksonThrower) {
    // The JsonProcessingException catch must come before the IOException catch: it is a subclass,
    // and Java rejects a catch that can never be reached.
    try {
      jacksonThrower.throwException();
    } catch (JsonProcessingException jpe) {
      // Comparing canonical names means a subclass of the expected type fails the check instead of
      // passing it.
      Assert.assertEquals(expectedCanonicalClassName, jpe.getClass().getCanonicalName());
      final Response resp = mdsJacksonProcessingErrorMapper.toResponse(jpe);
      Assert.assertNotNull(resp);
      Assert.assertEquals(400L, resp.getStatus());
      final ErrorResponse errorResponse = (ErrorResponse) resp.getEntity();
      Assert.assertEquals(400L, errorResponse.status.intValue());
      Assert.assertNotNull(errorResponse.message);
      Assert.assertFalse(errorResponse.message.isEmpty());
      // All three subtypes must get this same type string, while the message only has to be
      // non-empty.
      Assert.assertEquals("JSON PROCESSING ERROR", errorResponse.type);
      Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
      Assert.assertNull("errors sub array should be null", errorResponse.errors);
    } catch (IOException io) {
      Assert.fail("Should not actually catch an IOException");
    }
  }

  @Test
  public void testJacksonParseExceptions() {
    try {
      // The missing comma between the path array and 'clusters' stops the parser at an unexpected
      // character, which the mapped message must then mention.
      MdsJsonUtil.deserializeJavason("{ 'path' : [ 'a', 'b' ] 'clusters' : { 'kafka-cluster': 'aaa' } }", new TypeReference<Scope>() {
      });
    } catch (JsonParseException jpe) {
      Assert.assertEquals(JsonParseException.class.getCanonicalName(), jpe.getClass().getCanonicalName());
      final Response resp = mdsJacksonParseErrorMapper.toResponse(jpe);
      Assert.assertNotNull(resp);
      Assert.assertEquals(400L, resp.getStatus());
      final ErrorResponse errorResponse = (ErrorResponse) resp.getEntity();
      Assert.assertEquals(400L, errorResponse.status.intValue());
      Assert.assertTrue(errorResponse.message.contains("Unexpected character"));
      // The parse mapper's type label differs from the processing mapper's "JSON PROCESSING
      // ERROR".
      Assert.assertEquals("JSON PARSING ERROR", errorResponse.type);
      Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
      Assert.assertNull("errors sub array should be null", errorResponse.errors);
    } catch (IOException io) {
      Assert.fail("Should not actually catch an IOException");
    }
  }
}
