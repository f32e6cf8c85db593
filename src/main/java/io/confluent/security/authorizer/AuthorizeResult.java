package io.confluent.security.authorizer;

public enum AuthorizeResult {
  ALLOWED,
  DENIED
}
