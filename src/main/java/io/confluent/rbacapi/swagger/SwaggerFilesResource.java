/*
 * Serves static swagger-ui files from the swagger-ui webjar on the classpath. The one exception is
 * the initializer script, which comes from this package instead. Each request maps the file name
 * to a classpath resource, answers 404 when it is absent, and picks a content type by extension.
 */
package io.confluent.rbacapi.swagger;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.eclipse.jetty.http.MimeTypes;

/**
 * Serves the swagger-ui files of the swagger-ui webjar, with its page pointed at the API
 * description beside it, ../openapi.json.
 */
@Hidden
@Path("/security/openapi/swagger-ui")
public class SwaggerFilesResource {
  private static final String WEBJAR = "META-INF/resources/webjars/swagger-ui/";
  private static final String INITIALIZER = "swagger-initializer.js";

  /**
   * Read once per instance from the webjar's Maven pom.properties, which has to be on the
   * classpath.
   */
  private final String filesPath = WEBJAR + webjarVersion() + "/";

  @GET
  @Path("/{file}")
  public Response file(@PathParam("file") String file) {
    // Only the exact name swagger-initializer.js is swapped for the local copy. Every other name
    // resolves under the versioned webjar folder, e.g. index.html becomes
    // META-INF/resources/webjars/swagger-ui/<version>/index.html.
    String resource = INITIALIZER.equals(file)
        ? "io/confluent/rbacapi/swagger/" + INITIALIZER : filesPath + file;
    InputStream in = getClass().getClassLoader().getResourceAsStream(resource);
    if (in == null) {
      throw new NotFoundException();
    }
    String type = MimeTypes.getDefaultMimeByExtension(file);
    // Extensions that Jetty does not know are served as application/octet-stream.
    return Response.ok(in, type == null ? MediaType.APPLICATION_OCTET_STREAM : type).build();
  }

  private static String webjarVersion() {
    Properties properties = new Properties();
    try (InputStream in = SwaggerFilesResource.class.getClassLoader()
        .getResourceAsStream("META-INF/maven/org.webjars/swagger-ui/pom.properties")) {
      properties.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return properties.getProperty("version");
  }
}
