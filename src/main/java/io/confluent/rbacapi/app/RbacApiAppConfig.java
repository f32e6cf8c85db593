/*
 * Defines the settings the RBAC API reads on top of the REST server's base settings, plus helpers
 * that read them. configDef builds the definitions, the constructor parses raw properties against
 * them, and oidcLoginEnabled and parseUsers turn stored strings into a flag and a set of user
 * names. Every setting added here has a default, so none of them must be supplied.
 */
package io.confluent.rbacapi.app;

import io.confluent.rest.RestConfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.config.ConfigDef;

/**
 * Settings of the RBAC API application.
 */
public class RbacApiAppConfig extends RestConfig {
  public static final String OPENAPI_ENABLE_CONFIG = "openapi.enable";
  public static final String CLUSTER_REGISTRY_CLUSTERS_CONFIG = "cluster.registry.clusters";
  public static final String TOKEN_KEY_PATH_CONFIG = "token.key.path";
  public static final String SCHEMA_REGISTRY_URLS_CONFIG = "schema.registry.urls";
  public static final String IMPERSONATION_SUPER_USERS_CONFIG = "impersonation.super.users";
  public static final String IMPERSONATION_PROTECTED_USERS_CONFIG =
      "impersonation.protected.users";
  public static final String AUDIT_LOG_ROUTER_CONFIG = "event.router.config";
  public static final String AUDIT_LOG_BOOTSTRAP_SERVERS_CONFIG =
      "event.logger.exporter.admin.kafka.bootstrap.servers";
  public static final String OIDC_IDP_ISSUER_URL_CONFIG = "oidc.idp.issuer.url";
  public static final String OIDC_IDP_CLIENT_ID_CONFIG = "oidc.idp.client.id";
  public static final String OIDC_IDP_CLIENT_SECRET_CONFIG = "oidc.idp.client.secret";

  public static ConfigDef configDef() {
    // Extends RestConfig's base definitions, which is where listeners, the authentication method
    // and the realm read elsewhere come from. The PASSWORD type keeps the client secret hidden
    // when the config is printed, and it is read back through getPassword.
    return baseConfigDef()
        .define(OPENAPI_ENABLE_CONFIG, ConfigDef.Type.BOOLEAN, false, ConfigDef.Importance.LOW,
            "Serve the API description and swagger-ui.")
        .define(CLUSTER_REGISTRY_CLUSTERS_CONFIG, ConfigDef.Type.STRING, "[]",
            ConfigDef.Importance.MEDIUM, "The registered clusters, as a JSON list of ClusterInfo.")
        .define(TOKEN_KEY_PATH_CONFIG, ConfigDef.Type.STRING, "", ConfigDef.Importance.MEDIUM,
            "PEM file of the key that signs and verifies tokens.")
        .define(SCHEMA_REGISTRY_URLS_CONFIG, ConfigDef.Type.STRING, "", ConfigDef.Importance.LOW,
            "Comma-separated URLs of the schema registry.")
        .define(IMPERSONATION_SUPER_USERS_CONFIG, ConfigDef.Type.STRING, "",
            ConfigDef.Importance.MEDIUM,
            "The users who may get tokens for others, as User:name entries separated by ';'.")
        .define(IMPERSONATION_PROTECTED_USERS_CONFIG, ConfigDef.Type.STRING, "",
            ConfigDef.Importance.MEDIUM,
            "The users whom no one may impersonate, as User:name entries separated by ';'.")
        .define(AUDIT_LOG_ROUTER_CONFIG, ConfigDef.Type.STRING, "", ConfigDef.Importance.LOW,
            "The audit log configuration, as the JSON of an AuditLogConfigSpec.")
        .define(AUDIT_LOG_BOOTSTRAP_SERVERS_CONFIG, ConfigDef.Type.LIST, "",
            ConfigDef.Importance.LOW,
            "The bootstrap servers of the audit log, where its configuration names none.")
        .define(OIDC_IDP_ISSUER_URL_CONFIG, ConfigDef.Type.STRING, "", ConfigDef.Importance.MEDIUM,
            "The issuer URL of the OpenID Connect identity provider that users log in through; "
                + "OIDC login is enabled when it is set.")
        .define(OIDC_IDP_CLIENT_ID_CONFIG, ConfigDef.Type.STRING, "", ConfigDef.Importance.MEDIUM,
            "This server's client id at the OpenID Connect identity provider.")
        .define(OIDC_IDP_CLIENT_SECRET_CONFIG, ConfigDef.Type.PASSWORD, "",
            ConfigDef.Importance.MEDIUM,
            "This server's client secret at the OpenID Connect identity provider.");
  }

  public RbacApiAppConfig(Map<?, ?> props) {
    // Parsing throws a ConfigException when a value does not fit its declared type, for example a
    // non-boolean openapi.enable.
    super(configDef(), props);
  }

  public boolean oidcLoginEnabled() {
    // The empty default turns OIDC login off; any other text, even a single space, turns it on.
    return !getString(OIDC_IDP_ISSUER_URL_CONFIG).isEmpty();
  }

  /**
   * The user names of a list of User:name entries separated by ';'; a name may hold ','.
   *
   * @throws IllegalArgumentException when an entry is not principalType:principalName or its
   *     type is not User
   */
  public Set<String> parseUsers(String users) {
    Set<String> names = new HashSet<>();
    // An empty string gives an empty set instead of one malformed entry.
    if (users.isEmpty()) {
      return names;
    }
    // String.split drops trailing empty pieces, so "User:a;" reads as one entry, but an empty
    // piece in the middle, as in "User:a;;User:b", fails the format check. Nothing is trimmed, so
    // " User:a" fails the type check.
    for (String user : users.split(";")) {
      // The limit of 2 splits only at the first ':', so "User:a:b" yields the name "a:b".
      String[] typeAndName = user.split(":", 2);
      if (typeAndName.length != 2) {
        throw new IllegalArgumentException("Invalid user entry '" + user
            + "': expected a string in format principalType:principalName");
      }
      if (!"User".equals(typeAndName[0])) {
        throw new IllegalArgumentException("Invalid user entry '" + user
            + "': expected principal type should be User");
      }
      // Duplicates collapse in the set: "User:alice;User:bob;User:alice" gives {alice, bob}.
      names.add(typeAndName[1]);
    }
    return names;
  }
}
