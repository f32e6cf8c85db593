/*
 * Reports facts about the metadata service: the cluster id it was built with, the URLs of active
 * nodes for a protocol, a feature map derived from configuration and the token provider, and the
 * roles held in the auth cache. The static helpers activeNodes, roleNames and role are shared by
 * the v1 routes and the nested V2 class, so both prefixes read the store the same way. The
 * difference is that v1 converts each Role through V1Role.from, while V2 answers Role objects as
 * they are.
 */
package io.confluent.rbacapi.resources;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.entities.FeaturesInfo;
import io.confluent.rbacapi.jackson.V1Role;
import io.confluent.rest.RestConfig;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.rbac.Role;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

/**
 * What the metadata service tells about itself: its cluster id, its nodes, its features and the
 * roles of its role policy.
 */
@Path("/security/1.0")
@Produces(MediaType.APPLICATION_JSON)
public class MetadataClusterResource {
  /**
   * Fixed at construction and answered as plain text; it is not read from the auth store.
   */
  private final String metadataClusterId;
  private final AuthStore authStore;
  private final RbacApiAppConfig config;
  private final JwtProvider jwtProvider;

  public MetadataClusterResource(String metadataClusterId, AuthStore authStore,
                                 RbacApiAppConfig config, JwtProvider jwtProvider) {
    this.metadataClusterId = metadataClusterId;
    this.authStore = authStore;
    this.config = config;
    this.jwtProvider = jwtProvider;
  }

  @GET
  @Path("/metadataClusterId")
  @Produces(MediaType.TEXT_PLAIN)
  public String metadataClusterId() {
    return metadataClusterId;
  }

  @GET
  @Path("/activenodes/{protocol}")
  public List<String> activeNodes(@PathParam("protocol") String protocol) {
    return activeNodes(authStore, protocol);
  }

  @GET
  @Path("/features")
  public FeaturesInfo features() {
    // Two maps with the same keys: features holds the on or off value and legend the description;
    // as HashMaps they keep no fixed key order.
    Map<String, Boolean> features = new HashMap<>();
    Map<String, String> legend = new HashMap<>();
    // Calling equals on the constant means a null configured method reads as disabled instead of
    // throwing.
    feature(features, legend, "basic.auth.1.enabled", RestConfig.AUTHENTICATION_METHOD_BASIC
            .equals(config.getString(RestConfig.AUTHENTICATION_METHOD_CONFIG)),
        "Requests authenticate with HTTP BASIC credentials.");
    feature(features, legend, "token.generation.1.enabled", jwtProvider.canIssueTokens(),
        "Tokens can be issued with /authenticate.");
    // Validation counts as enabled whenever the provider has a public key, whether or not it can
    // issue tokens.
    feature(features, legend, "token.validation.1.enabled", jwtProvider.getPublicKey() != null,
        "Tokens can be verified.");
    // Reported as enabled unconditionally; no configuration is consulted.
    feature(features, legend, "secrets.gcm.encryption.1.enabled", true,
        "Secrets are encrypted with AES-GCM.");
    feature(features, legend, "openapi.docs.1.enabled",
        config.getBoolean(RbacApiAppConfig.OPENAPI_ENABLE_CONFIG),
        "The API description and swagger-ui are served.");
    feature(features, legend, "oidc.login.1.enabled", config.oidcLoginEnabled(),
        "Users can log in through an OpenID Connect identity provider.");
    return new FeaturesInfo(features, legend);
  }

  private static void feature(Map<String, Boolean> features, Map<String, String> legend,
                              String key, boolean enabled, String description) {
    // Both maps are written together, so a repeated key replaces its value and its description at
    // once.
    features.put(key, enabled);
    legend.put(key, description);
  }

  @GET
  @Path("/roles")
  public List<V1Role> roles() {
    // Each role in the cache's role policy is converted to its v1 form, in the order roles()
    // returns them.
    return authStore.authCache().rbacRoles().roles().stream().map(V1Role::from)
        .collect(Collectors.toList());
  }

  @GET
  @Path("/roleNames")
  public List<String> roleNames() {
    return roleNames(authStore);
  }

  @GET
  @Path("/roles/{roleName}")
  public V1Role role(@PathParam("roleName") String roleName) {
    return V1Role.from(role(authStore, roleName));
  }

  static List<String> activeNodes(AuthStore authStore, String protocol) {
    // Each active node URL is turned into its string form, keeping the order the store returns.
    return authStore.activeNodeUrls(protocol).stream().map(URL::toString)
        .collect(Collectors.toList());
  }

  static List<String> roleNames(AuthStore authStore) {
    // Names are sorted in natural String order, which is case-sensitive, unlike /roles, which
    // keeps the policy's order.
    return authStore.authCache().rbacRoles().roles().stream().map(Role::name).sorted()
        .collect(Collectors.toList());
  }

  static Role role(AuthStore authStore, String roleName) {
    Role role = authStore.authCache().rbacRoles().role(roleName);
    // An unknown name gives a 404 instead of a null body.
    if (role == null) {
      throw new NotFoundException("Unknown role name");
    }
    return role;
  }

  /**
   * The same lookups under the v2alpha1 prefix, where roles are shown whole.
   */
  @Path("/security/v2alpha1")
  @Produces(MediaType.APPLICATION_JSON)
  public static class V2 {
    private final String metadataClusterId;
    private final AuthStore authStore;

    public V2(String metadataClusterId, AuthStore authStore) {
      this.metadataClusterId = metadataClusterId;
      this.authStore = authStore;
    }

    @GET
    @Path("/metadataClusterId")
    @Produces(MediaType.TEXT_PLAIN)
    public String metadataClusterId() {
      return metadataClusterId;
    }

    @GET
    @Path("/activenodes/{protocol}")
    public List<String> activeNodes(@PathParam("protocol") String protocol) {
      return MetadataClusterResource.activeNodes(authStore, protocol);
    }

    @GET
    @Path("/roles")
    public List<Role> roles() {
      // Copied into a new list so the answer is whole Role objects rather than their v1
      // conversions.
      return new ArrayList<>(authStore.authCache().rbacRoles().roles());
    }

    @GET
    @Path("/roleNames")
    public List<String> roleNames() {
      return MetadataClusterResource.roleNames(authStore);
    }

    @GET
    @Path("/roles/{roleName}")
    public Role role(@PathParam("roleName") String roleName) {
      return MetadataClusterResource.role(authStore, roleName);
    }
  }
}
