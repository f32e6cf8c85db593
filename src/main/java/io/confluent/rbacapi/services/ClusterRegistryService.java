/*
 * Keeps the registered clusters as a list parsed and validated from JSON, held in a volatile field
 * that readers use directly. addOrUpdate and remove build a new list, send it as a broker config
 * through write(), and then poll until reconfigure() has stored an equal list. The shown code
 * replaces the list rather than changing it in place, so each read sees one whole list. Writers
 * are synchronized against each other but not against reconfigure(), which may replace the list at
 * any time.
 */
package io.confluent.rbacapi.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.entities.Protocol;
import io.confluent.rbacapi.errormappers.ConstraintViolationExceptionMapper;
import io.confluent.rbacapi.errors.ClusterRegistryException;
import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Scope;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.ConfigResource;

/**
 * The cluster registry: the clusters named in cluster.registry.clusters, replaced whenever the
 * application is reconfigured with a new value of that setting. Changes are written as the
 * cluster-wide dynamic broker config of that setting through the admin client, and a change is
 * done once the application has been reconfigured with it.
 */
public class ClusterRegistryService {
  /**
   * The prefix of the metadata service's settings among the broker's configs.
   */
  public static final String BROKER_CONFIG_PREFIX = "confluent.metadata.server.";
  /**
   * write() sets this prefixed name, while reconfigure() reads the unprefixed application setting;
   * the wait in write() ends only once the change comes back under that name.
   */
  public static final String BROKER_CLUSTER_REGISTRY_CONFIG =
      BROKER_CONFIG_PREFIX + RbacApiAppConfig.CLUSTER_REGISTRY_CLUSTERS_CONFIG;

  /**
   * The same mapper parses and writes, so the JSON that write() sends is in the form parse()
   * reads.
   */
  private static final ObjectMapper MAPPER = MdsObjectMapperProvider.getObjectMapper();
  /**
   * The default config of every broker of the cluster.
   */
  private static final ConfigResource BROKER_DEFAULT =
      new ConfigResource(ConfigResource.Type.BROKER, "");
  /**
   * The limit counts UTF-8 bytes, not characters: 27 three-byte letters make 81 bytes and fail,
   * though the name is 27 characters long.
   */
  private static final int MAX_CLUSTER_NAME_BYTES = 80;
  /**
   * Letters, digits and combining marks of any script, plus the listed punctuation; spaces fail,
   * and matches() requires the whole name to fit.
   */
  private static final Pattern CLUSTER_NAME =
      Pattern.compile("[\\p{L}\\p{N}\\p{M}.,&_+|\\[\\]/-]+");
  /**
   * Sleep between checks in write() for the new list to appear.
   */
  private static final long VERIFY_POLL_MS = 5L;

  private final ConfluentAdmin confluentAdmin;
  /**
   * volatile lets a waiting write() see the list that reconfigure() stores from another thread.
   */
  private volatile List<ClusterInfo> clusters;
  /**
   * Bounds each of the two waits in write(), the admin call and the wait for the change to appear.
   */
  private volatile long dynamicConfigUpdateTimeoutMs = 30000L;

  public ClusterRegistryService(RbacApiAppConfig config, ConfluentAdmin confluentAdmin) {
    this.confluentAdmin = confluentAdmin;
    // Invalid JSON or any broken rule makes construction throw ConfigException.
    this.clusters = parse(config.getString(RbacApiAppConfig.CLUSTER_REGISTRY_CLUSTERS_CONFIG));
  }

  /**
   * Throws ConfigException with the setting name and the raw value; "[]" gives an empty list,
   * which passes validation.
   */
  private static List<ClusterInfo> parse(String json) {
    List<ClusterInfo> clusters;
    try {
      // The TypeReference keeps the element type, so Jackson builds ClusterInfo objects rather
      // than maps.
      clusters = MAPPER.readValue(json, new TypeReference<List<ClusterInfo>>() {});
    } catch (JsonProcessingException e) {
      throw new ConfigException(RbacApiAppConfig.CLUSTER_REGISTRY_CLUSTERS_CONFIG, json,
          e.getOriginalMessage());
    }
    Optional<String> invalid = validate(clusters);
    if (invalid.isPresent()) {
      throw new ConfigException(RbacApiAppConfig.CLUSTER_REGISTRY_CLUSTERS_CONFIG, json,
          invalid.get());
    }
    return clusters;
  }

  /**
   * The registered clusters, by name.
   */
  public List<ClusterInfo> clusters() {
    // Sorts a copy, so the shared list is never reordered and the caller may change the result.
    List<ClusterInfo> sorted = new ArrayList<>(clusters);
    sorted.sort(Comparator.comparing(ClusterInfo::getClusterName));
    return sorted;
  }

  public List<ClusterInfo> clusters(ClusterType clusterType) {
    return clusters().stream()
        .filter(cluster -> ClusterType.of(cluster.getScope()) == clusterType)
        .collect(Collectors.toList());
  }

  /**
   * Searches the unsorted current list; validation rejects repeated names, so at most one cluster
   * matches.
   */
  public Optional<ClusterInfo> cluster(String clusterName) {
    return clusters.stream()
        .filter(cluster -> cluster.getClusterName().equals(clusterName))
        .findFirst();
  }

  /**
   * Takes effect on the next write(); a write in progress keeps the value it read.
   */
  public void setDynamicConfigUpdateTimeoutMs(long dynamicConfigUpdateTimeoutMs) {
    this.dynamicConfigUpdateTimeoutMs = dynamicConfigUpdateTimeoutMs;
  }

  /**
   * Configs without the setting leave the registry as it is.
   */
  public void reconfigure(Map<String, ?> configs) {
    Object json = configs.get(RbacApiAppConfig.CLUSTER_REGISTRY_CLUSTERS_CONFIG);
    if (json != null) {
      // On an invalid value parse() throws before this assignment, so the old list stays; a valid
      // one ends any wait in write().
      clusters = parse(json.toString());
    }
  }

  /**
   * Adds the given clusters, or replaces the registered ones of the same name and scope. A name
   * registered with another scope, or a scope registered under another name, is a conflict.
   */
  public synchronized void addOrUpdate(List<ClusterInfo> updates) {
    // The updates are checked on their own first, so bad entries, or names or scopes repeated
    // within them, give 400 before any comparison with the registry.
    Optional<String> invalid = validate(updates);
    if (invalid.isPresent()) {
      throw new ClusterRegistryException(400,
          ConstraintViolationExceptionMapper.INVALID_REQUEST_DATA, invalid.get());
    }
    // One read of the volatile field, so the conflict checks and the new list use the same list
    // even if reconfigure() replaces it meanwhile.
    List<ClusterInfo> current = clusters;
    for (ClusterInfo update : updates) {
      for (ClusterInfo registered : current) {
        // Registered "a" with scope S1 and an update "a" with S2 gives 409; the same name with the
        // same scope passes and is replaced.
        if (registered.getClusterName().equals(update.getClusterName())
            && !registered.getScope().equals(update.getScope())) {
          throw new ClusterRegistryException(409, ClusterRegistryException.CONFLICT,
              "Cluster with name " + update.getClusterName() + " already exists with a different"
                  + " scope. Please register with a different name OR unregister the other"
                  + " cluster.");
        }
        // An update "b" with scope S1 while "a" holds S1 also gives 409, so each scope keeps one
        // name.
        if (registered.getScope().equals(update.getScope())
            && !registered.getClusterName().equals(update.getClusterName())) {
          throw new ClusterRegistryException(409, ClusterRegistryException.CONFLICT,
              "Scope " + update.getScope() + " is already registered with name "
                  + registered.getClusterName() + ". Please unregister cluster name "
                  + registered.getClusterName() + " and try again.");
        }
      }
    }
    Set<String> updatedNames =
        updates.stream().map(ClusterInfo::getClusterName).collect(Collectors.toSet());
    // Keeps registered clusters not replaced by name, in their order, then appends the updates:
    // registry [a, b] with updates [b', c] becomes [a, b', c].
    List<ClusterInfo> newClusters = current.stream()
        .filter(cluster -> !updatedNames.contains(cluster.getClusterName()))
        .collect(Collectors.toList());
    newClusters.addAll(updates);
    // Returns only once the application shows the new list; otherwise write() throws.
    write(newClusters);
  }

  /**
   * Removes the cluster of the given name, if one is registered.
   */
  public synchronized void remove(String clusterName) {
    // Uses one read of the list, as addOrUpdate does.
    List<ClusterInfo> current = clusters;
    List<ClusterInfo> newClusters = current.stream()
        .filter(cluster -> !cluster.getClusterName().equals(clusterName))
        .collect(Collectors.toList());
    // An unknown name changes nothing and writes nothing, so removing twice is not an error.
    if (newClusters.size() != current.size()) {
      write(newClusters);
    }
  }

  /**
   * Writes the registry as a dynamic broker config and waits, each step for at most the dynamic
   * config update timeout, until the write is done and the application shows it.
   */
  private void write(List<ClusterInfo> newClusters) {
    String json;
    try {
      json = MAPPER.writeValueAsString(newClusters);
    } catch (JsonProcessingException e) {
      // A serialization failure is thrown unchecked, before anything is sent.
      throw new UncheckedIOException(e);
    }
    Collection<AlterConfigOp> ops = Collections.singletonList(new AlterConfigOp(
        new ConfigEntry(BROKER_CLUSTER_REGISTRY_CONFIG, json), AlterConfigOp.OpType.SET));
    // Both waits use this one value, one after the other, so a call can take about twice the
    // timeout.
    long timeoutMs = dynamicConfigUpdateTimeoutMs;
    try {
      // SET on the default broker resource applies the value to every broker; failure or timeout
      // gives 500, and write() itself never assigns the list.
      confluentAdmin.incrementalAlterConfigs(Collections.singletonMap(BROKER_DEFAULT, ops))
          .all().get(timeoutMs, TimeUnit.MILLISECONDS);
    } catch (ExecutionException | TimeoutException e) {
      throw new ClusterRegistryException(500, ClusterRegistryException.UPDATE,
          "Error updating the cluster registry.", e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before throwing, so callers can still see the interruption.
      Thread.currentThread().interrupt();
      throw new ClusterRegistryException(500, ClusterRegistryException.UPDATE,
          "Error updating the cluster registry.", e);
    }
    // The deadline starts after the admin call returns, not when write() began.
    long deadline = System.currentTimeMillis() + timeoutMs;
    // Whole lists are compared, order included; if another change stores a different list first,
    // the loop runs until the deadline and throws.
    while (!clusters.equals(newClusters)) {
      if (System.currentTimeMillis() > deadline) {
        throw new ClusterRegistryException(500, ClusterRegistryException.UPDATE,
            "Error verifying the cluster registry update: it did not show within " + timeoutMs
                + " ms.");
      }
      try {
        // With the 30000 ms default and 5 ms sleeps, this allows about 6000 checks.
        Thread.sleep(VERIFY_POLL_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new ClusterRegistryException(500, ClusterRegistryException.UPDATE,
            "Error verifying the cluster registry update.", e);
      }
    }
  }

  /**
   * The first fault of the given clusters, if any: of one cluster, or a name or scope given
   * twice.
   */
  private static Optional<String> validate(List<ClusterInfo> clusters) {
    // Rules for single clusters run before the duplicate checks, so a list with both kinds of
    // fault reports the single-cluster one.
    for (ClusterInfo cluster : clusters) {
      Optional<String> invalid = validate(cluster);
      if (invalid.isPresent()) {
        return Optional.of("Invalid ClusterInfo List => " + invalid.get());
      }
    }
    Set<String> names = new HashSet<>();
    Map<Scope, String> scopes = new HashMap<>();
    for (ClusterInfo cluster : clusters) {
      if (!names.add(cluster.getClusterName())) {
        return Optional.of("Invalid ClusterInfo List: Duplicate cluster name "
            + cluster.getClusterName());
      }
      // put returns the name already stored for an equal scope, so non-null means the scope
      // repeats: [a:S1, b:S1] fails at b.
      if (scopes.put(cluster.getScope(), cluster.getClusterName()) != null) {
        return Optional.of("Invalid ClusterInfo List: Duplicate cluster scope "
            + cluster.getScope());
      }
    }
    return Optional.empty();
  }

  private static Optional<String> validate(ClusterInfo cluster) {
    String name = cluster.getClusterName();
    // The rules run in order and stop at the first fault.
    if (name == null || name.isEmpty()) {
      return Optional.of("Invalid ClusterInfo: Cluster name should not be empty.");
    }
    if (name.getBytes(StandardCharsets.UTF_8).length > MAX_CLUSTER_NAME_BYTES) {
      return Optional.of("Invalid ClusterInfo: Cluster name should not be longer than "
          + MAX_CLUSTER_NAME_BYTES + " bytes.");
    }
    if (!CLUSTER_NAME.matcher(name).matches()) {
      return Optional.of("Invalid ClusterInfo: Cluster name should contain only Unicode Letters,"
          + " Numbers, Marker or .,&_+|[]/- special characters.");
    }
    Scope scope = cluster.getScope();
    // The scope must have a Kafka cluster id that is not blank; an id of only spaces fails after
    // trim().
    if (scope == null || scope.kafkaClusterId() == null
        || scope.kafkaClusterId().trim().isEmpty()) {
      return Optional.of("Invalid ClusterInfo => Invalid Scope : " + Scope.KAFKA_CLUSTER_TYPE
          + " should always be defined");
    }
    if (cluster.getHosts().isEmpty()) {
      return Optional.of("Invalid ClusterInfo: Cluster should have at least one host.");
    }
    Set<HostInfo> hosts = new HashSet<>();
    for (HostInfo host : cluster.getHosts()) {
      String hostName = host.host();
      if (hostName == null
          || !(InetAddresses.isInetAddress(hostName) || InternetDomainName.isValid(hostName))) {
        return Optional.of("Invalid ClusterInfo => Invalid HostInfo: Invalid host " + hostName);
      }
      // The port must be 1 to 65535; 0 and 65536 fail.
      if (host.port() < 1 || host.port() > 65535) {
        return Optional.of("Invalid ClusterInfo => Invalid HostInfo: Invalid port " + host.port());
      }
      // Relies on HostInfo equality, so the same host entry given twice is rejected.
      if (!hosts.add(host)) {
        return Optional.of("Invalid ClusterInfo: Duplicate host entry " + host);
      }
    }
    Protocol protocol = cluster.getProtocol();
    if (protocol == null) {
      return Optional.of("Invalid ClusterInfo: Protocol can not be empty.");
    }
    // Kafka clusters need a SASL protocol, and every other cluster type needs HTTP or HTTPS.
    if (ClusterType.of(scope) == ClusterType.KAFKA_CLUSTER) {
      if (protocol != Protocol.SASL_PLAINTEXT && protocol != Protocol.SASL_SSL) {
        return Optional.of("Invalid ClusterInfo: Protocol for " + Scope.KAFKA_CLUSTER_TYPE
            + " must be either SASL_PLAINTEXT or SASL_SSL.");
      }
    } else if (protocol != Protocol.HTTP && protocol != Protocol.HTTPS) {
      return Optional.of("Invalid ClusterInfo: Protocol for non kafka clusters must be either"
          + " HTTP or HTTPS.");
    }
    return Optional.empty();
  }
}
