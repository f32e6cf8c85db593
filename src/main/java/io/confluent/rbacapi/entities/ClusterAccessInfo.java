package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * What a principal may do about access in one cluster: the access kinds it has at cluster level
 * (for example "DescribeAccess") and, per resource type name, the access kinds on that type.
 */
public class ClusterAccessInfo {
  private final List<String> clusterAccess;
  private final Map<String, List<String>> resourcesAccess;

  @JsonCreator
  public ClusterAccessInfo(@JsonProperty("clusterAccess") List<String> clusterAccess,
                           @JsonProperty("resourcesAccess")
                               Map<String, List<String>> resourcesAccess) {
    this.clusterAccess = clusterAccess == null ? Collections.emptyList() : clusterAccess;
    this.resourcesAccess = resourcesAccess == null ? Collections.emptyMap() : resourcesAccess;
  }

  @JsonProperty
  public List<String> getClusterAccess() {
    return clusterAccess;
  }

  @JsonProperty
  public Map<String, List<String>> getResourcesAccess() {
    return resourcesAccess;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ClusterAccessInfo)) {
      return false;
    }
    ClusterAccessInfo that = (ClusterAccessInfo) o;
    return clusterAccess.equals(that.clusterAccess)
        && resourcesAccess.equals(that.resourcesAccess);
  }

  @Override
  public int hashCode() {
    return Objects.hash(clusterAccess, resourcesAccess);
  }

  @Override
  public String toString() {
    return "ClusterAccessInfo(" + clusterAccess + ", " + resourcesAccess + ")";
  }
}
