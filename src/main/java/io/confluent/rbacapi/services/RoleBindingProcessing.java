package io.confluent.rbacapi.services;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.Collections;
import java.util.Set;

/**
 * Holder for the role-binding lookup results; the processing itself is not written yet.
 */
public class RoleBindingProcessing {

  /**
   * Whether a principal may do an operation on a resource type in a scope: on every resource
   * (ANY), on none (NONE), or on SOME, in which case the allowing resource patterns are listed.
   */
  public enum OperationsResult {
    ANY, NONE, SOME
  }

  /**
   * The answer to an operation lookup: the overall result and the resource patterns that allow
   * the operation (empty unless the result is SOME).
   */
  public static class OperationGuidelines {
    @JsonProperty
    public final OperationsResult operationsResult;
    @JsonProperty
    public final Set<ResourcePattern> resourcePatterns;

    @JsonCreator
    public OperationGuidelines(
        @JsonProperty("operationsResult") OperationsResult operationsResult,
        @JsonProperty("resourcePatterns") Set<ResourcePattern> resourcePatterns) {
      this.operationsResult = operationsResult;
      this.resourcePatterns = resourcePatterns == null ? Collections.emptySet() : resourcePatterns;
    }

    @Override
    public String toString() {
      return "OperationGuidelines(" + operationsResult + ", " + resourcePatterns + ")";
    }
  }
}
