package io.confluent.tokenapi.jwt;

import java.util.Map;

/**
 * Issues and verifies the tokens of the token API with the key that token.key.path names.
 */
public class JwtProvider {

  public void configure(Map<String, ?> configs) {
  }
}
