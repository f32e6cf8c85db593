/*
 * Declares the Retrofit client for the v2alpha1 security REST endpoints: token issuance,
 * authorization checks, role catalogue reads, adding and removing role bindings, and lookups of
 * principals, roles and resources. Retrofit builds the implementation, and each method returns a
 * Call that sends its request only when executed or enqueued. Most scoped calls carry an MdsScope
 * in the JSON body, so lookups use POST or a bodied DELETE rather than GET.
 */
package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.rbac.Role;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/*
 * API level 2
 */
public interface V2RbacRestApi {

    /**
     * Takes no arguments, so the caller's identity must come from credentials set on the
     * underlying HTTP client.
     */
    @GET("/security/v2alpha1/authenticate")
    Call<AuthenticationResponse> issueToken();

    /**
     * Returns one AuthorizeResult per action in the request, in list form.
     */
    @PUT("/security/v2alpha1/authorize")
    Call<List<AuthorizeResult>> authorize(@Body AuthorizeRequest request);

    /**
     * The protocol segment is URL-encoded by Retrofit before substitution.
     */
    @GET("/security/v2alpha1/activenodes/{protocol}")
    Call<List<String>> activeNodes(@Path("protocol") String protocol);

    @GET("/security/v2alpha1/metadataClusterId")
    Call<String> getMetadataClusterId();

    @GET("/security/v2alpha1/roles")
    Call<List<Role>> getRoles();

    @GET("/security/v2alpha1/roles/{roleName}")
    Call<Role> getRole(@Path("roleName") String roleName);

    @GET("/security/v2alpha1/roleNames")
    Call<List<String>> getRoleNames();

    @POST("/security/v2alpha1/principals/{principal}/roles/{roleName}")
    Call<Void> addClusterRoleForPrincipal(@Path("principal") String principal,
        @Path("roleName") String roleName,
        @Body MdsScope scope);

    /**
     * Retrofit rejects a body on its plain DELETE annotation, so the generic HTTP annotation with
     * hasBody set is needed to send the scope.
     */
    @HTTP(method = "DELETE",
        path = "/security/v2alpha1/principals/{principal}/roles/{roleName}",
        hasBody = true)
    Call<Void> removeRoleForPrincipal(@Path("principal") String principal,
        @Path("roleName") String roleName,
        @Body MdsScope scope);

    /**
     * Uses POST only to carry the scope in the body; it reads bindings rather than changing them.
     */
    @POST("/security/v2alpha1/principals/{principal}/roles/{roleName}/resources")
    Call<List<ResourcePattern>> getRoleResourcesForPrincipal(@Path("principal") String principal,
        @Path("roleName") String roleName,
        @Body MdsScope scope);

    /**
     * Void means any response body is discarded; success is judged from the status code alone.
     */
    @POST("/security/v2alpha1/principals/{principal}/roles/{roleName}/bindings")
    public Call<Void> addRoleResourcesForPrincipal(@Path("principal") String principal,
        @Path("roleName") String roleName,
        @Body ResourcesRequest resourcesRequest);

    @POST("/security/v2alpha1/lookup/principals/{principal}/roleNames")
    public Call<List<String>> getRoleNamesForPrincipal(@Path("principal") String principal,
        @Body MdsScope scope);

    @POST("/security/v2alpha1/lookup/role/{roleName}")
    public Call<List<String>> getPrincipalsWithRole(@Path("roleName") String roleName,
        @Body MdsScope scope);

    @POST("/security/v2alpha1/lookup/role/{roleName}/resource/{resourceType}/name/{resourceName}")
    public Call<List<String>> getPrincipalsWithRoleOnResource(@Path("roleName") String roleName,
        @Path("resourceType") String resourceType,
        @Path("resourceName") String resourceName,
        @Body MdsScope scope);

    /**
     * The nested map groups resource patterns under two string keys returned by the server.
     */
    @POST("/security/v2alpha1/lookup/principal/{principal}/resources")
    public Call<Map<String, Map<String, List<ResourcePattern>>>> getResourcesForPrincipal(
        @Path("principal") String principal, @Body MdsScope scope);

    /**
     * A null clusterType omits the query parameter; otherwise the enum is sent in its string form.
     */
    @GET("/security/v2alpha1/lookup/rolebindings/principal/{principal}")
    Call<List<ScopeRoleBindingMapping>>
    rolebindingsForKnownClusters(@Path("principal") String principal,
        @Query("clusterType") ClusterType clusterType);

    /**
     * Returns a single mapping because the body names exactly one scope.
     */
    @POST("/security/v2alpha1/lookup/rolebindings/principal/{principal}")
    public Call<ScopeRoleBindingMapping> rolebindingsForFullyQualifiedCluster(
        @Path("principal") String principal, @Body MdsScope scope);

    /**
     * The KafkaPrincipal path value is turned into text by Retrofit's string converter, which
     * defaults to toString.
     */
    @POST("/security/v2alpha1/lookup/managed/rolebindings/principal/{principal}")
    Call<ManagedRoleBindings> getManagedResourcesForPrincipal(
        @Path("principal") KafkaPrincipal principal,
        @Query("resourceType") String resourceType, @Body MdsScope cluster);

}
