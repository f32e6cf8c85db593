/*
 * Integration test for the audit log HTTP endpoints served on the MDS port: reading and replacing
 * the route config, querying routes for a CRN, and resolving one resource to its route. setUp
 * starts an LDAP server with one user, turns two JSON fixtures into spec strings, starts RBAC
 * clusters whose metadata broker boots with the default spec, registers the managed cluster,
 * grants AuditAdmin and obtains a bearer token that every test sends. The tests share
 * curResourceVersion: the first GET stores it and the update formats it into the template spec.
 * dependsOnMethods fixes the order GET, then PUT, then the checks that need the updated spec.
 */
package integration.rbacapi.api;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.common.collect.ImmutableSortedMap;

import io.confluent.auditlogapi.entities.AuditLogConfigDestinationConfig;
import io.confluent.auditlogapi.entities.AuditLogConfigDestinations;
import io.confluent.auditlogapi.entities.AuditLogConfigListRoutesResponse;
import io.confluent.auditlogapi.entities.AuditLogConfigResolveResourceRouteResponse;
import io.confluent.auditlogapi.entities.AuditLogConfigRouteCategories;
import io.confluent.auditlogapi.entities.AuditLogConfigSpec;
import io.confluent.auditlogapi.entities.Conversions;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.audit.router.AuditLogCategoryResultRouter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.awaitility.Awaitility;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;

@Test
public class AuditLogApiTest {
  /**
   * Route maps are keyed by category name, so the assertions use whichever of the two names the
   * router's category set actually contains.
   */
  private static final String MANAGEMENT_CATEGORY =
      AuditLogCategoryResultRouter.CATEGORIES.contains("management") ?
          "management" : "other";
  /**
   * The same name is the LDAP user, the principal of the Retrofit client, the subject of both
   * AuditAdmin grants and the SCRAM username in the broker JAAS strings, so changing it means
   * changing all of these together.
   */
  private static final String BROKER_USER = "mds";

  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private String validAuthToken;
  private V1RbacRestApi mdsSuperUserRestClient;
  private int actualMdsPort;
  private String authHeaderValue;
  /**
   * Written by the GET tests and read by updateAuditRouteConfigTest. The dependsOnMethods chain
   * makes sure it is set before the update reads it.
   */
  private String curResourceVersion;
  /**
   * Built in setUp before overrideBrokerConfig runs, because that method passes it to the metadata
   * broker as its event router config.
   */
  private String defaultAuditLogSpec;
  /**
   * Used as a String.format pattern with the resource version as its one argument, so a %s in this
   * JSON receives the version, and any other % sequence in it would make the format call throw.
   */
  private String updateAuditLogSpec;

  private final ObjectMapper objectMapper =  MdsObjectMapperProvider.getObjectMapper();

  /**
   * Single-quoted entry whose %s takes the managed Kafka cluster id; its port 9193 is the TOKEN
   * listener that overrideBrokerConfig adds to the managed broker.
   */
  public static final String THE_MANAGED_CLUSTER_REG_ENTRY =
      "[{'clusterName': 'theManagedCluster', 'scope': {'clusters': {'kafka-cluster': '%s'}}, 'protocol': 'SASL_PLAINTEXT','hosts': [{'host': '127.0.0.1', 'port': 9193}]}]";

  @BeforeClass
  public void setUp() throws Exception {
    // The LDAP port is chosen at start, so it is read back and handed to both the CRUD client and
    // the cluster config.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();

    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUser(BROKER_USER);
    // Each fixture is parsed into a spec and written back with toJson, so the strings the brokers
    // and the update test receive are in the spec's own JSON form.
    AuditLogConfigSpec defaultAuditLogSpecObj = MdsJsonUtil.joltJsonUtil.classpathToType(
        "/testfixtures/default-audit-log-valid-spec-config-blobs.json",
        new TypeReference<AuditLogConfigSpec>() {});
    AuditLogConfigSpec updateAuditLogSpecObj = MdsJsonUtil.joltJsonUtil.classpathToType(
        "/testfixtures/template-audit-log-valid-spec-config-blobs.json",
        new TypeReference<AuditLogConfigSpec>() {});
    defaultAuditLogSpec = defaultAuditLogSpecObj.toJson();
    updateAuditLogSpec = updateAuditLogSpecObj.toJson();
    // All overrides are applied to this config before it is handed to the RbacClusters
    // constructor.
    RbacClusters.Config rbacClustersConfig = KafkaConfigTool.ldapWithTokens(actualLdapPort, BROKER_USER);
    overrideBrokerConfig(rbacClustersConfig);
    rbacClusters = new RbacClusters(rbacClustersConfig);

    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    mdsSuperUserRestClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        BROKER_USER);

    String mdsClusterId = rbacClusters.metadataClusterId();
    String managedKafkaId = rbacClusters.kafkaClusterId();

    // Polls a cheap endpoint for up to 30 seconds while the HTTP server comes up; connection
    // refusals are ignored, while any other exception or a timeout fails setUp.
    Awaitility.given().ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> mdsSuperUserRestClient.getRoleNames().execute().isSuccessful());
    // Registers one cluster under the managed Kafka id so audit calls can address it by name
    // alongside the metadata cluster.
    List<ClusterInfo> oneCluster = MdsJsonUtil.deserializeJavason(
        String.format(THE_MANAGED_CLUSTER_REG_ENTRY, managedKafkaId),
        new TypeReference<List<ClusterInfo>>(){});
    assertTrue(mdsSuperUserRestClient.updateClusters(oneCluster).execute().isSuccessful());
    // The token is issued only after both grants, and every test calls the audit endpoints with
    // that token.
    assertTrue(mdsSuperUserRestClient.addClusterRoleForPrincipal(
        "User:" + BROKER_USER,
        "AuditAdmin",
        new MdsScope(Scope.kafkaClusterScope(mdsClusterId))).execute().isSuccessful());
    assertTrue(mdsSuperUserRestClient.addClusterRoleForPrincipal(
        "User:" + BROKER_USER,
        "AuditAdmin",
        new MdsScope(Scope.kafkaClusterScope(managedKafkaId))).execute().isSuccessful());

    // Retrofit returns a null body for an unsuccessful call, in which case this line throws
    // NullPointerException before assertNotNull is reached.
    validAuthToken = mdsSuperUserRestClient.issueToken().execute().body().authenticationToken();
    assertNotNull(validAuthToken);
    authHeaderValue = String.format("Bearer %s", validAuthToken);
  }

  /**
   * Stops LDAP, then the clusters, then gives the looked-up MDS port back to the test utility.
   */
  @AfterClass
  public void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Reads the config the metadata broker booted with, checks it against the default fixture's
   * topics, retentions and excluded principals, and saves the resource version for the update.
   */
  @Test
  public void getAuditRouteConfigTest() throws IOException {
    Client client = ClientBuilder.newClient();
    final Response response = client.target("http://localhost:" + actualMdsPort + "/security")
            .path("/1.0/audit/config")
            .request("application/json")
            .header("Authorization", authHeaderValue)
            .get();

    assertEquals(response.getStatus(), 200);
    AuditLogConfigSpec configedSpec = objectMapper.readValue(response.readEntity(String.class),
        new TypeReference<AuditLogConfigSpec>() {});
    // The update test formats this value into the template spec, so the PUT carries the version
    // that was just read.
    curResourceVersion = configedSpec.getMetadata().getResourceVersion();
    // containsAll passes when the returned list has extra servers as well, so only the presence of
    // these two entries is checked.
    assertEquals(configedSpec.getDestinations().getBootstrapServers().containsAll(Arrays.asList("localhost:9092", "localhost:9093")), true);

    //retention for default.topic is 2592000000ms
    assertEquals(getRetentionsMs(configedSpec, "confluent-audit-log-events"), 2592000000L);
    assertEquals(getRetentionsMs(configedSpec, "confluent-audit-log-events_billing"), 2592000000L);
    assertEquals(getRetentionsMs(configedSpec, "confluent-audit-log-events_management"), 2592000000L);
    assertEquals(getRetentionsMs(configedSpec, "confluent-audit-log-events_denied"), 2592000000L);

    assertEquals(containExcludedPrincipal(configedSpec, "User:Alice"), true);
    assertEquals(containExcludedPrincipal(configedSpec, "User:service_account_id"), true);
    response.close();
    client.close();
  }

  /**
   * Sends the template spec with the stored resource version and checks that the response already
   * shows the new retention on five topics, including payroll, and the added excluded principal.
   */
  @Test(dependsOnMethods = "getAuditRouteConfigTest")
  public void updateAuditRouteConfigTest() throws Exception {
    AuditLogConfigSpec targetSpec = objectMapper.readValue(
        String.format(updateAuditLogSpec, curResourceVersion),
        AuditLogConfigSpec.class);

    // Override bootstrap servers with those of the metadata cluster.
    targetSpec = targetSpec.toBuilder().destinations(
        AuditLogConfigDestinations.builder()
            .topics(targetSpec.getDestinations().getTopics())
            .bootstrapServer(
                rbacClusters.metadataCluster.bootstrapServers()
            )
            .build()
    ).build();

    // Both timeouts are Jersey client properties given in milliseconds: 5 s to connect, 60 s to
    // wait for the response.
    ClientConfig config = new ClientConfig();
    config.property(ClientProperties.CONNECT_TIMEOUT, 5000);
    config.property(ClientProperties.READ_TIMEOUT, 60000);

    // Registering the Jackson provider lets Entity.json(targetSpec) serialize the spec object; the
    // GET tests need no provider because they read the body as a String and parse it with
    // objectMapper.
    config.register(JacksonJsonProvider.class);
    Client client = ClientBuilder.newClient(config);
    Response response = client.target("http://localhost:" + actualMdsPort + "/security")
        .path("/1.0/audit/config")
        .request("application/json")
        .header("Authorization", authHeaderValue)
        .put(Entity.json(targetSpec));
    assertEquals(response.getStatus(), 200);
    AuditLogConfigSpec updatedSpec = objectMapper.readValue(response.readEntity(String.class),
        new TypeReference<AuditLogConfigSpec>() {});

    //retention for default.topic is 3333000000ms
    assertEquals(getRetentionsMs(updatedSpec, "confluent-audit-log-events"), 3333000000L);
    assertEquals(getRetentionsMs(updatedSpec, "confluent-audit-log-events_billing"), 3333000000L);
    assertEquals(getRetentionsMs(updatedSpec, "confluent-audit-log-events_payroll"), 3333000000L);
    assertEquals(getRetentionsMs(updatedSpec, "confluent-audit-log-events_management"), 3333000000L);
    assertEquals(getRetentionsMs(updatedSpec, "confluent-audit-log-events_denied"), 3333000000L);

    assertEquals(containExcludedPrincipal(updatedSpec,  "User:Alice"), true);
    assertEquals(containExcludedPrincipal(updatedSpec,  "User:service_account_id"), true);
    assertEquals(containExcludedPrincipal(updatedSpec,  "User:tester"), true);
    response.close();
    client.close();
  }

  /**
   * Re-reads the config with a fresh GET to confirm the values from the PUT response are what the
   * server now serves, not only what it echoed back.
   */
  @Test(dependsOnMethods = "updateAuditRouteConfigTest")
  public void getUpdatedAuditRouteConfigTest() throws Exception {
    Client client = ClientBuilder.newClient();
    final Response response = client.target("http://localhost:" + actualMdsPort + "/security")
            .path("/1.0/audit/config")
            .request("application/json")
            .header("Authorization", authHeaderValue)
            .get();

    assertEquals(response.getStatus(), 200);
    AuditLogConfigSpec configedSpec = objectMapper.readValue(response.readEntity(String.class),
        new TypeReference<AuditLogConfigSpec>() {});
    // Keeps curResourceVersion current with the version written by the update.
    curResourceVersion = configedSpec.getMetadata().getResourceVersion();

    assertEquals(getRetentionsMs(configedSpec, "confluent-audit-log-events"), 3333000000L);
    assertEquals(getRetentionsMs(configedSpec, "confluent-audit-log-events_billing"), 3333000000L);
    assertEquals(getRetentionsMs(configedSpec, "confluent-audit-log-events_payroll"), 3333000000L);
    assertEquals(getRetentionsMs(configedSpec, "confluent-audit-log-events_management"), 3333000000L);
    assertEquals(getRetentionsMs(configedSpec, "confluent-audit-log-events_denied"), 3333000000L);

    assertEquals(containExcludedPrincipal(configedSpec, "User:Alice"), true);
    assertEquals(containExcludedPrincipal(configedSpec, "User:service_account_id"), true);
    assertEquals(containExcludedPrincipal(configedSpec, "User:tester"), true);
    response.close();
    client.close();
  }

  /**
   * Has no dependsOnMethods, so TestNG may run it before or after the update; the expected topics
   * for test-cluster-1 therefore have to be the same under both specs.
   */
  @Test
  public void queryRoutesTest() throws IOException {
    Client client = ClientBuilder.newClient();
    final Response response = client.target("http://localhost:" + actualMdsPort + "/security")
            .path("/1.0/audit/routes")
            .queryParam("q", "crn://mds1.example.com/kafka=test-cluster-1")
            .request("application/json")
            .header("Authorization", authHeaderValue)
            .get();

    assertEquals(response.getStatus(), 200);
    AuditLogConfigListRoutesResponse routeResponse = objectMapper.readValue(response.readEntity(String.class),
        new TypeReference<AuditLogConfigListRoutesResponse>() {});

    // Routes come back keyed by CRN pattern, each holding a category map whose allowed and denied
    // values are topic names.
    ImmutableSortedMap<String, AuditLogConfigRouteCategories> map = routeResponse.getRoutes();
    assertEquals("confluent-audit-log-events",
        map.get("crn://mds1.example.com/kafka=test-cluster-1").get("authorize").getAllowed());
    assertEquals("confluent-audit-log-events",
        map.get("crn://mds1.example.com/kafka=test-cluster-1").get("authorize").getDenied());

    assertEquals("confluent-audit-log-events_management",
        map.get("crn://mds1.example.com/kafka=test-cluster-1").get(MANAGEMENT_CATEGORY).getAllowed());
    assertEquals("confluent-audit-log-events_management",
        map.get("crn://mds1.example.com/kafka=test-cluster-1").get(MANAGEMENT_CATEGORY).getDenied());
    response.close();
    client.close();
  }

  /**
   * Needs the updated spec, whose billing prefix route is queried here. A topic CRN returns
   * several matching patterns: the billing-* prefix route, the exact topic CRN and its widened
   * billing-to-* form.
   */
  @Test(dependsOnMethods = "updateAuditRouteConfigTest")
  public void queryAutoPopulatesUnspecifiedRouteTopicsTest() throws IOException {
    Client client = ClientBuilder.newClient();
    final Response response = client.target("http://localhost:" + actualMdsPort + "/security")
        .path("/1.0/audit/routes")
        .queryParam("q", "crn://mds1.example.com/kafka=test-cluster-2/topic=billing-to-default")
        .request("application/json")
        .header("Authorization", authHeaderValue)
        .get();

    assertEquals(response.getStatus(), 200);
    AuditLogConfigListRoutesResponse routeResponse = objectMapper.readValue(response.readEntity(String.class),
        new TypeReference<AuditLogConfigListRoutesResponse>() {});

    // Specified topic and anything else under billing prefix checks.
    ImmutableSortedMap<String, AuditLogConfigRouteCategories> map = routeResponse.getRoutes();
    // On the billing-* route, produce, consume and management go to the billing topic when allowed
    // and to the denied topic when denied.
    assertEquals("confluent-audit-log-events_billing",
        map.get("crn://mds1.example.com/kafka=*/topic=billing-*").get("produce").getAllowed());
    assertEquals("confluent-audit-log-events_denied",
        map.get("crn://mds1.example.com/kafka=*/topic=billing-*").get("produce").getDenied());
    assertEquals("confluent-audit-log-events_billing",
        map.get("crn://mds1.example.com/kafka=*/topic=billing-*").get("consume").getAllowed());
    assertEquals("confluent-audit-log-events_denied",
        map.get("crn://mds1.example.com/kafka=*/topic=billing-*").get("consume").getDenied());
    assertEquals("confluent-audit-log-events_billing",
        map.get("crn://mds1.example.com/kafka=*/topic=billing-*").get(MANAGEMENT_CATEGORY).getAllowed());
    assertEquals("confluent-audit-log-events_denied",
        map.get("crn://mds1.example.com/kafka=*/topic=billing-*").get(MANAGEMENT_CATEGORY).getDenied());

    // Check all default auth router entries below billing prefix.
    assertEquals("",
        map.get("crn://mds1.example.com/kafka=*/topic=billing-*").get("describe").getAllowed());
    assertEquals("",
        map.get("crn://mds1.example.com/kafka=*/topic=billing-*").get("describe").getDenied());
    assertNull(
        map.get("crn://mds1.example.com/kafka=*/topic=billing-*").get("authorize").getAllowed());
    assertNull(
        map.get("crn://mds1.example.com/kafka=*/topic=billing-*").get("authorize").getDenied());

    // Now check default overall topic inclusive.
    verifyDefaultTopics(map, "crn://mds1.example.com/kafka=*/topic=billing-to-default");

    // Now check toPrefix widening of default overall topic inclusive.
    verifyDefaultTopics(map, "crn://mds1.example.com/kafka=*/topic=billing-to-*");
    response.close();
    client.close();
  }

  /**
   * Checks one route against the defaults Conversions.withDefaultTopics builds for its CRN with a
   * null second argument: the category sets must match exactly, then each category's allowed and
   * denied values must match.
   */
  private void verifyDefaultTopics(
      final Map<String, AuditLogConfigRouteCategories> map,
      final String crn) {
    final Map<String, Map<String, String>> expected = Conversions.withDefaultTopics(crn, null);
    final AuditLogConfigRouteCategories actual = map.get(crn);
    // Because the key sets are compared first, expected.get(category) in the loop is never null
    // for a category present in the response.
    assertEquals(actual.asMap().keySet(), expected.keySet());
    actual.forEach(
        (category, categoryRules) -> {
          assertEquals(categoryRules.getAllowed(), expected.get(category).get("allowed"));
          assertEquals(categoryRules.getDenied(), expected.get(category).get("denied"));
        });
  }

  /**
   * Looking up the audit log topic itself on test-cluster-1 must resolve to the route named
   * default. It has no dependency, so this has to hold under either spec.
   */
  @Test
  public void lookResourceRouteTest() throws IOException {
    Client client = ClientBuilder.newClient();
    final Response response = client.target("http://localhost:" + actualMdsPort + "/security")
            .path("/1.0/audit/lookup")
            .queryParam("crn", "crn://mds1.example.com/kafka=test-cluster-1/topic=confluent-audit-log-events")
            .request("application/json")
            .header("Authorization", authHeaderValue)
            .get();

    assertEquals(response.getStatus(), 200);
    AuditLogConfigResolveResourceRouteResponse resourceRouteResponse = objectMapper.readValue(response.readEntity(String.class),
        new TypeReference<AuditLogConfigResolveResourceRouteResponse>() {});

    assertEquals(resourceRouteResponse.getRoute(), "default");
    response.close();
    client.close();
  }

  /**
   * The metadata broker gets INTERNAL 9091 and EXTERNAL 9092 with SCRAM on both, the default spec
   * as its router config, and an audit destination and exporter pointed at its own 9091 listener
   * with the broker user's SCRAM login. The managed broker gets 9191 and 9192 plus TOKEN on 9193.
   */
  private void overrideBrokerConfig(RbacClusters.Config config) {
    Map<String, String> listenerConfig = listenerConfig(9091, 9092);
    listenerConfig.forEach((k, v) -> config.overrideMetadataBrokerConfig(k, v));
    config.overrideMetadataBrokerConfig("listener.name.internal.sasl.enabled.mechanisms", "SCRAM-SHA-256");
    config.overrideMetadataBrokerConfig("listener.name.external.sasl.enabled.mechanisms", "SCRAM-SHA-256");

    // Reads defaultAuditLogSpec, so setUp must build that string before calling this method.
    config.overrideMetadataBrokerConfig("confluent.security.event.router.config", defaultAuditLogSpec);
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.enable", "true");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.destination.admin.bootstrap.servers", "localhost:9091");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.destination.admin.security.protocol", "SASL_PLAINTEXT");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.destination.admin.sasl.mechanism", "SCRAM-SHA-256");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.destination.admin.sasl.jaas.config", "org.apache.kafka.common.security.scram.ScramLoginModule required username=\"mds\" password=\"mds-secret\"; ");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.destination.admin.default.api.timeout.ms", "120000");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.destination.admin.request.timeout.ms", "120000");
    // The destination side may create audit topics while the exporter's topic.create is false, so
    // audit topics are created only through the destination admin settings.
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.destination.auto.create.topic.enable", "true");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.exporter.kafka.bootstrap.servers", "localhost:9091");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.exporter.kafka.topic.partitions", "1");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.exporter.kafka.sasl.mechanism", "SCRAM-SHA-256");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.exporter.kafka.sasl.jaas.config",
        "org.apache.kafka.common.security.scram.ScramLoginModule required username=\"mds\" password=\"mds-secret\"; ");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.exporter.kafka.default.api.timeout.ms", "60000");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.exporter.kafka.request.timeout.ms", "60000");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.exporter.kafka.topic.create", "false");

    config.overrideMetadataBrokerConfig("sasl.enabled.mechanisms", "SCRAM-SHA-256");
    config.overrideMetadataBrokerConfig("sasl.jaas.config",
        "org.apache.kafka.common.security.scram.ScramLoginModule required username=\"mds\" password=\"mds-secret\"; ");
    // A new map is built for the managed broker's ports, which keeps the metadata broker's
    // listener values out of it.
    listenerConfig = listenerConfig(9191, 9192);
    listenerConfig.forEach((k, v) -> config.overrideBrokerConfig(k, v));
    String listerners = listenerConfig.get("listeners");
    // Appends the TOKEN listener to both listeners and advertised.listeners so the port in
    // THE_MANAGED_CLUSTER_REG_ENTRY is served and advertised.
    config.overrideBrokerConfig("listeners", listenerConfig.get("listeners") + "," + "TOKEN://:9193");
    config.overrideBrokerConfig("advertised.listeners", listenerConfig.get("advertised.listeners") + "," + "TOKEN://:9193");
    config.overrideBrokerConfig("listener.name.internal.sasl.enabled.mechanisms", "SCRAM-SHA-256");
    config.overrideBrokerConfig("listener.name.external.sasl.enabled.mechanisms", "SCRAM-SHA-256");

    // Gives the managed broker its own HTTP listener on 8190 and empty metadata server listener
    // values.
    config.overrideBrokerConfig("confluent.http.server.listeners", "http://0.0.0.0:8190");
    config.overrideBrokerConfig("confluent.metadata.server.advertised.listeners", "");
    config.overrideBrokerConfig("confluent.metadata.server.listeners", "");

    config.overrideBrokerConfig("confluent.security.event.logger.enable", "true");
    // The managed broker exports its audit events to the metadata broker's 9091 listener with the
    // same SCRAM login.
    config.overrideBrokerConfig("confluent.security.event.logger.exporter.kafka.bootstrap.servers", "localhost:9091");
    config.overrideBrokerConfig("confluent.security.event.logger.exporter.kafka.topic.partitions", "1");
    config.overrideBrokerConfig("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");
    config.overrideBrokerConfig("confluent.security.event.logger.exporter.kafka.sasl.mechanism", "SCRAM-SHA-256");
    config.overrideBrokerConfig("confluent.security.event.logger.exporter.kafka.sasl.jaas.config",
        "org.apache.kafka.common.security.scram.ScramLoginModule required username=\"mds\" password=\"mds-secret\"; ");
    config.overrideBrokerConfig("confluent.security.event.logger.exporter.kafka.default.api.timeout.ms", "60000");
    config.overrideBrokerConfig("confluent.security.event.logger.exporter.kafka.request.timeout.ms", "60000");
    config.overrideBrokerConfig("confluent.security.event.logger.exporter.kafka.topic.create", "false");
  }

  private Map<String,String> listenerConfig(int internalPort, int externalPort) {
    Map<String, String> listenerConfig = new HashMap<>();
    listenerConfig.put(
        "listeners",
        String.format(
            "INTERNAL://:%d,EXTERNAL://:%d",
            internalPort,
            externalPort
        )
    );
    listenerConfig.put(
        "advertised.listeners",
        String.format(
            "INTERNAL://127.0.0.1:%d,EXTERNAL://127.0.0.1:%d",
            internalPort,
            externalPort
        )
    );
    return listenerConfig;
  }

  /**
   * A topic name missing from the destinations gives null, and the call on it throws
   * NullPointerException, so the test errors instead of failing an assertion.
   */
  private long getRetentionsMs(AuditLogConfigSpec configSpec, String topicName) {
    return ((AuditLogConfigDestinationConfig) configSpec.getDestinations().getTopics().get(topicName)).getRetentionMs();
  }

  /**
   * Exact string match, so the principal must include its type prefix, for example User:Alice.
   */
  private boolean containExcludedPrincipal(AuditLogConfigSpec spec, String principal) {
    return spec.getExcludedPrincipals().contains(principal);
  }
}
