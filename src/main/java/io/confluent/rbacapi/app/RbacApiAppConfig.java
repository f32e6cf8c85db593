package io.confluent.rbacapi.app;

import io.confluent.rest.RestConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

/**
 * Settings of the RBAC API application.
 */
public class RbacApiAppConfig extends RestConfig {
  public static final String OPENAPI_ENABLE_CONFIG = "openapi.enable";
  public static final String CLUSTER_REGISTRY_CLUSTERS_CONFIG = "cluster.registry.clusters";
  public static final String TOKEN_KEY_PATH_CONFIG = "token.key.path";
  public static final String SCHEMA_REGISTRY_URLS_CONFIG = "schema.registry.urls";

  public static ConfigDef configDef() {
    return baseConfigDef()
        .define(OPENAPI_ENABLE_CONFIG, ConfigDef.Type.BOOLEAN, false, ConfigDef.Importance.LOW,
            "Serve the API description and swagger-ui.")
        .define(CLUSTER_REGISTRY_CLUSTERS_CONFIG, ConfigDef.Type.STRING, "[]",
            ConfigDef.Importance.MEDIUM, "The registered clusters, as a JSON list of ClusterInfo.")
        .define(TOKEN_KEY_PATH_CONFIG, ConfigDef.Type.STRING, "", ConfigDef.Importance.MEDIUM,
            "PEM file of the key that signs and verifies tokens.")
        .define(SCHEMA_REGISTRY_URLS_CONFIG, ConfigDef.Type.STRING, "", ConfigDef.Importance.LOW,
            "Comma-separated URLs of the schema registry.");
  }

  public RbacApiAppConfig(Map<?, ?> props) {
    super(configDef(), props);
  }
}
