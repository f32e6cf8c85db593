/*
 * Builds in-process test instances of the RBAC API application wired to stub authorization,
 * authentication and admin components, and can host one inside a started HTTP server. The default
 * parameters carry a cluster-registry JSON text that is also parsed once, at class load, into a
 * map keyed by cluster type. createStubServer derives a config, builds the application from that
 * config's original strings, starts the server and blocks until it reports started.
 * tearDownStubServer stops the server and waits for it to finish stopping. When a caller supplies
 * no listener, a free port is chosen.
 */
package functional.stubs;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.http.server.KafkaHttpServerConfig;
import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.testing.ldap.DefaultPortMutex;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

import utils.MdsJsonUtil;
import utils.MdsTestUtil;

public class StubApplicationUtil {
  /**
   * Both keys hold comma-separated user names that createStub reads and passes to the stub
   * callback handler and the application.
   */
  public static final String VALID_USERS_PARAM = "stub.validusers";
  public static final String INVALID_USERS_PARAM = "stub.invalidusers";

  /**
   * Static, so one instance is shared by every caller in the JVM; releasePort hands a port back to
   * it.
   */
  private static final DefaultPortMutex DEFAULT_PORT_MUTEX = new DefaultPortMutex(8090);
  public static void releasePort(int releasedPort) {
    DEFAULT_PORT_MUTEX.releasePort(releasedPort);
  }

  /**
   * Written with single quotes to avoid escaping, then turned into JSON by the trailing replace,
   * which swaps every ' for "; this holds only while no value contains an apostrophe.
   */
  public static final String TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB =
      ("[ {" +
          "    'clusterName': 'theMdsConnectCluster'," +
          "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID', 'connect-cluster': 'connect-name' } }," +
          "    'hosts': [ { 'host': '10.5.5.5', 'port': 9005 } ]," +
          "    'protocol': 'HTTPS'" +
          "  }," +
          "{" +
          "    'clusterName': 'theMdsKafkaCluster'," +
          "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID' } }," +
          "    'hosts': [ { 'host': '10.10.10.10', 'port': 8090 },{ 'host': 'mds.example.com', 'port': 8090 } ]," +
          "    'protocol': 'SASL_PLAINTEXT'" +
          "  }," +
          "{" +
          "    'clusterName': 'theMdsKSQLCluster'," +
          "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID', 'ksql-cluster': 'ksql-name' } }," +
          "    'hosts': [ { 'host': '10.4.4.4', 'port': 9004 } ]," +
          "    'protocol': 'HTTPS'" +
          "  }," +
          "{" +
          "    'clusterName': 'theMdsSchemaRegistryCluster'," +
          "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID', 'schema-registry-cluster': 'schema-registry-name' } }," +
          "    'hosts': [ { 'host': '10.3.3.3', 'port': 9003 } ]," +
          "    'protocol': 'HTTPS'" +
          "} ]")
          .replace("'", "\"");

  /**
   * Built from the blob during class initialization. Collectors.toMap throws on duplicate keys, so
   * each entry's scope must yield a distinct ClusterType, or class initialization fails.
   */
  public static Map<ClusterType, ClusterInfo> TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS;
  static {
    try {
      List<ClusterInfo> clusterInfos = MdsJsonUtil.deserializeJson(TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB,
          new TypeReference<List<ClusterInfo>>() {});
      TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS = clusterInfos
          .stream()
          .collect(Collectors.toMap(ci -> ClusterType.of(ci.getScope()), ci -> ci));
    } catch (IOException e) {
    }
  }

  /**
   * Returns a fresh mutable map on each call, which matters because createStubConfig writes
   * "listeners" into it. "listeners" is left out so a free port is chosen.
   */
  public static Map<String, String> getDefaultParams() {
    Map<String, String> params = new HashMap<>();
    params.put("authentication.method", "NONE");
    params.put("openapi.enable", "true");
    params.put("cluster.registry.clusters", TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);
    params.put("bootstrap.servers", "localhost:9092");
    params.put("advertised.listeners", "localhost:9092");
    params.put("event.logger.exporter.admin.kafka.bootstrap.servers", "localhost:9092");
    return params;
  }


  public static RbacApiApplication createStub() {
    return createStub(getDefaultParams(), LeaderConfig.I_AM_LEADER);
  }

  public static RbacApiAppConfig createStubConfig() {
    return createStubConfig(getDefaultParams());
  }

  public static RbacApiAppConfig createStubConfig(Map<String, String> props) {
    String listenerConfig = props.get("listeners");
    if (StringUtils.isEmpty(listenerConfig)) {
      listenerConfig = "http://0.0.0.0:" + MdsTestUtil.findUnusedPort();
    }
    props.put("listeners", listenerConfig);
    return new RbacApiAppConfig(props);
  }

  /**
   * Calls createStubConfig again; when createStubServer passes originalsStrings that already
   * contain "listeners", that value is reused, so the server and the application agree on one
   * port.
   */
  public static RbacApiApplication createStub(Map<String, String> props,
                                              LeaderConfig leaderConfig) {
    RbacApiAppConfig config = createStubConfig(props);
    RbacRoles rbacRoles = RbacRoles.loadDefaultPolicy(false);
    // One cache instance backs both the auth store and the authorizer.
    AuthCache stubAuthCache = new StubAuthCache(rbacRoles);
    AuthStore stubAuthStore = new StubAuthStore(stubAuthCache, leaderConfig);
    JwtProvider jwtProvider = new JwtProvider();
    Authorizer stubAuthorizer = new StubAuthorizer(stubAuthCache);

    String validUsers = props.getOrDefault(VALID_USERS_PARAM, "");
    String invalidUsers = props.getOrDefault(INVALID_USERS_PARAM, "");

    // Guards the empty case because "".split(",") yields one empty element, not none. "u1,u2"
    // gives [u1, u2]; spaces are not trimmed, so "u1, u2" gives " u2".
    List<String> validUserList = validUsers.isEmpty() ? Collections.emptyList()
        : Arrays.asList(validUsers.split(","));
    List<String> invalidUserList = invalidUsers.isEmpty() ? Collections.emptyList()
        : Arrays.asList(invalidUsers.split(","));

    AuthenticateCallbackHandler stubCallbackHandler;
    // The no-argument handler is used only when both lists are empty. Otherwise it gets valid
    // users followed by invalid ones, and duplicates are kept.
    if(validUserList.isEmpty() && invalidUserList.isEmpty()) {
      stubCallbackHandler = new StubAuthenticateCallbackHandler();
    } else {
      List<String> allUsers = new ArrayList<>();
      allUsers.addAll(validUserList);
      allUsers.addAll(invalidUserList);
      stubCallbackHandler = new StubAuthenticateCallbackHandler(allUsers);
    }
    StubConfluentAdmin stubConfluentAdmin = new StubConfluentAdmin();

    RbacApiApplication app = new StubRbacApiApplication(
        config, stubAuthorizer, stubAuthStore, jwtProvider, stubCallbackHandler,
            stubConfluentAdmin, validUserList, invalidUserList);
    // The admin is built before the application, because the application's constructor takes it,
    // and only then given the application.
    stubConfluentAdmin.setReconfigurable(app);

    // Lower the timeout to 50ms for this service
    // 50ms is used for the test so we can test that the timeout works properly
    app.getClusterRegistryService().setDynamicConfigUpdateTimeoutMs(50L);

    return app;
  }

  public static KafkaHttpServerImpl createStubServer() throws InterruptedException {
    return createStubServer(getDefaultParams());
  }

  public static KafkaHttpServerImpl createStubServer(Map<String, String> props)
      throws InterruptedException {
    return createStubServer(props, LeaderConfig.I_AM_LEADER);
  }

  /**
   * Props are updated in place with the chosen listener before the application and server configs
   * are both derived from config.originalsStrings().
   */
  public static KafkaHttpServerImpl createStubServer(Map<String, String> props,
                                                     LeaderConfig leaderConfig)
      throws InterruptedException {
    RbacApiAppConfig config = createStubConfig(props);
    KafkaHttpServerImpl httpServer = new KafkaHttpServerImpl(
        Collections.singletonList(createStub(config.originalsStrings(), leaderConfig)),
        new KafkaHttpServerConfig(config.originalsStrings())
    );
    // Returns only after the server reports started; an interrupt while waiting propagates as
    // InterruptedException.
    httpServer.start();
    httpServer.awaitStarted();
    return httpServer;
  }

  /**
   * Starts a server built elsewhere and blocks until it reports started.
   */
  public static void startStubServer(KafkaHttpServerImpl httpServer) throws InterruptedException {
    httpServer.start();
    httpServer.awaitStarted();
  }

  /**
   * Returns only after awaitStopped, so once it returns the server has finished stopping.
   */
  public static void tearDownStubServer(KafkaHttpServerImpl httpServer) throws InterruptedException {
    httpServer.stop();
    httpServer.awaitStopped();
  }
}
