/*
 * Runs a Kafka cluster pair whose MDS listener speaks HTTPS, then checks that ACLs written through
 * MdsAclClient change the answers RestAuthorizer gets for the same principal, host and topic. The
 * static block picks a candidate port, setUp reserves it, starts the clusters with SSL server
 * settings and configures both shared clients, and tearDown stops the clusters and frees the port.
 * aclRestClientTest walks one sequence: deny, create bindings, allow, list, delete one, delete the
 * rest, and confirm the scope is empty. testWithBadClientCertificate builds a client with an
 * untrusted certificate and expects the call to fail.
 */
package integration.rbacapi.kafka;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.acl.MdsAclClient;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsResult;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.LogManager;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
import org.junit.Assert;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.MdsTestUtil;
import utils.SslConfigs;

@Test(groups = "classParallelTests")
public class AclClientIntegrationTest {
  /**
   * Candidate port chosen when the class loads; acquirePort may hand back a different one, which
   * is kept in mdsConfigPort.
   */
  private static int mdsTestPort;
  /**
   * Port string embedded in the listener URLs and parsed back to an int in tearDown to release it.
   */
  private static String mdsConfigPort;
  private static final String CLUSTER = "testCluster";
  private static final String BROKER_USER = "kafka";
  private static final String GROUP_1 = "testGroup1";
  private static final String GROUP_2 = "testGroup2";
  private static RbacClusters rbacClusters;
  /**
   * Port read from the running clusters after they start; both clients connect here rather than to
   * mdsConfigPort.
   */
  private static int actualMdsPort;
  private static SslConfigs sslConfigs; 
  private static RestAuthorizer restAuthorizer;
  private static MdsAclClient aclClient;

  static {
    // Route java.util.logging output through SLF4J
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
    // Picked once at class load; setUp reserves it (or the port handed out in its place), and
    // tearDown releases that reserved port.
    mdsTestPort = MdsTestUtil.getUniqueishMdsPort();
  }

  @BeforeClass
  public static void setUp() throws Throwable {
    // Must run before the cluster config is built, because both listener URLs embed the reserved
    // port.
    mdsConfigPort = MdsTestUtil.acquirePort(mdsTestPort); 
    RbacClusters.Config rbacConfig =
        new RbacClusters.Config()
          .users(BROKER_USER, Collections.emptyList())
          .withLdapGroups()
          .overrideMetadataBrokerConfig(
              "super.users", "User:ANONYMOUS")
          .overrideMetadataBrokerConfig(
              "confluent.metadata.server.listeners", "https://0.0.0.0:" + mdsConfigPort)
          .overrideMetadataBrokerConfig(
              "confluent.metadata.server.advertised.listeners", "https://localhost:" + mdsConfigPort);

    sslConfigs = new SslConfigs();
    Map<String, String> sslServerConfigs = sslConfigs.serverConfigs();
    // Confluent server uses prefix "confluent.metadata.server." for these configs
    sslServerConfigs.forEach(
        (key, value) -> rbacConfig.overrideMetadataBrokerConfig(
            "confluent.metadata.server." + key, value));

    rbacClusters = new RbacClusters(rbacConfig);
    // Looked up only after the clusters exist, since it comes from the running instance.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // Puts two users into separate LDAP groups.
    rbacClusters.updateUserGroup("Alice", GROUP_1);
    rbacClusters.updateUserGroup("Bob", GROUP_2);
    
    // Initialize RestAuthorizer with confluent.* configs
    Map<String, Object> restAuthorizerConfig = new HashMap<>();
    restAuthorizerConfig.put("confluent.metadata.bootstrap.server.urls", "https://localhost:" + actualMdsPort);
    // Add SSL client configs
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    // RestAuthorizer receives the SSL client keys unprefixed, while aclClient below receives the
    // same keys under the "confluent.metadata." prefix.
    restAuthorizerConfig.putAll(sslClientConfigs);
    restAuthorizer = new RestAuthorizer();
    restAuthorizer.configure(restAuthorizerConfig);
    
    // MdsAclClient expects all configs to be in confluent.metadata.* namespace
    Map<String, Object> aclClientConfig = new HashMap<>();
    aclClientConfig.put("confluent.metadata.bootstrap.server.urls", "https://localhost:" + actualMdsPort);
    sslClientConfigs = sslConfigs.clientConfigs();
    sslClientConfigs.forEach(
        (key, value) -> aclClientConfig.put(
            "confluent.metadata." + key, value));
    aclClient = new MdsAclClient();
    aclClient.configure(aclClientConfig);
  }
  
  @AfterClass
  public static void tearDown() throws Exception {
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(Integer.parseInt(mdsConfigPort));
  }
  
  @Test
  public void aclRestClientTest() {
    // A unique suffix keeps each principal's ACLs apart from those of other runs that share the
    // cluster.
    KafkaPrincipal testPrincipal1 =
        new KafkaPrincipal("User", "TestUser-" + TestIndependenceUtil.getUniqueInteger());
    KafkaPrincipal testPrincipal2 =
        new KafkaPrincipal("User", "TestUser-" + TestIndependenceUtil.getUniqueInteger());

    Scope scope =  Scope.kafkaClusterScope(CLUSTER);
    AuthorizeRequest topicReadAuthorizeRequest1 = new AuthorizeRequest(testPrincipal1.toString(), "192.168.9.1",
        Collections.singletonList(
            new Action(Scope.kafkaClusterScope(CLUSTER), new ResourceType("Topic"), "TopicA", new Operation("Read"))));
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest1, AuthorizeResult.DENIED);

    ResourcePattern topicAResource = new ResourcePattern(new ResourceType("Topic"), "TopicA", PatternType.LITERAL);
    AclRule readRule =
        new AclRule(testPrincipal1, PermissionType.ALLOW, "192.168.9.1", new Operation("Read"));
    // ResourcePattern.to converts the authorizer pattern into the Kafka pattern that AclBinding
    // needs.
    AclBinding aclBinding1 = new AclBinding(ResourcePattern.to(topicAResource), readRule.toAccessControlEntry());
    CreateAclsRequest createAclRequest1 = new CreateAclsRequest(scope, Collections.singletonList(aclBinding1));
    aclClient.createAcls(createAclRequest1);
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest1, AuthorizeResult.ALLOWED);

    // A PREFIXED pattern "Topic" matches "TopicA", and host "*" matches any host, so the second
    // principal is allowed by prefix alone.
    ResourcePattern prefixResource = new ResourcePattern(new ResourceType("Topic"), "Topic", PatternType.PREFIXED);
    AclRule prefixReadRule =
        new AclRule(testPrincipal2, PermissionType.ALLOW, "*", new Operation("Read"));
    AclBinding aclBinding2 = new AclBinding(ResourcePattern.to(prefixResource), prefixReadRule.toAccessControlEntry());
    CreateAclsRequest createAclRequest2 = new CreateAclsRequest(scope, Collections.singletonList(aclBinding2));
    aclClient.createAcls(createAclRequest2);
    AuthorizeRequest topicReadAuthorizeRequest2 = new AuthorizeRequest(testPrincipal2.toString(), "192.168.9.1",
        Collections.singletonList(
            new Action(Scope.kafkaClusterScope(CLUSTER), new ResourceType("Topic"), "TopicA", new Operation("Read"))));
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest2, AuthorizeResult.ALLOWED);
    
    // This binding is never checked through the authorizer; it exists so that listing and deleting
    // cover three bindings of different resource types.
    ResourcePattern clusterResource = new ResourcePattern(new ResourceType("Cluster"), "kafka-cluster", PatternType.LITERAL);
    AclRule clusterRule =
        new AclRule(testPrincipal2, PermissionType.ALLOW, "*", new Operation("All"));
    AclBinding aclBinding3 = new AclBinding(ResourcePattern.to(clusterResource), clusterRule.toAccessControlEntry());
    CreateAclsRequest createAclRequest3 = new CreateAclsRequest(scope, Collections.singletonList(aclBinding3));
    aclClient.createAcls(createAclRequest3);
    Set<AclBinding> expectedBindings = new HashSet<>();
    expectedBindings.add(aclBinding1);
    expectedBindings.add(aclBinding2);
    expectedBindings.add(aclBinding3);

    // Describing with AclBindingFilter.ANY returns every binding in the scope, so this equality
    // holds only if the scope holds exactly these three.
    Assert.assertEquals(expectedBindings, new HashSet<>(allBindings(scope)));
    // toFilter yields a filter that matches just aclBinding1; resultMap is keyed by that same
    // filter, so the lookup uses it again.
    DeleteAclsRequest deleteAclRequest1 = new DeleteAclsRequest(scope, Collections.singletonList(aclBinding1.toFilter()));
    DeleteAclsResult deleteAclsResult = aclClient.deleteAcls(deleteAclRequest1);
    Assert.assertEquals(Collections.singleton(aclBinding1),
        new HashSet<>(deleteAclsResult.resultMap.get(aclBinding1.toFilter()).aclBindings));
    Set<AclBinding> expectedBindings2 = new HashSet<>();
    expectedBindings2.add(aclBinding2);
    expectedBindings2.add(aclBinding3);
    Assert.assertEquals(expectedBindings2, new HashSet<>(allBindings(scope)));

    // ANY removes the two remaining bindings, and the result lists what was deleted, so it must
    // equal expectedBindings2.
    DeleteAclsRequest deleteAclRequest2 = new DeleteAclsRequest(scope, Collections.singletonList(AclBindingFilter.ANY));
    DeleteAclsResult deleteAclsResult2 = aclClient.deleteAcls(deleteAclRequest2);
    Assert.assertEquals(expectedBindings2,
        new HashSet<>(deleteAclsResult2.resultMap.get(AclBindingFilter.ANY).aclBindings));
    Assert.assertTrue(allBindings(scope).isEmpty());
  }

  /**
   * Passes only if a RuntimeException escapes; the short 200 ms and 600 ms timeouts keep a failing
   * connection from stalling the test.
   */
  @Test(expectedExceptions = RuntimeException.class)
  public void testWithBadClientCertificate() throws Exception {
    Map<String, Object> aclClientConfig = new HashMap<>();
    aclClientConfig.put(
            "confluent.metadata.bootstrap.server.urls", "https://localhost:" + actualMdsPort);
    aclClientConfig.put("confluent.metadata.request.timeout.ms", 200);
    aclClientConfig.put("confluent.metadata.http.request.timeout.ms", 600);

    // sslClientConfigs has an untrusted client certificate
    Map<String, String> sslClientConfigs = sslConfigs.untrustedClientConfigs();

    sslClientConfigs.forEach(
        (key, value) -> aclClientConfig.put(
            "confluent.metadata." + key, value));
    // Overwrites the shared static aclClient with the untrusted one.
    aclClient = new MdsAclClient();
    aclClient.configure(aclClientConfig);

    Scope scope =  Scope.kafkaClusterScope(CLUSTER);
    // allBindings already calls describeAcls through the untrusted client, so the expected
    // exception can come from that call before createAcls runs.
    CreateAclsRequest createAclRequest = new CreateAclsRequest(scope, allBindings(scope));
    aclClient.createAcls(createAclRequest);
  }

  /**
   * Lists every binding in the scope through the current aclClient.
   */
  private Collection<AclBinding> allBindings(Scope scope) {
    AclFilter describeAclRequest = new AclFilter(scope, AclBindingFilter.ANY);
    return aclClient.describeAcls(describeAclRequest);
  }

  /**
   * Parses the request's string principal back into a KafkaPrincipal, sends its single action and
   * asserts exactly one result equal to expectedResult.
   */
  private void verifySingletonAuthorizeCall(AuthorizeRequest authorizeRequest,
      AuthorizeResult expectedResult) {
    List<AuthorizeResult> results = restAuthorizer.authorize(SecurityUtils.parseKafkaPrincipal(authorizeRequest.userPrincipal),
        authorizeRequest.host, authorizeRequest.actions);
    Assert.assertEquals(1, results.size());
    Assert.assertEquals(expectedResult, results.get(0));
  }
}
