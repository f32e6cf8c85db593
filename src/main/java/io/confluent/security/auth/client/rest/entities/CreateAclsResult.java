package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The reply to a CreateAclsRequest. No caller reads anything from it yet, so it carries no
 * fields; it is written as {} and unknown fields are ignored when read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateAclsResult {
  @Override
  public String toString() {
    return "CreateAclsResult()";
  }
}
