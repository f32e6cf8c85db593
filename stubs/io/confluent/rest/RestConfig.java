/*
 * Stand-in for the REST framework's RestConfig, which cannot be had here: only the settings the
 * RBAC API application reads (listeners and the authentication method and realm), on Kafka's
 * AbstractConfig.
 */
package io.confluent.rest;

import java.util.Collections;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class RestConfig extends AbstractConfig {
  public static final String LISTENERS_CONFIG = "listeners";
  public static final String AUTHENTICATION_METHOD_CONFIG = "authentication.method";
  public static final String AUTHENTICATION_METHOD_NONE = "NONE";
  public static final String AUTHENTICATION_METHOD_BASIC = "BASIC";
  public static final String AUTHENTICATION_REALM_CONFIG = "authentication.realm";

  public static ConfigDef baseConfigDef() {
    return new ConfigDef()
        .define(LISTENERS_CONFIG, ConfigDef.Type.LIST, "http://0.0.0.0:8090",
            ConfigDef.Importance.HIGH, "URLs to listen on, such as http://0.0.0.0:8090.")
        .define(AUTHENTICATION_METHOD_CONFIG, ConfigDef.Type.STRING, AUTHENTICATION_METHOD_NONE,
            ConfigDef.Importance.MEDIUM, "NONE or BASIC.")
        .define(AUTHENTICATION_REALM_CONFIG, ConfigDef.Type.STRING, "",
            ConfigDef.Importance.MEDIUM, "Realm of BASIC authentication.");
  }

  public RestConfig(ConfigDef definition) {
    this(definition, Collections.emptyMap());
  }

  public RestConfig(ConfigDef definition, Map<?, ?> originals) {
    super(definition, originals, false);
  }
}
