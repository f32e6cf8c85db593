/*
 * Serves the cluster registry over HTTP. It reads through ClusterRegistryService, and it writes
 * through the service only on the node whose auth store reports that it is the master writer. On
 * any other node, the two write routes relay the request with forward. forward rebuilds the same
 * path and query against the master writer's URL, re-serializes the body with the shared
 * ObjectMapper and copies the Authorization header. It then turns the remote status, content type
 * and body into this node's response. The GET routes are answered locally on every node.
 */
package io.confluent.rbacapi.resources;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.auth.metadata.AuthStore;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

/**
 * The cluster registry: lists, reads, adds or updates and deletes registered clusters. A node
 * that is not the master writer sends the writes on to the master writer and answers what it
 * answered.
 */
@Path("/security/1.0/registry/clusters")
@Produces(MediaType.APPLICATION_JSON)
public class ClusterRegistryResource {
  /**
   * Shared mapper used to turn the parsed list of clusters back into JSON for the relayed request.
   */
  private static final ObjectMapper MAPPER = MdsObjectMapperProvider.getObjectMapper();

  private final ClusterRegistryService clusterRegistryService;
  private final AuthStore authStore;
  /**
   * One client per resource instance, fixed to HTTP/1.1 and reused by every relayed write.
   */
  private final HttpClient httpClient =
      HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  public ClusterRegistryResource(ClusterRegistryService clusterRegistryService,
                                 AuthStore authStore) {
    this.clusterRegistryService = clusterRegistryService;
    this.authStore = authStore;
  }

  @GET
  public List<ClusterInfo> clusters(@QueryParam("clusterType") ClusterType clusterType) {
    // With no clusterType query parameter, the service's unfiltered clusters() is used.
    return clusterType == null ? clusterRegistryService.clusters()
        : clusterRegistryService.clusters(clusterType);
  }

  @GET
  @Path("/{clusterName}")
  public ClusterInfo cluster(@PathParam("clusterName") String clusterName) {
    return clusterRegistryService.cluster(clusterName)
        .orElseThrow(() -> new NotFoundException("No cluster is registered with that name."));
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  public Response addOrUpdate(
      @NotNull(message = "ClusterInfo List should be included in the request body")
          List<ClusterInfo> clusters,
      @Context UriInfo uriInfo, @Context HttpHeaders headers)
      throws IOException, InterruptedException {
    if (!authStore.isMasterWriter()) {
      // The body is re-serialized from the parsed list rather than copied from the raw request, so
      // the relayed JSON is whatever MAPPER writes for it.
      return forward("POST", MAPPER.writeValueAsString(clusters), uriInfo, headers);
    }
    clusterRegistryService.addOrUpdate(clusters);
    // Answers 204 No Content after the service call; nothing from the service is returned.
    return Response.noContent().build();
  }

  @DELETE
  @Path("/{clusterName}")
  public Response remove(@PathParam("clusterName") String clusterName,
                         @Context UriInfo uriInfo, @Context HttpHeaders headers)
      throws IOException, InterruptedException {
    if (!authStore.isMasterWriter()) {
      return forward("DELETE", null, uriInfo, headers);
    }
    clusterRegistryService.remove(clusterName);
    return Response.noContent().build();
  }

  /**
   * Sends the request to the same path of the master writer, with the caller's credentials.
   */
  private Response forward(String method, String json, UriInfo uriInfo, HttpHeaders headers)
      throws IOException, InterruptedException {
    URI requestUri = uriInfo.getRequestUri();
    // The master writer's URL is looked up for the scheme this request arrived with.
    URI masterWriter = URI.create(authStore.masterWriterUrl(requestUri.getScheme()).toString());
    HttpRequest.Builder request = HttpRequest.newBuilder(masterWriter.resolve(
        requestUri.getRawPath() + (requestUri.getRawQuery() == null ? ""
            : "?" + requestUri.getRawQuery())));
    // DELETE is relayed with no body, while POST sends the JSON with a matching Content-Type.
    if (json == null) {
      request.method(method, HttpRequest.BodyPublishers.noBody());
    } else {
      request.method(method, HttpRequest.BodyPublishers.ofString(json))
          .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON);
    }
    // Only the Authorization header is carried over, so the master writer sees the original
    // caller's credentials; other request headers are not sent.
    String authorization = headers.getHeaderString(HttpHeaders.AUTHORIZATION);
    if (authorization != null) {
      request.header(HttpHeaders.AUTHORIZATION, authorization);
    }
    HttpResponse<byte[]> answer =
        httpClient.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    Response.ResponseBuilder response = Response.status(answer.statusCode());
    // Only the status, content type and body are copied back; other response headers are not.
    answer.headers().firstValue(HttpHeaders.CONTENT_TYPE).ifPresent(response::type);
    // An empty body leaves the response without an entity, as with a relayed 204.
    if (answer.body().length > 0) {
      response.entity(answer.body());
    }
    return response.build();
  }
}
