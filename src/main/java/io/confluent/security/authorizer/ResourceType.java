package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * The type of a resource, such as "Topic" or "Cluster", by name.
 */
public class ResourceType {
  public static final ResourceType ALL = new ResourceType("All");

  private final String name;

  @JsonCreator
  public ResourceType(String name) {
    this.name = name;
  }

  @JsonValue
  public String name() {
    return name;
  }

  /**
   * The name of a Kafka resource type in this model: TRANSACTIONAL_ID becomes TransactionalId.
   */
  public static ResourceType of(org.apache.kafka.common.resource.ResourceType kafkaType) {
    return new ResourceType(Operation.camelCase(kafkaType.name()));
  }

  public org.apache.kafka.common.resource.ResourceType toKafka() {
    return org.apache.kafka.common.resource.ResourceType.fromString(Operation.snakeCase(name));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ResourceType && Objects.equals(name, ((ResourceType) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
