package io.confluent.metadataapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

/**
 * The id of the metadata service's Kafka cluster and the scope it names.
 */
public class ClusterId {
  private final String id;
  private final Scope scope;

  @JsonCreator
  public ClusterId(@JsonProperty("id") String id, @JsonProperty("scope") Scope scope) {
    this.id = id;
    this.scope = scope;
  }

  @JsonProperty
  public String id() {
    return id;
  }

  @JsonProperty
  public Scope scope() {
    return scope;
  }
}
