/*
 * Retrofit declaration of the v1 security REST API, covering tokens, authorization, cluster
 * registry, role bindings and lookups, ACLs, the audit log config and OIDC login. Retrofit builds
 * the implementation from these annotations, and each method returns a Call that the caller must
 * execute or enqueue before any request is sent. Every path begins with "/", so it resolves from
 * the root of the base URL's host and replaces any path in the base URL. Path values are
 * URL-encoded by default, and query parameters whose value is null are left out of the request.
 */
package io.confluent.rbacapi.retrofit.v1;

import io.confluent.auditlogapi.entities.AuditLogConfigSpec;
import io.confluent.common.security.auth.entity.ImpersonateTokenRequest;
import io.confluent.oidc.entities.CheckDeviceAuthRequest;
import io.confluent.oidc.entities.CheckDeviceAuthResponse;
import io.confluent.oidc.entities.ExtendAuthResponse;
import io.confluent.oidc.entities.InitDeviceAuthResponse;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.FeaturesInfo;
import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.jackson.V1Role;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.auth.client.rest.entities.CreateAclsResult;
import io.confluent.security.auth.client.rest.entities.DeleteAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsResult;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.tokenapi.entities.AuthenticationResponse;
import io.confluent.tokenapi.entities.RefreshTokenRequest;
import io.confluent.tokenapi.entities.RevokeTokenRequest;
import io.confluent.tokenapi.entities.SanitizeTokenRequest;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface V1RbacRestApi {
  /**
   * No parameter carries credentials, so authentication must be added by the HTTP client the
   * Retrofit instance was built with.
   */
  @GET("/security/1.0/authenticate")
  Call<AuthenticationResponse> issueToken();

  @POST("/security/1.0/token/sanitize")
  Call<AuthenticationResponse> sanitizeToken(@Body SanitizeTokenRequest sanitizeTokenRequest);

  @POST("/security/1.0/impersonate")
  Call<AuthenticationResponse> impersonateToken(
      @Body ImpersonateTokenRequest impersonateTokenRequest);

  @POST("/security/1.0/token/revoke")
  Call<AuthenticationResponse> revokeToken(@Body RevokeTokenRequest revokeTokenRequest);

  /**
   * Uses PUT rather than POST, and the response is decoded as a list of results.
   */
  @PUT("/security/1.0/authorize")
  Call<List<AuthorizeResult>> authorize(@Body AuthorizeRequest authorizeRequest);

  @GET("/security/1.0/activenodes/{protocol}")
  Call<List<String>> activeNodes(@Path("protocol") String protocol);

  @GET("/security/1.0/metadataClusterId")
  Call<String> getMetadataClusterId();

  @GET("/security/1.0/features")
  Call<FeaturesInfo> getFeaturesInfo();

  @GET("/security/1.0/roles")
  Call<List<V1Role>> getRoles();

  @GET("/security/1.0/roles/{roleName}")
  Call<V1Role> getRole(@Path("roleName") String roleName);

  @GET("/security/1.0/roleNames")
  Call<List<String>> getRoleNames();

  /**
   * The two getClusters overloads share one path; the second adds a clusterType query, and passing
   * null sends the same request as the first.
   */
  @GET("/security/1.0/registry/clusters")
  Call<List<ClusterInfo>> getClusters();

  @GET("/security/1.0/registry/clusters")
  Call<List<ClusterInfo>> getClusters(@Query("clusterType") ClusterType type);

  @GET("/security/1.0/registry/clusters/{clusterName}")
  Call<ClusterInfo> getClusterByName(@Path("clusterName") String clusterName);

  /**
   * A Void response has no body to read, so callers learn the outcome only from the HTTP status.
   */
  @POST("/security/1.0/registry/clusters")
  Call<Void> updateClusters(@Body List<ClusterInfo> clusters);

  @DELETE("/security/1.0/registry/clusters/{clusterName}")
  Call<ClusterInfo> deleteClusterByName(@Path("clusterName") String clusterName);

  /**
   * The MdsScope body selects where the role applies, and the principal and role name go into the
   * path.
   */
  @POST("/security/1.0/principals/{principal}/roles/{roleName}")
  Call<Void> addClusterRoleForPrincipal(@Path("principal") String principal,
      @Path("roleName") String roleName, @Body MdsScope scope);

  /**
   * Retrofit's DELETE annotation cannot send a body, so the generic HTTP annotation with hasBody
   * set is needed to send the scope.
   */
  @HTTP(method = "DELETE", path = "/security/1.0/principals/{principal}/roles/{roleName}", hasBody = true)
  Call<Void> removeRoleForPrincipal(@Path("principal") String principal,
      @Path("roleName") String roleName, @Body MdsScope scope);

  /**
   * POST is used for this read so that the scope can travel in the body.
   */
  @POST("/security/1.0/principals/{principal}/roles/{roleName}/resources")
  Call<List<ResourcePattern>> getRoleResourcesForPrincipal(@Path("principal") String principal,
      @Path("roleName") String roleName, @Body MdsScope scope);

  @POST("/security/1.0/principals/{principal}/roles/{roleName}/bindings")
  Call<Void> addRoleResourcesForPrincipal(@Path("principal") String principal,
      @Path("roleName") String roleName, @Body ResourcesRequest resourcesRequest);

  /**
   * The bindings path is called with POST, DELETE and PUT, and the HTTP method alone tells the
   * three operations apart.
   */
  @HTTP(method = "DELETE", path = "/security/1.0/principals/{principal}/roles/{roleName}/bindings", hasBody = true)
  Call<Void> removeRoleResourcesForPrinpipal(@Path("principal") String principal,
      @Path("roleName") String roleName, @Body ResourcesRequest resourcesRequest);

  @PUT("/security/1.0/principals/{principal}/roles/{roleName}/bindings")
  Call<Void> setRoleResourcesForPrincipal(@Path("principal") String principal,
      @Path("roleName") String roleName, @Body ResourcesRequest resourcesRequest);

  /**
   * Sends the scope in the body and the principal type as a query parameter in the same request.
   */
  @POST("/security/1.0/rbac/principals")
  Call<List<String>> getUserGroupList(@Body MdsScope scope, @Query("type") String type);

  @POST("/security/1.0/lookup/principals/{principal}/roleNames")
  Call<List<String>> getRoleNamesForPrincipal(@Path("principal") String principal,
      @Body MdsScope scope);

  @POST("/security/1.0/lookup/role/{roleName}")
  Call<List<String>> getPrincipalsWithRole(@Path("roleName") String roleName,
      @Body MdsScope scope);

  /**
   * Three values are put into path segments; because they are URL-encoded, a resource name
   * containing "/" is sent as "%2F" and does not split the path.
   */
  @POST("/security/1.0/lookup/role/{roleName}/resource/{resourceType}/name/{resourceName}")
  Call<List<String>> getPrincipalsWithRoleOnResource(@Path("roleName") String roleName,
      @Path("resourceType") String resourceType, @Path("resourceName") String resourceName,
      @Body MdsScope scope);

  @POST("/security/1.0/lookup/principal/{principal}/resources")
  Call<Map<String, Map<String, List<ResourcePattern>>>> getResourcesForPrincipal(
      @Path("principal") String principal,
      @Body MdsScope scope);

  /**
   * The parameters are bound by name, not by position, so their order differs from the URL;
   * callers must pass resourceType first and principal second.
   */
  @POST("/security/1.0/lookup/principal/{principal}/resource/{resourceType}/operation/{operation}")
  Call<RoleBindingProcessing.OperationGuidelines> getGuidelines(
      @Path("resourceType") String resourceType,
      @Path("principal") String principal,
      @Path("operation") String operation,
      @Body MdsScope scope);

  /**
   * The GET form filters by cluster type through a query, and the POST form below filters by an
   * explicit scope.
   */
  @GET("/security/1.0/lookup/rolebindings/principal/{principal}")
  Call<List<ScopeRoleBindingMapping>> rolebindingsForKnownClusters(
      @Path("principal") String principal, @Query("clusterType")
      ClusterType type);

  @POST("/security/1.0/lookup/rolebindings/principal/{principal}")
  Call<ScopeRoleBindingMapping> rolebindingsForPrincipalInScope(
      @Path("principal") String principal, @Body MdsScope scope);


  @POST("/security/1.0/lookup/principals/{principal}/visibility")
  Call<List<VisibilityResponse>> getVisibilityForPrincipal(@Path("principal") String principal,
      @Body List<VisibilityRequest> resources);

  /**
   * A KafkaPrincipal path value goes through Retrofit's string conversion, which by default uses
   * toString.
   */
  @GET("/security/1.0/lookup/managed/clusters/principal/{principal}")
  Call<List<MdsScope>> getManagedClustersForPrincipal(@Path("principal") KafkaPrincipal principal,
      @Query("clusterType") ClusterType type);

  @POST("/security/1.0/lookup/managed/clusters/principal/{principal}")
  Call<ClusterAccessInfo> getClustersAccessInfoForPrincipal(
      @Path("principal") KafkaPrincipal principal, @Body MdsScope scope);

  @POST("/security/1.0/lookup/managed/rolebindings/principal/{principal}")
  Call<ManagedRoleBindings> getManagedResourcesForPrincipal(
      @Path("principal") KafkaPrincipal principal, @Query("resourceType") String resourceType,
      @Body MdsScope scope);

  /**
   * The createAcls overloads differ in body type and path, and Java picks the overload from the
   * type of the argument.
   */
  @POST("/security/1.0/acls")
  Call<Void> createAcls(@Body CreateAclRequest aclRequest);

  @POST("/security/1.0/acls/create")
  Call<CreateAclsResult> createAcls(@Body CreateAclsRequest aclRequest);

  /**
   * Both deleteAcls overloads send a body and use the HTTP annotation; the second uses the
   * "/delete" path and returns a result object rather than a list of bindings.
   */
  @HTTP(method = "DELETE", path = "/security/1.0/acls", hasBody = true)
  Call<List<AclBinding>> deleteAcls(@Body AclFilter aclFilter);

  @HTTP(method = "DELETE", path = "/security/1.0/acls/delete", hasBody = true)
  Call<DeleteAclsResult> deleteAcls(@Body DeleteAclsRequest request);

  /**
   * The ":search" suffix is literal text in the path, and POST lets the filter travel as a body.
   */
  @POST("/security/1.0/acls:search")
  Call<List<AclBinding>> describeAcls(@Body AclFilter aclFilter);

  @GET("/security/1.0/audit/config")
  Call<AuditLogConfigSpec> getAuditLogConfigSpec();

  // OIDC Endpoints
  @GET("/security/1.0/oidc/authenticate")
  Call<String> getOidcIdpAuthUri(@Query("caller") String caller);

  /**
   * The cookie header is passed in as a raw string; the error parameters that come back as null
   * are left out of the query.
   */
  @GET("/security/1.0/oidc/authorization-code/callback")
  Call<String> handleCallback(@Header("Cookie") String cookieHeader,
                              @Query("state") String state, @Query("code") String code,
                              @Query("error") String error, @Query("error_description") String errorDescription);

  @GET("/security/1.0/oidc/check-session")
  Call<String> checkSessionAndRefreshToken(@Header("Cookie") String cookieHeader);

  @POST("/security/1.0/oidc/logout")
  Call<String> logout(@Header("Cookie") String cookieHeader);

  /**
   * Takes no body, so the request is sent empty and the server creates the device authorization.
   */
  @POST("/security/1.0/oidc/device/authenticate")
  Call<InitDeviceAuthResponse> createDeviceAuthInfo();

  @POST("/security/1.0/oidc/device/check-auth")
  Call<CheckDeviceAuthResponse> checkAuth(@Body CheckDeviceAuthRequest request);

  /**
   * Takes a RefreshTokenRequest, so extending device authentication needs a refresh token from an
   * earlier response.
   */
  @POST("/security/1.0/oidc/device/extend-auth")
  Call<ExtendAuthResponse> extendAuth(@Body RefreshTokenRequest request);
}
