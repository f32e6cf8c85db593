/*
 * Exercises SecurityMetadataAuthorizer against a started EmbeddedAuthorizer whose mock RBAC
 * provider is fed role and ACL bindings straight into its DefaultAuthCache. setUp configures and
 * starts the embedded authorizer for clusterA, pulls the cache out of the MOCK_RBAC provider and
 * wraps the authorizer with metadataCluster as its scope. Each test then writes bindings with
 * RbacTestUtils and checks which calls return, return false or throw AuthorizationException. A
 * SecurityContext mock stands for the calling user, while a KafkaPrincipal argument, where one is
 * passed, is the user whose actions are being checked.
 */
package io.confluent.rbacapi;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.security.auth.provider.ConfluentProvider;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.test.utils.RbacTestUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;
import org.eclipse.jetty.security.AbstractLoginService;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

public class SecurityMetadataAuthorizerTest {

  /**
   * setUp stubs each context to report a Jetty UserPrincipal named Alice or Bob, matching the
   * names of the User principals below.
   */
  @Mock
  private SecurityContext aliceContext;
  @Mock
  private SecurityContext bobContext;

  /**
   * The three scopes share the testOrg organization and differ only in Kafka cluster, so a test
   * can grant on one cluster and expect denial on another.
   */
  private final Scope clusterA = new Scope.Builder("testOrg").withKafkaCluster("clusterA").build();
  private final Scope clusterB = new Scope.Builder("testOrg").withKafkaCluster("clusterB").build();
  /**
   * Passed to SecurityMetadataAuthorizer as its scope; the overloads without a Scope argument are
   * checked against it in testSecurityMetadataAccessDefaultScope.
   */
  private final Scope metadataCluster =
      new Scope.Builder("testOrg").withKafkaCluster("metadataCluster").build();
  private final KafkaPrincipal alice = new KafkaPrincipal("User", "Alice");
  private final KafkaPrincipal bob = new KafkaPrincipal("User", "Bob");
  private final ResourcePattern topicResource =
      new ResourcePattern(new ResourceType("Topic"), "testtopic", PatternType.LITERAL);
  /**
   * Prefixed pattern "test" covers "testtopic" but not "sometopic", which is why ownership of it
   * grants access to one topic and not the other in the tests below.
   */
  private final ResourcePattern topicPrefix =
      new ResourcePattern(new ResourceType("Topic"), "test", PatternType.PREFIXED);
  /**
   * Single-action lists on testtopic, used where a call must stay inside the owned "test" prefix.
   */
  private final List<Action> topicRead = Collections.singletonList(
      new Action(clusterA, new ResourceType("Topic"), "testtopic", new Operation("Read")));
  private final List<Action> topicWrite = Collections.singletonList(
      new Action(clusterA, new ResourceType("Topic"), "testtopic", new Operation("Write")));

  private EmbeddedAuthorizer embeddedAuthorizer;
  private DefaultAuthCache authCache;
  private SecurityMetadataAuthorizer metadataAuthorizer;

  @Before
  public void setUp() throws Exception {
    // Must run before the stubbing below, since the @Mock fields are null until it does.
    MockitoAnnotations.initMocks(this);
    Mockito.when(aliceContext.getUserPrincipal())
        .thenReturn(new AbstractLoginService.UserPrincipal("Alice", null));
    Mockito.when(bobContext.getUserPrincipal())
        .thenReturn(new AbstractLoginService.UserPrincipal("Bob", null));

    embeddedAuthorizer = new EmbeddedAuthorizer();
    Map<String, Object> props = new HashMap<>();
    // Only the MOCK_RBAC provider is enabled; the same name fetches it back after start.
    props.put("confluent.authorizer.access.rule.providers", "MOCK_RBAC");
    props.put("confluent.metadata.server.listeners", "http://127.0.0.1:8090");
    props.put("bootstrap.servers", "localhost:9092");
    props.put("confluent.security.event.logger.exporter.kafka.topic.create", "false");
    embeddedAuthorizer.configure(props);
    ConfluentAuthorizerServerInfo authServerInfo =
        KafkaTestUtils.serverInfo("clusterA", SecurityProtocol.PLAINTEXT);
    embeddedAuthorizer.configureServerInfo(authServerInfo);
    // get() blocks until the start future completes, so every test runs against a started
    // authorizer; the empty lambda is a no-op callback.
    embeddedAuthorizer.start(authServerInfo, props, () -> { }).get();

    ConfluentProvider rbacProvider =
        (ConfluentProvider) embeddedAuthorizer.accessRuleProvider("MOCK_RBAC");
    // The casts assume the MOCK_RBAC provider is a ConfluentProvider backed by a DefaultAuthCache;
    // any other setup fails here with ClassCastException.
    authCache = (DefaultAuthCache) rbacProvider.authStore().authCache();
    metadataAuthorizer = new SecurityMetadataAuthorizer(embeddedAuthorizer, metadataCluster);
  }

  @After
  public void tearDown() throws Exception {
    // The null guard covers a setUp that failed before the authorizer was built; closing comes
    // before the thread check so that check runs after shutdown.
    if (embeddedAuthorizer != null) {
      embeddedAuthorizer.close();
    }
    KafkaTestUtils.verifyThreadCleanup();
  }

  @Test
  public void testAuthorizeRequest() throws Exception {
    // DeveloperRead on the literal testtopic only, in clusterA.
    RbacTestUtils.updateRoleBinding(authCache, alice, "DeveloperRead",
        clusterA, Collections.singleton(topicResource));
    List<Action> actions = Arrays.asList(
        new Action(clusterA, new ResourceType("Topic"), "sometopic", new Operation("Read")),
        new Action(clusterA, new ResourceType("Topic"), "testtopic", new Operation("Read")),
        new Action(clusterA, new ResourceType("Topic"), "sometopic", new Operation("Describe")),
        new Action(clusterA, new ResourceType("Topic"), "testtopic", new Operation("Describe")));
    // A user may check their own actions whatever the outcome: Alice can read testtopic only and
    // Bob has no bindings at all, yet neither call throws.
    metadataAuthorizer.authorizeAuthorizeRequest(aliceContext, alice, actions);
    metadataAuthorizer.authorizeAuthorizeRequest(bobContext, bob, actions);
    // Checking another user's actions is refused while the caller lacks UserAdmin.
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeAuthorizeRequest(aliceContext, bob, actions));

    RbacTestUtils.updateRoleBinding(authCache, alice, "UserAdmin",
        clusterA, Collections.emptySet());
    // With UserAdmin on clusterA Alice can now check Bob's actions, but Bob, still without
    // bindings, cannot check Alice's.
    metadataAuthorizer.authorizeAuthorizeRequest(aliceContext, bob, actions);
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeAuthorizeRequest(bobContext, alice, actions));
  }

  @Test
  public void testResourceOwnerAuthorize() throws Exception {
    RbacTestUtils.updateRoleBinding(authCache, alice, "ResourceOwner",
        clusterA, Collections.singleton(topicPrefix));
    metadataAuthorizer.authorizeAuthorizeRequest(aliceContext, alice, topicRead);
    // Owning the "test" prefix is enough for Alice to check Bob's write on testtopic, the single
    // action lying inside her prefix.
    metadataAuthorizer.authorizeAuthorizeRequest(aliceContext, bob, topicWrite);

    List<Action> actions = Arrays.asList(
        new Action(clusterA, new ResourceType("Topic"), "sometopic", new Operation("Read")),
        new Action(clusterA, new ResourceType("Topic"), "testtopic", new Operation("Read")),
        new Action(clusterA, new ResourceType("Topic"), "sometopic",
            new Operation("DescribeConfigs")),
        new Action(clusterA, new ResourceType("Topic"), "testtopic",
            new Operation("DescribeConfigs")));
    metadataAuthorizer.authorizeAuthorizeRequest(aliceContext, alice, actions);
    metadataAuthorizer.authorizeAuthorizeRequest(bobContext, bob, actions);
    // Both cross-user checks fail: Bob owns nothing, and Alice's list, unlike topicWrite, also
    // names sometopic, which lies outside her prefix.
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeAuthorizeRequest(bobContext, alice, actions));
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeAuthorizeRequest(aliceContext, bob, actions));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testPrefixedResourceAuthorize() throws Exception {
    // An Action built from a PREFIXED pattern is rejected with IllegalArgumentException; because
    // Alice has no bindings, getting this exception rather than AuthorizationException requires
    // the pattern check to come before any access check.
    Action action = new Action(clusterA, topicPrefix, new Operation("Read"));
    metadataAuthorizer.authorizeAuthorizeRequest(aliceContext,
        bob, Collections.singletonList(action));
  }

  @Test
  public void testSecurityMetadataAccess() throws Exception {
    // With no bindings Alice cannot describe security metadata in clusterA.
    verifyAuthorizationFailure(() -> metadataAuthorizer.authorizeSecurityMetadataAccess(
        aliceContext, clusterA, SecurityMetadataAuthorizer.DESCRIBE));
    RbacTestUtils.updateRoleBinding(authCache, alice, "UserAdmin",
        clusterA, Collections.emptySet());
    // UserAdmin on clusterA grants both DESCRIBE and ALTER there, and neither in clusterB.
    metadataAuthorizer.authorizeSecurityMetadataAccess(
        aliceContext, clusterA, SecurityMetadataAuthorizer.DESCRIBE);
    verifyAuthorizationFailure(() -> metadataAuthorizer.authorizeSecurityMetadataAccess(
        aliceContext, clusterB, SecurityMetadataAuthorizer.DESCRIBE));
    metadataAuthorizer.authorizeSecurityMetadataAccess(
        aliceContext, clusterA, SecurityMetadataAuthorizer.ALTER);
    verifyAuthorizationFailure(() -> metadataAuthorizer.authorizeSecurityMetadataAccess(
        aliceContext, clusterB, SecurityMetadataAuthorizer.ALTER));
  }

  @Test
  public void testSecurityMetadataAccessDefaultScope() throws Exception {
    // The overload without a scope uses metadataCluster, so only a UserAdmin binding on that scope
    // lets the later call pass.
    verifyAuthorizationFailure(() -> metadataAuthorizer.authorizeSecurityMetadataAccess(
        aliceContext, SecurityMetadataAuthorizer.DESCRIBE));
    RbacTestUtils.updateRoleBinding(authCache, alice, "UserAdmin",
        metadataCluster, Collections.emptySet());
    metadataAuthorizer.authorizeSecurityMetadataAccess(
        aliceContext, SecurityMetadataAuthorizer.DESCRIBE);
  }

  @Test
  public void testResourcePatternAccess() throws Exception {
    RbacTestUtils.updateRoleBinding(authCache, alice, "ResourceOwner",
        clusterA, Collections.singleton(topicPrefix));

    // Prefix ownership covers both the literal testtopic and the prefix pattern itself for
    // DESCRIBE_ACCESS, but not the same topic in clusterB nor sometopic.
    metadataAuthorizer.authorizeResourceAccess(aliceContext, clusterA,
        Collections.singleton(topicResource), SecurityMetadataAuthorizer.DESCRIBE_ACCESS);
    metadataAuthorizer.authorizeResourceAccess(aliceContext, clusterA,
        Collections.singleton(topicPrefix), SecurityMetadataAuthorizer.DESCRIBE_ACCESS);
    verifyAuthorizationFailure(() -> metadataAuthorizer.authorizeResourceAccess(
        aliceContext, clusterB, Collections.singleton(topicResource),
        SecurityMetadataAuthorizer.DESCRIBE_ACCESS));
    Collection<ResourcePattern> anotherResource = Collections.singleton(new ResourcePattern(
        new ResourceType("Topic"), "sometopic", PatternType.LITERAL));
    verifyAuthorizationFailure(() -> metadataAuthorizer.authorizeResourceAccess(
        aliceContext, clusterA, anotherResource, SecurityMetadataAuthorizer.DESCRIBE_ACCESS));

    // UserAdmin on clusterB, bound to the "test" prefix, grants ALTER_ACCESS there for both the
    // literal topic and the prefix.
    RbacTestUtils.updateRoleBinding(authCache, alice, "UserAdmin",
        clusterB, Collections.singleton(topicPrefix));
    metadataAuthorizer.authorizeResourceAccess(aliceContext, clusterB,
        Collections.singleton(topicResource), SecurityMetadataAuthorizer.ALTER_ACCESS);
    metadataAuthorizer.authorizeResourceAccess(aliceContext, clusterB,
        Collections.singleton(topicPrefix), SecurityMetadataAuthorizer.ALTER_ACCESS);
  }

  @Test
  public void testResourcePatternFilterAccess() throws Exception {
    ResourceType topicType = new ResourceType("Topic");
    // A filter with PatternType.ANY matches patterns of any type with this name; it passes
    // ALTER_ACCESS below under ownership of the "test" prefix, while the literal sometopic filter
    // does not.
    ResourcePatternFilter topic1 =
        new ResourcePatternFilter(topicType, "testtopic", PatternType.ANY);
    ResourcePatternFilter topic2 =
        new ResourcePatternFilter(topicType, "sometopic", PatternType.LITERAL);

    RbacTestUtils.updateRoleBinding(authCache, alice, "ResourceOwner",
        clusterA, Collections.singleton(topicPrefix));

    // Filters made from the owned patterns themselves pass ALTER_ACCESS.
    metadataAuthorizer.authorizeFilteredAccess(aliceContext, clusterA,
        Collections.singleton(topicResource.toFilter()),
        SecurityMetadataAuthorizer.ALTER_ACCESS);
    metadataAuthorizer.authorizeFilteredAccess(aliceContext, clusterA,
        Collections.singleton(topicPrefix.toFilter()), SecurityMetadataAuthorizer.ALTER_ACCESS);
    metadataAuthorizer.authorizeFilteredAccess(aliceContext, clusterA,
        Collections.singleton(topic1), SecurityMetadataAuthorizer.ALTER_ACCESS);
    verifyAuthorizationFailure(() -> metadataAuthorizer.authorizeFilteredAccess(
          aliceContext, clusterA,
          Collections.singleton(topic2), SecurityMetadataAuthorizer.ALTER_ACCESS));

    RbacTestUtils.updateRoleBinding(authCache, alice, "UserAdmin",
        clusterA, Collections.emptySet());
    // UserAdmin on clusterA with no resource list allows DESCRIBE_ACCESS even for sometopic, which
    // Alice does not own.
    metadataAuthorizer.authorizeFilteredAccess(aliceContext, clusterA,
        Collections.singleton(topic2), SecurityMetadataAuthorizer.DESCRIBE_ACCESS);

    // Bob owns the literal "*" topic name, which lets him ALTER the sometopic filter.
    RbacTestUtils.updateRoleBinding(authCache, bob, "ResourceOwner",
        clusterA, Collections.singleton(new ResourcePattern(topicType, "*", PatternType.LITERAL)));
    metadataAuthorizer.authorizeFilteredAccess(bobContext, clusterA,
        Collections.singleton(topic2), SecurityMetadataAuthorizer.ALTER_ACCESS);

    // UserAdmin is allowed describe of all topics
    ResourcePatternFilter nullName =
        new ResourcePatternFilter(topicType, null, PatternType.LITERAL);
    metadataAuthorizer.authorizeFilteredAccess(aliceContext, clusterA,
        Collections.singleton(nullName), SecurityMetadataAuthorizer.DESCRIBE_ACCESS);
    // A filter with a null name is denied to Bob's ALTER_ACCESS despite the "*" ownership, while
    // Alice's UserAdmin describe of the same filter passed just above.
    verifyAuthorizationFailure(() -> metadataAuthorizer.authorizeFilteredAccess(
        bobContext, clusterA,
        Collections.singleton(nullName), SecurityMetadataAuthorizer.ALTER_ACCESS));
  }

  @Test
  public void testAclSecurityMetadataAccess() {
    // aclAccess answers with a boolean while authorizeAclAccess throws; both take the operation
    // and the matching access constant, and with no bindings describe is false.
    Assert.assertFalse(metadataAuthorizer.aclAccess(aliceContext, clusterA, topicResource,
        SecurityMetadataAuthorizer.DESCRIBE, SecurityMetadataAuthorizer.DESCRIBE_ACCESS));
    RbacTestUtils.updateRoleBinding(authCache, alice, "UserAdmin", clusterA, Collections.emptySet());

    // UserAdmin on clusterA lets Alice describe ACLs there but not in clusterB.
    Assert.assertTrue(metadataAuthorizer.aclAccess(aliceContext, clusterA, topicResource,
        SecurityMetadataAuthorizer.DESCRIBE, SecurityMetadataAuthorizer.DESCRIBE_ACCESS));
    Assert.assertFalse(metadataAuthorizer.aclAccess(aliceContext, clusterB, topicResource,
        SecurityMetadataAuthorizer.DESCRIBE, SecurityMetadataAuthorizer.DESCRIBE_ACCESS));

    // The same binding also covers ALTER in clusterA, with clusterB still refused.
    metadataAuthorizer.authorizeAclAccess(aliceContext, clusterA, topicResource,
        SecurityMetadataAuthorizer.ALTER, SecurityMetadataAuthorizer.ALTER_ACCESS);
    verifyAuthorizationFailure(
        () -> metadataAuthorizer.authorizeAclAccess(aliceContext, clusterB,
            topicResource, SecurityMetadataAuthorizer.ALTER,
            SecurityMetadataAuthorizer.ALTER_ACCESS));
  }

  @Test
  public void testAclResourcePatternAccess() {

    RbacTestUtils.updateRoleBinding(authCache, alice, "ResourceOwner",
        clusterA, Collections.singleton(topicPrefix));

    // Prefix ownership allows describing ACLs on both the literal topic and the prefix in
    // clusterA, but not in clusterB nor on sometopic.
    Assert.assertTrue(metadataAuthorizer.aclAccess(aliceContext, clusterA,
        topicResource, SecurityMetadataAuthorizer.DESCRIBE,
        SecurityMetadataAuthorizer.DESCRIBE_ACCESS));
    Assert.assertTrue(metadataAuthorizer.aclAccess(aliceContext, clusterA,
        topicPrefix, SecurityMetadataAuthorizer.DESCRIBE,
        SecurityMetadataAuthorizer.DESCRIBE_ACCESS));
    Assert.assertFalse(metadataAuthorizer.aclAccess(aliceContext, clusterB,
        topicResource, SecurityMetadataAuthorizer.DESCRIBE, SecurityMetadataAuthorizer.DESCRIBE_ACCESS));

    ResourcePattern anotherResource = new ResourcePattern(
        new ResourceType("Topic"), "sometopic", PatternType.LITERAL);
    Assert.assertFalse(metadataAuthorizer.aclAccess(aliceContext,
        clusterA, anotherResource, SecurityMetadataAuthorizer.DESCRIBE,
        SecurityMetadataAuthorizer.DESCRIBE_ACCESS));

    // UserAdmin on clusterB bound to the prefix allows altering ACLs there for both patterns.
    RbacTestUtils.updateRoleBinding(authCache, alice, "UserAdmin",
        clusterB, Collections.singleton(topicPrefix));
    metadataAuthorizer.authorizeAclAccess(aliceContext, clusterB,
        topicResource, SecurityMetadataAuthorizer.ALTER, SecurityMetadataAuthorizer.ALTER_ACCESS);
    metadataAuthorizer.authorizeAclAccess(aliceContext, clusterB,
        topicPrefix, SecurityMetadataAuthorizer.ALTER, SecurityMetadataAuthorizer.ALTER_ACCESS);
  }

  @Test
  public void testAclWithClusterAcl() {
    // Without any ACLs, alice has no access
    Assert.assertFalse(metadataAuthorizer.aclAccess(aliceContext, clusterA, topicResource,
        SecurityMetadataAuthorizer.DESCRIBE, SecurityMetadataAuthorizer.DESCRIBE_ACCESS));

    // Grant cluster permission to describe
    ResourcePattern clusterResource = new ResourcePattern(
        new ResourceType(org.apache.kafka.common.resource.ResourceType.CLUSTER.name()), "kafka-cluster",
        PatternType.LITERAL);
    AclRule describe = new AclRule(alice, PermissionType.ALLOW, "127.0.0.1", new Operation("Describe"));
    RbacTestUtils.updateAclBinding(authCache, clusterResource, clusterA, Collections.singleton(describe));

    // Describe is allowed in the cluster, but alter is not allowed
    Assert.assertTrue(metadataAuthorizer.aclAccess(aliceContext, clusterA, topicResource,
        SecurityMetadataAuthorizer.DESCRIBE, SecurityMetadataAuthorizer.DESCRIBE_ACCESS));
    // Describe granted in clusterA does not reach clusterB, and it does not cover Alter there
    // either.
    Assert.assertFalse(metadataAuthorizer.aclAccess(aliceContext, clusterB, topicResource,
        SecurityMetadataAuthorizer.DESCRIBE, SecurityMetadataAuthorizer.DESCRIBE_ACCESS));
    verifyAuthorizationFailure(
        () -> metadataAuthorizer.authorizeAclAccess(aliceContext, clusterB, topicResource,
            SecurityMetadataAuthorizer.ALTER,
            SecurityMetadataAuthorizer.ALTER_ACCESS));

    // Now grant permission to alter as well.
    AclRule alter = new AclRule(alice, PermissionType.ALLOW, "127.0.0.1", new Operation("Alter"));
    // The Alter ACL is bound in clusterB, after which altering ACLs there passes for both the
    // literal topic and the prefix.
    RbacTestUtils.updateAclBinding(authCache, clusterResource, clusterB, Collections.singleton(alter));

    metadataAuthorizer.authorizeAclAccess(aliceContext, clusterB, topicResource,
        SecurityMetadataAuthorizer.ALTER, SecurityMetadataAuthorizer.ALTER_ACCESS);
    metadataAuthorizer.authorizeAclAccess(aliceContext, clusterB, topicPrefix,
        SecurityMetadataAuthorizer.ALTER, SecurityMetadataAuthorizer.ALTER_ACCESS);
  }

  /**
   * Runs the call and requires it to throw AuthorizationException; any other exception propagates
   * and fails the test.
   */
  private void verifyAuthorizationFailure(Runnable runnable) {
    try {
      runnable.run();
      // Assert.fail throws AssertionError, which the catch below does not match, so a call that
      // returns normally fails the test.
      Assert.fail("Authorization did not fail");
    } catch (AuthorizationException e) {
      // expected exception
    }
  }
}
