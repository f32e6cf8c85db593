package io.confluent.rbacapi.swagger;

import jakarta.ws.rs.Path;

/**
 * Serves the swagger-ui files.
 */
@Path("/security/openapi/swagger-ui")
public class SwaggerFilesResource {
}
