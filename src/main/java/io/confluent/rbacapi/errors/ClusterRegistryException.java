package io.confluent.rbacapi.errors;

/**
 * A cluster registry request that failed: invalid clusters, a conflict with the registered ones,
 * or a change that was not written or did not show in time. It carries the status, the error
 * type and the message of its ErrorResponse.
 */
public class ClusterRegistryException extends RuntimeException {
  public static final String CONFLICT = "CLUSTER REGISTRY CONFLICT";
  public static final String UPDATE = "CLUSTER REGISTRY UPDATE";

  private final int status;
  private final String type;

  public ClusterRegistryException(int status, String type, String message) {
    super(message);
    this.status = status;
    this.type = type;
  }

  public ClusterRegistryException(int status, String type, String message, Throwable cause) {
    super(message, cause);
    this.status = status;
    this.type = type;
  }

  public int status() {
    return status;
  }

  public String type() {
    return type;
  }
}
