package io.confluent.rbacapi.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.entities.ClusterInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.admin.ConfluentAdmin;

/**
 * The cluster registry: the clusters named in cluster.registry.clusters, replaced whenever the
 * application is reconfigured with a new value of that setting.
 */
public class ClusterRegistryService {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final ConfluentAdmin confluentAdmin;
  private volatile List<ClusterInfo> clusters;
  private volatile long dynamicConfigUpdateTimeoutMs = 30000L;

  public ClusterRegistryService(RbacApiAppConfig config, ConfluentAdmin confluentAdmin) {
    this.confluentAdmin = confluentAdmin;
    this.clusters = parse(config.getString(RbacApiAppConfig.CLUSTER_REGISTRY_CLUSTERS_CONFIG));
  }

  private static List<ClusterInfo> parse(String json) {
    try {
      return MAPPER.readValue(json, new TypeReference<List<ClusterInfo>>() {});
    } catch (IOException e) {
      throw new UncheckedIOException("Invalid " + RbacApiAppConfig.CLUSTER_REGISTRY_CLUSTERS_CONFIG, e);
    }
  }

  public List<ClusterInfo> clusters() {
    return new ArrayList<>(clusters);
  }

  public void setDynamicConfigUpdateTimeoutMs(long dynamicConfigUpdateTimeoutMs) {
    this.dynamicConfigUpdateTimeoutMs = dynamicConfigUpdateTimeoutMs;
  }

  public void reconfigure(Map<String, ?> configs) {
    Object json = configs.get(RbacApiAppConfig.CLUSTER_REGISTRY_CLUSTERS_CONFIG);
    if (json != null) {
      clusters = parse(json.toString());
    }
  }
}
