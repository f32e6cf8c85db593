/*
 * Stand-in for the broker's embedded HTTP server, which cannot be had here. It hosts the given
 * applications, each of which serves on its own Jetty server, and reports the first one's port.
 */
package io.confluent.http.server;

import io.confluent.kafka.http.server.KafkaHttpServer;
import io.confluent.rbacapi.app.RbacApiApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class KafkaHttpServerImpl implements KafkaHttpServer {
  private final List<RbacApiApplication> applications;
  private volatile CountDownLatch started = new CountDownLatch(1);
  private volatile CountDownLatch stopped = new CountDownLatch(1);

  public KafkaHttpServerImpl(List<? extends RbacApiApplication> applications,
                             KafkaHttpServerConfig config) {
    this.applications = new ArrayList<>(applications);
  }

  @Override
  public synchronized void start() {
    if (started.getCount() == 0 && stopped.getCount() == 1) {
      return;
    }
    stopped = new CountDownLatch(1);
    try {
      for (RbacApiApplication application : applications) {
        application.start();
      }
    } catch (Exception e) {
      throw new IllegalStateException("The HTTP server failed to start", e);
    }
    started.countDown();
  }

  @Override
  public void awaitStarted() throws InterruptedException {
    started.await();
  }

  @Override
  public synchronized void stop() {
    if (stopped.getCount() == 0) {
      return;
    }
    try {
      for (RbacApiApplication application : applications) {
        application.stop();
      }
    } catch (Exception e) {
      throw new IllegalStateException("The HTTP server failed to stop", e);
    } finally {
      started = new CountDownLatch(1);
      stopped.countDown();
    }
  }

  @Override
  public void awaitStopped() throws InterruptedException {
    stopped.await();
  }

  public int getPrimaryPort() {
    return applications.get(0).actualPort();
  }
}
