/*
 * Stand-in for the test library's DefaultPortMutex: bookkeeping of the ports handed out to test
 * servers in this JVM, starting from a base port.
 */
package io.confluent.testing.ldap;

import java.util.HashSet;
import java.util.Set;

public class DefaultPortMutex {
  private final int basePort;
  private final Set<Integer> assigned = new HashSet<>();

  public DefaultPortMutex(int basePort) {
    this.basePort = basePort;
  }

  /**
   * Hands out the requested port when no one holds it, otherwise the first free port from the
   * base port on.
   */
  public synchronized int assignPort(int requestedPort) {
    int port = requestedPort > 0 && !assigned.contains(requestedPort) ? requestedPort : basePort;
    while (assigned.contains(port)) {
      port++;
    }
    assigned.add(port);
    return port;
  }

  public synchronized void releasePort(int releasedPort) {
    assigned.remove(releasedPort);
  }
}
