package functional.stubs;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.services.ClusterRegistryService;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsOptions;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.internals.KafkaFutureImpl;

/**
 * The admin client of the stub server. It has no broker behind it: the calls the application
 * makes are answered here, and dynamic config changes are handed to the application it was given
 * with setReconfigurable.
 *
 * <p>Two cluster names let tests see a registry write fail: a registry holding a cluster named
 * {@value #NETWORK_PARTITION} is never written (the write never completes), and one holding a
 * cluster named {@value #RECONFIGURE_THREAD_DIED} is written but never handed to the
 * application.
 */
public class StubConfluentAdmin extends DelegateConfluentAdmin {
  public static final String NETWORK_PARTITION = "NetworkPartition";
  public static final String RECONFIGURE_THREAD_DIED = "ReconfigureThreadDied";

  private RbacApiApplication reconfigurable;

  public StubConfluentAdmin() {
    super(null);
  }

  public void setReconfigurable(RbacApiApplication reconfigurable) {
    this.reconfigurable = reconfigurable;
  }

  /**
   * Sets the metadata service's settings among the given configs, with the broker's prefix
   * taken off, and reconfigures the application with them.
   */
  @Override
  public AlterConfigsResult incrementalAlterConfigs(
      Map<ConfigResource, Collection<AlterConfigOp>> configs, AlterConfigsOptions options) {
    Map<ConfigResource, KafkaFuture<Void>> futures = new HashMap<>();
    for (Map.Entry<ConfigResource, Collection<AlterConfigOp>> entry : configs.entrySet()) {
      KafkaFutureImpl<Void> future = new KafkaFutureImpl<>();
      futures.put(entry.getKey(), future);
      Map<String, String> changed = new HashMap<>();
      for (AlterConfigOp op : entry.getValue()) {
        String name = op.configEntry().name();
        if (op.opType() != AlterConfigOp.OpType.SET) {
          future.completeExceptionally(new UnsupportedOperationException(op.opType().name()));
        } else if (name.startsWith(ClusterRegistryService.BROKER_CONFIG_PREFIX)) {
          changed.put(name.substring(ClusterRegistryService.BROKER_CONFIG_PREFIX.length()),
              op.configEntry().value());
        }
      }
      String registry = changed.getOrDefault(RbacApiAppConfig.CLUSTER_REGISTRY_CLUSTERS_CONFIG, "");
      if (future.isDone() || registry.contains(clusterNameJson(NETWORK_PARTITION))) {
        continue;
      }
      if (!registry.contains(clusterNameJson(RECONFIGURE_THREAD_DIED))) {
        try {
          reconfigurable.reconfigure(changed);
        } catch (RuntimeException e) {
          future.completeExceptionally(e);
          continue;
        }
      }
      future.complete(null);
    }
    return alterConfigsResult(futures);
  }

  private static String clusterNameJson(String clusterName) {
    return "\"clusterName\":\"" + clusterName + "\"";
  }

  /**
   * The result's constructor is package-private in the admin client, so it is reached by
   * reflection.
   */
  private static AlterConfigsResult alterConfigsResult(
      Map<ConfigResource, KafkaFuture<Void>> futures) {
    try {
      Constructor<AlterConfigsResult> constructor =
          AlterConfigsResult.class.getDeclaredConstructor(Map.class);
      constructor.setAccessible(true);
      return constructor.newInstance(futures);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
