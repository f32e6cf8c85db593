/*
 * Delete-ACLs reply, kept in memory as a map from each filter to its FilterResult and exchanged in
 * JSON as a list, because a filter cannot be a JSON key. The JSON constructor folds the list into
 * an insertion-ordered map, and results() unfolds it again, so a round trip keeps the order.
 */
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
import org.apache.kafka.common.acl.AclBindingFilter;

/**
 * The reply to a DeleteAclsRequest: for each filter sent, the ACL bindings it deleted. In JSON
 * this is {"results":[{"filter":...,"aclBindings":[...]}]}, since a filter cannot be a JSON key;
 * filters and bindings need AclBindingModule registered on the ObjectMapper.
 */
public class DeleteAclsResult {
  @JsonIgnore
  public final Map<AclBindingFilter, FilterResult> resultMap;

  public DeleteAclsResult(Map<AclBindingFilter, FilterResult> resultMap) {
    // Null becomes an empty map, so results, equals and hashCode never need a null check.
    this.resultMap = resultMap == null ? Collections.emptyMap() : resultMap;
  }

  @JsonCreator
  public DeleteAclsResult(@JsonProperty("results") List<FilterResult> results) {
    this(toMap(results));
  }

  /**
   * Each key is the result's own filter. When two results share a filter, the later one replaces
   * the earlier value but keeps the first one's position, so [A1, B, A2] becomes {A: A2, B}.
   */
  private static Map<AclBindingFilter, FilterResult> toMap(List<FilterResult> results) {
    Map<AclBindingFilter, FilterResult> map = new LinkedHashMap<>();
    if (results != null) {
      results.forEach(result -> map.put(result.filter, result));
    }
    return map;
  }

  @JsonProperty("results")
  public List<FilterResult> results() {
    // Each call returns a new list in the map's iteration order.
    return new ArrayList<>(resultMap.values());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DeleteAclsResult)) {
      return false;
    }
    // Map equality ignores order, so two results holding the same filters in a different order are
    // equal even though their JSON lists differ.
    return resultMap.equals(((DeleteAclsResult) o).resultMap);
  }

  @Override
  public int hashCode() {
    return resultMap.hashCode();
  }

  @Override
  public String toString() {
    return "DeleteAclsResult(" + resultMap + ")";
  }

  /**
   * One filter and the ACL bindings it deleted.
   */
  public static class FilterResult {
    @JsonProperty
    public final AclBindingFilter filter;
    @JsonProperty
    public final List<AclBinding> aclBindings;

    @JsonCreator
    public FilterResult(@JsonProperty("filter") AclBindingFilter filter,
                        @JsonProperty("aclBindings") List<AclBinding> aclBindings) {
      this.filter = filter;
      // Null becomes an empty list, which lets equals call aclBindings.equals directly.
      this.aclBindings = aclBindings == null ? Collections.emptyList() : aclBindings;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof FilterResult)) {
        return false;
      }
      FilterResult that = (FilterResult) o;
      return Objects.equals(filter, that.filter) && aclBindings.equals(that.aclBindings);
    }

    @Override
    public int hashCode() {
      return Objects.hash(filter, aclBindings);
    }

    @Override
    public String toString() {
      return "FilterResult(" + filter + ", " + aclBindings + ")";
    }
  }
}
