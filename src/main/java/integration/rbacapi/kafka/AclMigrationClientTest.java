/*
 * Integration test that checks whether ACLs held by a ZooKeeper-backed Kafka cluster and by a
 * metadata cluster show up in the metadata service (MDS), and whether they stay in step as ACLs
 * are created and deleted. setUp starts LDAP, seeds both clusters with the same bindings and the
 * migration settings, grants ClusterAdmin on both, and builds one MDS ACL REST client and two
 * admin clients, all held in static fields. The single test runs verifyAclMigration on the
 * metadata cluster, then on the Kafka cluster, then verifyZKUpdatesOnMigrationEnabledBroker. Each
 * check compares the broker's describeAcls set with the set MDS reports, polling MDS until they
 * match. The order matters because the last check starts from the ACLs the Kafka-cluster run left
 * behind.
 */
package integration.rbacapi.kafka;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.security.auth.client.acl.MdsAclClient;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kafka.security.authorizer.AclAuthorizer;
import kafka.server.KafkaConfig;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.test.TestUtils;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

@Test(groups = "classParallelTests")
public class AclMigrationClientTest {

  /**
   * CLUSTER_ADMIN is created in LDAP, granted ClusterAdmin on both clusters, and is the principal
   * every admin client connects as.
   */
  private static final String CLUSTER_ADMIN = "clusterAdmin";
  private static final String BROKER_USER = "kafka";

  private static LdapServer ldapServer;
  private static RbacClusters rbacClusters;

  private static int mdsTestPort;
  private static int actualMdsPort;
  private static Scope kafkaScope;
  private static Scope mdsServerScope;

  /**
   * Holds only the MDS bootstrap URL. It is static and mutable and is filled in setUp before
   * MdsAclClient.configure reads it.
   */
  private static final Map<String, Object> restUtilsConfig = new HashMap<>();
  private static MdsAclClient mdsAclClient ;
  private static AdminClient mdsAdminClient;
  private static AdminClient kafkaAdminClient;

  @BeforeClass
  public static void setUp() throws Throwable {
    // The acquired port is released in tearDown.
    mdsTestPort = Integer.parseInt(
        MdsTestUtil.acquirePort(8090));
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUsers(BROKER_USER, CLUSTER_ADMIN);
    RbacClusters.Config rbacConfig = KafkaConfigTool.justLDAP(actualLdapPort, mdsTestPort,
        BROKER_USER, Collections.singletonList(CLUSTER_ADMIN));
    // Both clusters get equal bindings because prepareAclBindings builds an equal list on each
    // call, and verifyAclMigration asserts that each cluster starts with exactly that list. The
    // metadata broker's ANONYMOUS super user and NONE authentication pair with MdsAclClient being
    // configured with a URL only. The batch size of 3 is smaller than the eight seeded bindings.
    rbacConfig.withMetadataBrokerAcls(prepareAclBindings())
        .withBrokerAcls(prepareAclBindings())
        .overrideMetadataBrokerConfig("super.users", "User:ANONYMOUS")
        .overrideMetadataBrokerConfig("confluent.metadata.server.authentication.method", "NONE")
        .overrideMetadataBrokerConfig("confluent.authorizer.migrate.acls.from.zk", "true")
        .overrideBrokerConfig("confluent.authorizer.migrate.acls.from.zk", "true")
        .overrideBrokerConfig("confluent.authorizer.acl.migration.batch.size", "3");

    rbacClusters = new RbacClusters(rbacConfig);

    // The port actually in use is looked up after the clusters start, and it, not mdsTestPort,
    // goes into the REST URL.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // These scopes tell MDS which cluster's bindings to return in bindingsFromMds.
    mdsServerScope = Scope.kafkaClusterScope(rbacClusters.metadataClusterId());
    kafkaScope = Scope.kafkaClusterScope(rbacClusters.kafkaClusterId());

    // Roles are assigned before the admin clients are built, so the clients can describe, create
    // and delete ACLs on both clusters.
    rbacClusters.assignRole("User", CLUSTER_ADMIN, "ClusterAdmin", rbacClusters.metadataClusterId(), Collections.emptySet());
    rbacClusters.assignRole("User", CLUSTER_ADMIN, "ClusterAdmin", rbacClusters.kafkaClusterId(), Collections.emptySet());

    restUtilsConfig.put("confluent.metadata.bootstrap.server.urls", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST +  ":" + actualMdsPort);

    mdsAclClient = new MdsAclClient();
    mdsAclClient.configure(restUtilsConfig);

    KafkaTestUtils.ClientBuilder mdsClientBuilder = rbacClusters.mdsClientBuilder(CLUSTER_ADMIN);
    mdsAdminClient = mdsClientBuilder.buildAdminClient();

    KafkaTestUtils.ClientBuilder clientBuilder = rbacClusters.clientBuilder(CLUSTER_ADMIN);
    kafkaAdminClient = clientBuilder.buildAdminClient();
  }

  /**
   * Clients are closed before LDAP and the clusters stop, and the port is released last.
   */
  @AfterClass
  public static void tearDown() {
    Utils.closeQuietly(mdsAdminClient, "mdsAdminClient");
    Utils.closeQuietly(kafkaAdminClient, "kafkaAdminClient");
    Utils.closeQuietly(mdsAclClient, "mdsAclClient");
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(mdsTestPort);
  }

  /**
   * The runs share cluster state, so the ZooKeeper check must come after the Kafka-cluster run.
   */
  @Test
  public void aclMigrationTest() throws Throwable {
    verifyAclMigration(mdsAdminClient, mdsServerScope);
    verifyAclMigration(kafkaAdminClient, kafkaScope);
    verifyZKUpdatesOnMigrationEnabledBroker();
  }

  /**
   * Example for one cluster: it starts with the 8 seeded bindings, 5 are added for 13, and 3 are
   * removed for 10. Each stage checks the broker's view directly, then polls MDS until it reports
   * the same set.
   */
  private void verifyAclMigration(AdminClient adminClient, Scope scope) throws Exception {
    // check if we have the expected binding in Kafka
    Collection<AclBinding> initialBindings = adminClient.describeAcls(AclBindingFilter.ANY).values().get();
    Assert.assertEquals(new HashSet<>(prepareAclBindings()), new HashSet<>(initialBindings));

    // The lambdas below capture this set and read its current contents, so every later addAll or
    // removeAll changes what each waitForCondition expects.
    Set<AclBinding> expectedBindings = new HashSet<>(initialBindings);
    // check if we have the expected binding in MDS
    TestUtils.waitForCondition(() -> expectedBindings.equals(
        new HashSet<>(bindingsFromMds(scope))), "acls are not updated");

    List<AclBinding> toCreate = new LinkedList<>();
    toCreate.add(createAclBinding("test1", "user1"));
    toCreate.add(createAclBinding("test1", "user2"));
    toCreate.add(createAclBinding("test2", "user4"));
    toCreate.add(createAclBinding("test3", "user5"));
    toCreate.add(createAclBinding("test3", "user6"));
    // all().get() blocks until the create finishes, so the describe that follows sees the new ACLs
    // at once, while MDS is still polled.
    adminClient.createAcls(toCreate).all().get();
    expectedBindings.addAll(toCreate);

    Set<AclBinding> actualBindings = new HashSet<>(
        adminClient.describeAcls(AclBindingFilter.ANY).values().get());
    Assert.assertEquals(expectedBindings, actualBindings);

    TestUtils.waitForCondition(() -> expectedBindings.equals(
        new HashSet<>(bindingsFromMds(scope))), "acls are not updated");

    List<AclBinding> toDelete = new LinkedList<>();
    toDelete.add(createAclBinding("test1", "user1"));
    toDelete.add(createAclBinding("test2", "user4"));
    toDelete.add(createAclBinding("test3", "user6"));
    // Each filter comes from an exact binding, so only those three match. createAclBinding returns
    // equal bindings for equal arguments, so removeAll drops the same entries from the expected
    // set.
    adminClient.deleteAcls(toDelete.stream()
        .map(AclBinding::toFilter).collect(Collectors.toList())).all().get();
    expectedBindings.removeAll(toDelete);

    actualBindings = new HashSet<>(
        adminClient.describeAcls(AclBindingFilter.ANY).values().get());
    Assert.assertEquals(expectedBindings, actualBindings);

    TestUtils.waitForCondition(() -> expectedBindings.equals(new HashSet<>(bindingsFromMds(scope))),
        "acls are not updated");
  }

  /**
   * Asks MDS for every binding within the given cluster scope, using an ANY filter.
   */
  private Collection<AclBinding> bindingsFromMds(Scope scope) {
    AclFilter describeAclRequest = new AclFilter(scope, AclBindingFilter.ANY);
    return mdsAclClient.describeAcls(describeAclRequest);
  }

  /**
   * Builds a literal topic binding that grants a User principal ALL on any host. It is used both
   * to create ACLs and to match them later for deletion.
   */
  private AclBinding createAclBinding(String topicName, String principalName) {
    KafkaPrincipal principal = new KafkaPrincipal("User", principalName);
    return new AclBinding(
        new ResourcePattern(ResourceType.TOPIC,
            topicName, PatternType.LITERAL),
        new AccessControlEntry(principal.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW)
    );
  }

  /**
   * Builds eight distinct bindings that mix literal, prefixed and wildcard "*" names across TOPIC
   * and GROUP resources, with READ, WRITE and ALL operations.
   */
  private static List<AclBinding> prepareAclBindings() {
    KafkaPrincipal dev1 = new KafkaPrincipal("User", "dev1");
    KafkaPrincipal dev2 = new KafkaPrincipal("User", "dev2");
    KafkaPrincipal dev3 = new KafkaPrincipal("User", "dev2");

    List<AclBinding> bindings = new LinkedList<>();
    bindings.add(new AclBinding(
        new ResourcePattern(ResourceType.TOPIC, "topic1", PatternType.LITERAL),
        new AccessControlEntry(dev1.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.GROUP, "app1", PatternType.LITERAL),
        new AccessControlEntry(dev1.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.TOPIC, "topic1", PatternType.LITERAL),
        new AccessControlEntry(dev1.toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.TOPIC, "app2", PatternType.PREFIXED),
        new AccessControlEntry(dev2.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.GROUP, "app2", PatternType.PREFIXED),
        new AccessControlEntry(dev2.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.TOPIC, "app2", PatternType.PREFIXED),
        new AccessControlEntry(dev2.toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.TOPIC, "*", PatternType.LITERAL),
        new AccessControlEntry(dev3.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.GROUP, "*", PatternType.LITERAL),
        new AccessControlEntry(dev3.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW)));
    return bindings;
  }

  /**
   * Writes ACLs straight to ZooKeeper through a standalone AclAuthorizer, not through a broker,
   * then checks that both MDS and the broker's describeAcls pick them up. After the earlier run
   * the Kafka cluster holds 10 bindings, so the expected set goes to 15 and then to 12.
   */
  private void verifyZKUpdatesOnMigrationEnabledBroker() throws Throwable {
    // Starts as null so the finally block can close whatever was created, even if construction or
    // configure throws.
    AclAuthorizer aclAuthorizer = null;
    try {
      Collection<AclBinding> initialBindings = kafkaAdminClient.describeAcls(AclBindingFilter.ANY)
          .values().get();
      Set<AclBinding> expectedBindings = new HashSet<>(initialBindings);
      // Confirms MDS matches the broker before any direct ZooKeeper writes, so later mismatches
      // come only from those writes.
      TestUtils.waitForCondition(() -> expectedBindings.equals(
          new HashSet<>(bindingsFromMds(kafkaScope))), "acls are not updated");

      aclAuthorizer = new AclAuthorizer();
      Map<String, Object> authorizerConfigs = new HashMap<>();
      authorizerConfigs.put(KafkaConfig.ZkConnectProp(), rbacClusters.kafkaCluster.zkConnect());
      // The authorizer is configured only with the cluster's ZooKeeper connect string.
      aclAuthorizer.configure(authorizerConfigs);

      List<AclBinding> toCreate = new LinkedList<>();
      toCreate.add(createAclBinding("test5", "user1"));
      toCreate.add(createAclBinding("test5", "user2"));
      toCreate.add(createAclBinding("test6", "user4"));
      toCreate.add(createAclBinding("test7", "user5"));
      toCreate.add(createAclBinding("test7", "user6"));
      // The null request context and the returned results go unused. The waitForCondition and
      // describe that follow are what observe the writes.
      aclAuthorizer.createAcls(null, toCreate);

      expectedBindings.addAll(toCreate);
      TestUtils.waitForCondition(() -> expectedBindings.equals(
          new HashSet<>(bindingsFromMds(kafkaScope))), "acls are not updated");

      Set<AclBinding> actualBindings = new HashSet<>(
          kafkaAdminClient.describeAcls(AclBindingFilter.ANY).values().get());
      Assert.assertEquals(expectedBindings, actualBindings);

      List<AclBinding> toDelete = new LinkedList<>();
      toDelete.add(createAclBinding("test5", "user1"));
      toDelete.add(createAclBinding("test6", "user4"));
      toDelete.add(createAclBinding("test7", "user6"));
      aclAuthorizer.deleteAcls(null, toDelete.stream()
          .map(AclBinding::toFilter).collect(Collectors.toList()));

      expectedBindings.removeAll(toDelete);
      // The broker is checked after MDS, so the broker's view is asserted once MDS reflects the
      // deletions.
      TestUtils.waitForCondition(() -> expectedBindings.equals(
              new HashSet<>(bindingsFromMds(kafkaScope))), "acls are not updated");
      actualBindings = new HashSet<>(
          kafkaAdminClient.describeAcls(AclBindingFilter.ANY).values().get());
      Assert.assertEquals(expectedBindings, actualBindings);
    } finally {
      // closeQuietly runs whether or not an assertion failed, and it is given null when the
      // authorizer was never created.
      Utils.closeQuietly(aclAuthorizer, "aclAuthorizer");
    }
  }
}
