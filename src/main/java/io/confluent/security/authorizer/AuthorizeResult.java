package io.confluent.security.authorizer;

/**
 * What an Authorizer decides for one action.
 */
public enum AuthorizeResult {
  ALLOWED,
  DENIED
}
