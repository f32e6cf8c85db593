package io.confluent.rbacapi.errors;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ErrorHandler;

/**
 * Answers the errors raised outside the API's resources (a failed BASIC login, an authenticator
 * that throws) with an ErrorResponse JSON body, or with an HTML page when the caller accepts only
 * text/html. Either shows the status and its reason phrase, never the exception's message.
 */
public class MdsErrorHandler extends ErrorHandler {
  private static final ObjectMapper MAPPER = MdsObjectMapperProvider.getObjectMapper();

  public MdsErrorHandler() {
    setShowStacks(false);
  }

  /**
   * Every method gets an error body, not only GET, POST and HEAD.
   */
  @Override
  public boolean errorPageForMethod(String method) {
    return true;
  }

  /**
   * True when every media type the caller accepts is text/html; an empty list accepts anything.
   */
  public static boolean acceptsOnlyHtml(List<String> acceptable) {
    return !acceptable.isEmpty() && acceptable.stream()
        .allMatch(type -> type.split(";")[0].trim().equalsIgnoreCase(MediaType.TEXT_HTML));
  }

  @Override
  protected void generateAcceptableResponse(Request baseRequest, HttpServletRequest request,
                                            HttpServletResponse response, int code,
                                            String message) throws IOException {
    String reason = reason(code);
    if (acceptsOnlyHtml(baseRequest.getHttpFields().getQualityCSV(HttpHeader.ACCEPT))) {
      generateAcceptableResponse(baseRequest, request, response, code, reason,
          MediaType.TEXT_HTML);
      return;
    }
    response.setContentType(MediaType.APPLICATION_JSON);
    response.getOutputStream().write(MAPPER.writeValueAsBytes(new ErrorResponse(code,
        Response.Status.Family.familyOf(code).toString(), reason)));
  }

  @Override
  protected void writeErrorPageMessage(HttpServletRequest request, Writer writer, int code,
                                       String message, String uri) throws IOException {
    writer.write("<h2>HTTP ERROR " + code + " " + reason(code) + "</h2>\n");
  }

  private static String reason(int code) {
    Response.StatusType status = Response.Status.fromStatusCode(code);
    return status != null ? status.getReasonPhrase() : HttpStatus.getMessage(code);
  }
}
