package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.acl.AclBinding;

/**
 * The reply to a CreateAclsRequest: for each ACL binding sent, whether it was created. In JSON
 * this is {"results":[{"aclBinding":...,"error":...}]}, since a binding cannot be a JSON key;
 * bindings need AclBindingModule registered on the ObjectMapper.
 */
public class CreateAclsResult {
  @JsonIgnore
  public final Map<AclBinding, BindingResult> resultMap;

  public CreateAclsResult(Map<AclBinding, BindingResult> resultMap) {
    this.resultMap = resultMap == null ? Collections.emptyMap() : resultMap;
  }

  @JsonCreator
  public CreateAclsResult(@JsonProperty("results") List<BindingResult> results) {
    this(toMap(results));
  }

  private static Map<AclBinding, BindingResult> toMap(List<BindingResult> results) {
    Map<AclBinding, BindingResult> map = new LinkedHashMap<>();
    if (results != null) {
      results.forEach(result -> map.put(result.aclBinding, result));
    }
    return map;
  }

  @JsonProperty("results")
  public List<BindingResult> results() {
    return new ArrayList<>(resultMap.values());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof CreateAclsResult)) {
      return false;
    }
    return resultMap.equals(((CreateAclsResult) o).resultMap);
  }

  @Override
  public int hashCode() {
    return resultMap.hashCode();
  }

  @Override
  public String toString() {
    return "CreateAclsResult(" + resultMap + ")";
  }

  /**
   * One ACL binding and the message of the failure that kept it from being created, or null when
   * it was created.
   */
  public static class BindingResult {
    @JsonProperty
    public final AclBinding aclBinding;
    @JsonProperty
    public final String error;

    @JsonCreator
    public BindingResult(@JsonProperty("aclBinding") AclBinding aclBinding,
                         @JsonProperty("error") String error) {
      this.aclBinding = aclBinding;
      this.error = error;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof BindingResult)) {
        return false;
      }
      BindingResult that = (BindingResult) o;
      return Objects.equals(aclBinding, that.aclBinding) && Objects.equals(error, that.error);
    }

    @Override
    public int hashCode() {
      return Objects.hash(aclBinding, error);
    }

    @Override
    public String toString() {
      return "BindingResult(" + aclBinding + ", " + error + ")";
    }
  }
}
