/*
 * Runs the RBAC API as a standalone HTTP server backed by one stub application built from the stub
 * config and marked as leader. After start it blocks until the server stops; a shutdown hook stops
 * the server on JVM exit, and any exception is logged and ends the process with status 1.
 */
package functional.stubs;

import io.confluent.http.server.KafkaHttpServerConfig;
import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.kafka.http.server.KafkaHttpServer;
import io.confluent.rbacapi.app.RbacApiAppConfig;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubRbacApiMain {
  private static final Logger log = LoggerFactory.getLogger(StubRbacApiMain.class);

  public static void main(String[] args) {
    try {
      RbacApiAppConfig config = StubApplicationUtil.createStubConfig();
      KafkaHttpServer httpServer = new KafkaHttpServerImpl(Collections.singletonList(
          StubApplicationUtil.createStub(config.originalsStrings(), LeaderConfig.I_AM_LEADER)),
          new KafkaHttpServerConfig(config.originalsStrings()));
      Runtime.getRuntime().addShutdownHook(new Thread(httpServer::stop));
      httpServer.start();
      httpServer.awaitStarted();
      log.info("Stub Api Server started, listening for requests...");
      httpServer.awaitStopped();
    } catch (Exception e) {
      log.error("Stub Api Server died unexpectedly: ", e);
      System.exit(1);
    }
  }
}
