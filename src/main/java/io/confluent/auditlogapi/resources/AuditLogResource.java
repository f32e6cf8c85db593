/*
 * Serves GET /security/1.0/audit/config. It parses the router configuration string from the
 * application settings into a JSON tree, adds destinations when the tree has none, and binds the
 * result to AuditLogConfigSpec. Working on the tree first keeps every property of the stored
 * configuration, known or not, for the spec's any-setter.
 */
package io.confluent.auditlogapi.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.auditlogapi.entities.AuditLogConfigDestinations;
import io.confluent.auditlogapi.entities.AuditLogConfigSpec;
import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;

import java.io.IOException;
import java.util.Collections;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

/**
 * The audit log configuration of the application's settings: the spec that event.router.config
 * holds, whose destinations, where it names none, are the audit log's bootstrap servers.
 */
@Path("/security/1.0/audit")
@Produces(MediaType.APPLICATION_JSON)
public class AuditLogResource {
  private static final ObjectMapper MAPPER = MdsObjectMapperProvider.getObjectMapper();

  private final RbacApiAppConfig config;

  public AuditLogResource(RbacApiAppConfig config) {
    this.config = config;
  }

  @GET
  @Path("/config")
  public AuditLogConfigSpec config() throws IOException {
    String routerConfig = config.getString(RbacApiAppConfig.AUDIT_LOG_ROUTER_CONFIG);
    // An empty setting parses as an empty object, so the default destinations below still apply. A
    // setting whose top level is not a JSON object fails this cast.
    ObjectNode spec = (ObjectNode) MAPPER.readTree(routerConfig.isEmpty() ? "{}" : routerConfig);
    if (!spec.has("destinations")) {
      // The default destinations are the configured audit log bootstrap servers with no per-topic
      // settings; a configuration that names its own destinations keeps them.
      spec.set("destinations", MAPPER.valueToTree(new AuditLogConfigDestinations(
          config.getList(RbacApiAppConfig.AUDIT_LOG_BOOTSTRAP_SERVERS_CONFIG),
          Collections.emptyMap())));
    }
    return MAPPER.treeToValue(spec, AuditLogConfigSpec.class);
  }
}
