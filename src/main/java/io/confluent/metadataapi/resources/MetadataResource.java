/*
 * Answers two GET routes under /v1/metadata from values fixed at construction: the cluster id
 * together with its Kafka cluster scope, and the schema registry URLs split from one
 * comma-separated string.
 */
package io.confluent.metadataapi.resources;

import io.confluent.metadataapi.entities.ClusterId;
import io.confluent.security.authorizer.Scope;

import java.util.Arrays;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * What a client needs to know of the metadata service's cluster: its id and the schema registry
 * URLs configured beside it.
 */
@Path("/v1/metadata")
@Produces(MediaType.APPLICATION_JSON)
public class MetadataResource {
  private final String clusterId;
  private final String schemaRegistryUrls;

  public MetadataResource(String clusterId, String schemaRegistryUrls) {
    this.clusterId = clusterId;
    this.schemaRegistryUrls = schemaRegistryUrls;
  }

  @GET
  @Path("/id")
  public Response id() {
    return Response.ok(new ClusterId(clusterId, Scope.kafkaClusterScope(clusterId))).build();
  }

  @GET
  @Path("/schemaRegistryUrls")
  public Response schemaRegistryUrls() {
    // No URLs configured, whether null or empty, answers 404 rather than an empty list.
    if (schemaRegistryUrls == null || schemaRegistryUrls.isEmpty()) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    // Splits on commas without trimming, so "a, b" answers ["a", " b"].
    return Response.ok(Arrays.asList(schemaRegistryUrls.split(","))).build();
  }
}
