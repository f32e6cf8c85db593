package utils;

import com.bazaarvoice.jolt.JsonUtil;
import com.bazaarvoice.jolt.JsonUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * JSON helpers for tests. "Javason" is JSON written with single quotes so that it can sit in a
 * Java string; it is read after each single quote is turned into a double quote.
 */
public class MdsJsonUtil {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  public static final JsonUtil joltJsonUtil = JsonUtils.customJsonUtil(MAPPER);

  public static <T> T deserializeJson(String json, TypeReference<T> type) throws IOException {
    return MAPPER.readValue(json, type);
  }

  public static <T> T deserializeJavason(String javason, TypeReference<T> type) throws IOException {
    return deserializeJson(javason.replace("'", "\""), type);
  }

  public static String toJson(Object value) throws JsonProcessingException {
    return MAPPER.writeValueAsString(value);
  }

  public static String toPrettyJson(Object value) throws JsonProcessingException {
    return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
  }
}
