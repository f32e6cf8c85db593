package io.confluent.rbacapi.entities;

/**
 * How a registered cluster's hosts are reached.
 */
public enum Protocol {
  SASL_PLAINTEXT,
  SASL_SSL,
  HTTP,
  HTTPS
}
