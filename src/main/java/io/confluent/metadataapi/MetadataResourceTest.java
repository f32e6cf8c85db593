/*
 * Unit tests that build a MetadataResource straight from a cluster id and a schema registry URL
 * string, then call its endpoint methods without a server and check the returned Response status
 * and entity. Each test makes its own resource, so they share no state.
 */
package io.confluent.metadataapi;

import static org.junit.Assert.assertEquals;

import io.confluent.metadataapi.entities.ClusterId;
import io.confluent.metadataapi.resources.MetadataResource;
import io.confluent.security.authorizer.Scope;

import java.util.Arrays;

import jakarta.ws.rs.core.Response;

import org.junit.Test;

public class MetadataResourceTest {

  @Test
  public void idTest() {
    String id = "cluster-id";
    MetadataResource resource = new MetadataResource(id, null);

    Response response = resource.id();

    assertEquals(200, response.getStatus());
    ClusterId clusterId = (ClusterId) response.getEntity();
    assertEquals(id, clusterId.id());
    // The expected scope is derived from the same id, so the entity's scope must follow the id
    // passed in.
    assertEquals(Scope.kafkaClusterScope(id), clusterId.scope());
  }

  @Test
  public void schemaRegistryUrlsTest() {
    String id = "cluster-id";
    MetadataResource resource = new MetadataResource(id, "http://localhost:9088,https://localhost:9089");

    Response response = resource.schemaRegistryUrls();

    assertEquals(200, response.getStatus());
    // A two-URL comma-separated string must come back as a list of both URLs in their given order.
    assertEquals(
        Arrays.asList("http://localhost:9088", "https://localhost:9089"), response.getEntity());
  }

  @Test
  public void schemaRegistryUrlsNotConfiguredTest() {
    MetadataResource resource = new MetadataResource("cluster-id", null);

    Response response = resource.schemaRegistryUrls();

    assertEquals(404, response.getStatus());
  }

  @Test
  public void schemaRegistryUrlsEmptyTest() {
    MetadataResource resource = new MetadataResource("cluster-id", "");

    Response response = resource.schemaRegistryUrls();

    // Both an empty string and null give 404, so an empty setting counts as not configured.
    assertEquals(404, response.getStatus());
  }
}
