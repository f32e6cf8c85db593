package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A scope as the REST API receives it: either a registered cluster name or an explicit path and
 * clusters map. Both forms deserialize; whether exactly one of them is given is left to
 * validation. The path and clusters are never null, and an empty clusters map means none given;
 * an empty path is left out of the JSON.
 */
public class MdsScope {
  private final String clusterName;
  private final List<String> path;
  private final Map<String, String> clusters;

  @JsonCreator
  public MdsScope(@JsonProperty("clusterName") String clusterName,
                  @JsonProperty("path") List<String> path,
                  @JsonProperty("clusters") Map<String, String> clusters) {
    this.clusterName = clusterName;
    this.path = path == null ? Collections.emptyList() : new ArrayList<>(path);
    this.clusters = clusters == null ? Collections.emptyMap() : new TreeMap<>(clusters);
  }

  public MdsScope(String clusterName, Scope scope) {
    this(clusterName, scope == null ? null : scope.path(), scope == null ? null : scope.clusters());
  }

  public MdsScope(Scope scope) {
    this(null, scope);
  }

  public MdsScope(String clusterName) {
    this(clusterName, null, null);
  }

  @JsonProperty
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String clusterName() {
    return clusterName;
  }

  @JsonProperty
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public List<String> path() {
    return Collections.unmodifiableList(path);
  }

  @JsonProperty
  public Map<String, String> clusters() {
    return Collections.unmodifiableMap(clusters);
  }

  /**
   * The path and clusters of this scope as a Scope; the cluster name is not resolved here.
   */
  public Scope scope() {
    return new Scope(path, clusters);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MdsScope)) {
      return false;
    }
    MdsScope that = (MdsScope) o;
    return Objects.equals(clusterName, that.clusterName) && path.equals(that.path)
        && clusters.equals(that.clusters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(clusterName, path, clusters);
  }

  @Override
  public String toString() {
    return "MdsScope(clusterName=" + clusterName + ", path=" + path + ", clusters=" + clusters
        + ")";
  }
}
