/*
 * Publishes the OpenAPI description of the application's JAX-RS resources, taking the document
 * format from the json or yaml ending of the path. The inherited swagger resource builds the
 * document from the configuration given in the constructor.
 */
package io.confluent.rbacapi.swagger;

import io.swagger.v3.jaxrs2.integration.JaxrsApplicationScanner;
import io.swagger.v3.jaxrs2.integration.resources.OpenApiResource;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import jakarta.ws.rs.Path;

/**
 * The API description, as openapi.json or openapi.yaml, read from every resource the application
 * registers.
 */
@Path("/security/openapi/openapi.{type:json|yaml}")
public class OpenApiDescriptionResource extends OpenApiResource {

  public OpenApiDescriptionResource() {
    // The application scanner reads its classes from the registered JAX-RS application.
    openApiConfiguration(new SwaggerConfiguration()
        .openAPI(new OpenAPI().info(new Info().title("RBAC API").version("1.0")))
        .scannerClass(JaxrsApplicationScanner.class.getName())
        .prettyPrint(true));
  }
}
