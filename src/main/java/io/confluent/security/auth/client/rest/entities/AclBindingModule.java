/*
 * Jackson (de)serializers for Kafka's AclBinding and AclBindingFilter, bundled in one module that
 * the constructor registers. Both serializers write the same nested pattern/entry JSON through the
 * shared write helper, so bindings and filters look alike on the wire. The deserializers read a
 * tree and rebuild the object field by field with text and value, which turn missing fields into
 * null or a per-type default.
 */
package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AccessControlEntryFilter;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourcePatternFilter;
import org.apache.kafka.common.resource.ResourceType;

/**
 * Jackson support for Kafka's AclBinding and AclBindingFilter, which have none of their own.
 * Client and server register this module on their ObjectMapper. Both types are written as
 * {"pattern":{"resourceType","name","patternType"},"entry":{"principal","host","operation",
 * "permissionType"}} with the Kafka enum names; in a filter a null name, principal or host means
 * any.
 */
public class AclBindingModule extends SimpleModule {

  public AclBindingModule() {
    super("AclBindingModule");
    // Each of the two Kafka types gets a matching serializer and deserializer, so it round-trips
    // on any mapper that has this module registered.
    addSerializer(AclBinding.class, new BindingSerializer());
    addDeserializer(AclBinding.class, new BindingDeserializer());
    addSerializer(AclBindingFilter.class, new FilterSerializer());
    addDeserializer(AclBindingFilter.class, new FilterDeserializer());
  }

  /**
   * Enums are written by name(), so each enum argument must be non-null. String fields that are
   * null are written as JSON null, and text reads them back as null.
   */
  private static void write(JsonGenerator gen, ResourceType resourceType, String name,
                            PatternType patternType, String principal, String host,
                            AclOperation operation, AclPermissionType permissionType)
      throws IOException {
    gen.writeStartObject();
    gen.writeObjectFieldStart("pattern");
    gen.writeStringField("resourceType", resourceType.name());
    gen.writeStringField("name", name);
    gen.writeStringField("patternType", patternType.name());
    gen.writeEndObject();
    gen.writeObjectFieldStart("entry");
    gen.writeStringField("principal", principal);
    gen.writeStringField("host", host);
    gen.writeStringField("operation", operation.name());
    gen.writeStringField("permissionType", permissionType.name());
    gen.writeEndObject();
    gen.writeEndObject();
  }

  /**
   * Returns null when the parent is absent, when the field is missing, or when the field is JSON
   * null. Any other node is read with asText, so the number 5 comes back as "5".
   */
  private static String text(JsonNode parent, String field) {
    JsonNode node = parent == null ? null : parent.get(field);
    return node == null || node.isNull() ? null : node.asText();
  }

  /**
   * The field must hold the exact constant name. Enum.valueOf throws IllegalArgumentException for
   * a value such as "topic", so deserialization fails instead of falling back to absent.
   */
  private static <E extends Enum<E>> E value(Class<E> type, JsonNode parent, String field,
                                             E absent) {
    String name = text(parent, field);
    return name == null ? absent : Enum.valueOf(type, name);
  }

  static class BindingSerializer extends JsonSerializer<AclBinding> {
    @Override
    public void serialize(AclBinding binding, JsonGenerator gen, SerializerProvider serializers)
        throws IOException {
      ResourcePattern pattern = binding.pattern();
      AccessControlEntry entry = binding.entry();
      write(gen, pattern.resourceType(), pattern.name(), pattern.patternType(),
          entry.principal(), entry.host(), entry.operation(), entry.permissionType());
    }
  }

  static class FilterSerializer extends JsonSerializer<AclBindingFilter> {
    @Override
    public void serialize(AclBindingFilter filter, JsonGenerator gen,
                          SerializerProvider serializers) throws IOException {
      ResourcePatternFilter pattern = filter.patternFilter();
      AccessControlEntryFilter entry = filter.entryFilter();
      // A filter's pattern and entry filters carry the same fields as a binding, so one writer
      // serves both types.
      write(gen, pattern.resourceType(), pattern.name(), pattern.patternType(),
          entry.principal(), entry.host(), entry.operation(), entry.permissionType());
    }
  }

  static class BindingDeserializer extends JsonDeserializer<AclBinding> {
    @Override
    public AclBinding deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
      // Reading a tree lets fields arrive in any order. A missing pattern or entry object comes
      // back as null, and text and value treat that as absent.
      JsonNode node = p.getCodec().readTree(p);
      JsonNode pattern = node.get("pattern");
      JsonNode entry = node.get("entry");
      // Missing enums default to concrete values. For example,
      // {"pattern":{"resourceType":"TOPIC","name":"t"}} with no entry gives TOPIC/t/LITERAL, a
      // null principal and host, and UNKNOWN operation and permission.
      return new AclBinding(
          new ResourcePattern(
              value(ResourceType.class, pattern, "resourceType", ResourceType.UNKNOWN),
              text(pattern, "name"),
              value(PatternType.class, pattern, "patternType", PatternType.LITERAL)),
          new AccessControlEntry(
              text(entry, "principal"),
              text(entry, "host"),
              value(AclOperation.class, entry, "operation", AclOperation.UNKNOWN),
              value(AclPermissionType.class, entry, "permissionType",
                  AclPermissionType.UNKNOWN)));
    }
  }

  static class FilterDeserializer extends JsonDeserializer<AclBindingFilter> {
    @Override
    public AclBindingFilter deserialize(JsonParser p, DeserializationContext ctxt)
        throws IOException {
      JsonNode node = p.getCodec().readTree(p);
      JsonNode pattern = node.get("pattern");
      JsonNode entry = node.get("entry");
      // Here every missing enum becomes ANY and every missing string stays null, so {} yields a
      // filter with no constraints.
      return new AclBindingFilter(
          new ResourcePatternFilter(
              value(ResourceType.class, pattern, "resourceType", ResourceType.ANY),
              text(pattern, "name"),
              value(PatternType.class, pattern, "patternType", PatternType.ANY)),
          new AccessControlEntryFilter(
              text(entry, "principal"),
              text(entry, "host"),
              value(AclOperation.class, entry, "operation", AclOperation.ANY),
              value(AclPermissionType.class, entry, "permissionType", AclPermissionType.ANY)));
    }
  }
}
