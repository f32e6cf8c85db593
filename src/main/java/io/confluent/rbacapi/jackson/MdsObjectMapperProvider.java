package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.security.auth.client.rest.entities.AclBindingModule;

import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

/**
 * The ObjectMapper with which the API reads and writes JSON, ACL bindings included. An empty
 * string where an object, a list or an enum value belongs is read as null.
 */
@Provider
public class MdsObjectMapperProvider implements ContextResolver<ObjectMapper> {
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .registerModule(new AclBindingModule())
      .enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);

  public static ObjectMapper getObjectMapper() {
    return MAPPER;
  }

  @Override
  public ObjectMapper getContext(Class<?> type) {
    return MAPPER;
  }
}
