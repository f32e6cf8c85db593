/*
 * Coordinates ports for MDS HTTP servers in tests. It hands out ports from an in-process counter
 * and reserves or releases them through a shared port mutex. It also reads the port a broker's
 * HTTP server actually serves on: getHttpServer picks the broker's server, awaitStarted blocks
 * until it is up, and then the primary port is read and logged.
 */
package utils;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.DefaultPortMutex;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdsTestUtil {

  public static String DEFAULT_HTTP_HOST = "http://0.0.0.0";
  public static String DEFAULT_HTTP_ADVERTISED_HOST = "http://localhost";
  /**
   * The counter starts at 9009, so the first call returns 9010, then 9011. It only advances within
   * this JVM and never checks whether a port is free.
   */
  private static final AtomicInteger uniqueishMdsPortInt = new AtomicInteger(9009);

  public static int getUniqueishMdsPort() {
    return uniqueishMdsPortInt.incrementAndGet();
  }

  private static final DefaultPortMutex DEFAULT_PORT_MUTEX = new DefaultPortMutex(8090);

  /**
   * Returns the port assigned by the mutex as a decimal string.
   */
  public static String acquirePort(int requestedPort) {
    return Integer.toString(DEFAULT_PORT_MUTEX.assignPort(requestedPort));
  }

  public static void releasePort(int releasedPort) {
    DEFAULT_PORT_MUTEX.releasePort(releasedPort);
  }

  private static final Logger mdsPortLogger = LoggerFactory.getLogger("MDS_PORT_LOGGER");
  
  /**
   * Defaults to the first broker, index 0.
   */
  public static int lookupActualMdsPort(RbacClusters rbacClusters) throws InterruptedException {
    return lookupActualMdsPort(rbacClusters, 0);
  }

  public static int lookupActualMdsPort(RbacClusters rbacClusters, int brokerNumber) throws InterruptedException {
    KafkaHttpServerImpl httpServer = getHttpServer(rbacClusters, brokerNumber);
    // Blocks until the server has started, so the port read next is the one it serves on.
    httpServer.awaitStarted();
    final int actualMdsPort = httpServer.getPrimaryPort();
    mdsPortLogger.info("Actual MDS Port is " + actualMdsPort);
    return actualMdsPort;
  }

  public static KafkaHttpServerImpl getHttpServer(RbacClusters rbacClusters) {
    return getHttpServer(rbacClusters, 0);
  }

  public static KafkaHttpServerImpl getHttpServer(RbacClusters rbacClusters, int brokerNumber) {
    // The broker number indexes the metadata cluster's broker list, so an out-of-range number
    // throws, and a server of another type fails the cast.
    return (KafkaHttpServerImpl) rbacClusters.metadataCluster.brokers().get(brokerNumber).httpServer().get();
  }
  
  
  /**
   * Waits only on broker 0's server.
   */
  public static void awaitHttpServer(RbacClusters rbacClusters) throws InterruptedException {
    getHttpServer(rbacClusters).awaitStarted();
  }

  public static int findUnusedPort() {
    return 0;
  }
}
