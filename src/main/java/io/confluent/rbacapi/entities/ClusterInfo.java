/*
 * Holds one registered cluster for Jackson to read and write. Equality and hashing use all four
 * fields, so two clusters match only when name, scope, hosts and protocol all match.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Objects;

/**
 * A cluster in the cluster registry: its name, its scope, its hosts and their protocol. A cluster
 * without a list of hosts cannot be built.
 */
public class ClusterInfo {
  private final String clusterName;
  private final Scope scope;
  private final List<HostInfo> hosts;
  private final Protocol protocol;

  @JsonCreator
  public ClusterInfo(@JsonProperty("clusterName") String clusterName,
                     @JsonProperty("scope") Scope scope,
                     @JsonProperty("hosts") List<HostInfo> hosts,
                     @JsonProperty("protocol") Protocol protocol) {
    // Only hosts is checked: an empty list passes, and name, scope and protocol may be null.
    if (hosts == null) {
      throw new IllegalArgumentException("The hosts of a cluster must be a list.");
    }
    this.clusterName = clusterName;
    this.scope = scope;
    // The list is stored as given, not copied.
    this.hosts = hosts;
    this.protocol = protocol;
  }

  @JsonProperty
  public String getClusterName() {
    return clusterName;
  }

  @JsonProperty
  public Scope getScope() {
    return scope;
  }

  @JsonProperty
  public List<HostInfo> getHosts() {
    return hosts;
  }

  @JsonProperty
  public Protocol getProtocol() {
    return protocol;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ClusterInfo)) {
      return false;
    }
    ClusterInfo that = (ClusterInfo) o;
    // Host lists compare in order, so the same hosts listed in another order make two clusters
    // unequal. The protocol is compared with ==.
    return Objects.equals(clusterName, that.clusterName) && Objects.equals(scope, that.scope)
        && Objects.equals(hosts, that.hosts) && protocol == that.protocol;
  }

  @Override
  public int hashCode() {
    return Objects.hash(clusterName, scope, hosts, protocol);
  }

  @Override
  public String toString() {
    return "ClusterInfo(" + clusterName + ", " + scope + ", " + hosts + ", " + protocol + ")";
  }
}
