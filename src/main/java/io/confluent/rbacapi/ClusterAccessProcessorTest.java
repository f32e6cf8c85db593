/*
 * Unit tests for ClusterAccessProcessor.process, using a Mockito AuthCache that serves the default
 * RBAC policy and a fixed set of role bindings. Each test stubs rbacRoleBindings for USER_1 and a
 * one-element scope set, then calls process. It verifies the cache was queried exactly once with
 * those arguments and compares the resulting ClusterAccessInfo against expected values. The
 * cluster-level access list and the per-resource-type map are checked. Expected values follow from
 * the roles defined in the default policy and from which clusters the scope names.
 */
package io.confluent.rbacapi;

import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static utils.RolesTestUtils.RESOURCE_OWNER_ROLE;
import static utils.RolesTestUtils.SECURITY_ADMIN_ROLE;
import static utils.ScopeBuilder.withKafka;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.services.ClusterAccessProcessor;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class ClusterAccessProcessorTest {

  private static final KafkaPrincipal USER_1 = new KafkaPrincipal("User", "user1");

  @Mock private AuthCache authCache;
  @Mock private Authorizer authorizer;

  private ClusterAccessProcessor clusterAccessProcessor;

  @BeforeMethod
  public void setup() {
    MockitoAnnotations.initMocks(this);
    // Stubbed before the processor is built, so the default policy is in place whenever the
    // processor asks for roles.
    when(authCache.rbacRoles()).thenReturn(RbacRoles.loadDefaultPolicy());
    this.clusterAccessProcessor = new ClusterAccessProcessor(authCache);
  }

  @AfterMethod
  public void tearDown() {
    // Clearing stubs and recorded calls keeps times(1) in each test counting only that test's own
    // lookup.
    Mockito.reset(authCache, authorizer);
  }

  @Test
  public void testSecurityAdminAndResourceOwner() {
    Scope kafkaScope = withKafka("K1").build();
    // The eq matchers make the stub answer only for USER_1 with exactly this one-scope set; any
    // other arguments get Mockito's default empty set.
    when(authCache
            .rbacRoleBindings(ArgumentMatchers.eq(USER_1), ArgumentMatchers.eq(ImmutableSet.of(kafkaScope))))
        .thenReturn(
            ImmutableSet.of(
                new RoleBinding(
                    USER_1,
                    RESOURCE_OWNER_ROLE.name(),
                    kafkaScope,
                    Collections.singletonList(literal("Topic", "kafka1_t1"))),
                new RoleBinding(
                    USER_1,
                    SECURITY_ADMIN_ROLE.name(),
                    kafkaScope,
                    Collections.emptyList())));

    ClusterAccessInfo clusterAccessInfo = this.clusterAccessProcessor.process(USER_1, kafkaScope);

    verify(authCache, times(1)).rbacRoleBindings(USER_1, ImmutableSet.of(kafkaScope));

    // SecurityAdmin contributes DescribeAccess at the cluster level and for every Kafka type.
    // ResourceOwner on a Topic pattern adds AlterAccess to Topic alone, giving Topic
    // ["AlterAccess", "DescribeAccess"].
    Assert.assertThat(
        clusterAccessInfo,
        CoreMatchers.equalTo(
            new ClusterAccessInfo(
                ImmutableList.of("DescribeAccess"),
                ImmutableMap.of(
                    "Cluster", ImmutableList.of("DescribeAccess"),
                    "Group", ImmutableList.of("DescribeAccess"),
                    "Topic", ImmutableList.of("AlterAccess", "DescribeAccess"),
                    "TransactionalId", ImmutableList.of("DescribeAccess")))));
  }

  @DataProvider
  public static Object[][] kafkaResourceTypes() {
    return new Object[][] {
        {"Cluster"},
        {"Group"},
        {"Topic"},
        {"TransactionalId"}
    };
  }

  /**
   * The second binding names a type outside the Kafka types, and the key-set check below shows it
   * adds no entry to the result map.
   */
  @Test(dataProvider = "kafkaResourceTypes")
  public void testResourceOwnerRole(String resourceType) {
    Scope kafkaScope = withKafka("K1").build();
    when(authCache
        .rbacRoleBindings(ArgumentMatchers.eq(USER_1), ArgumentMatchers.eq(ImmutableSet.of(kafkaScope))))
        .thenReturn(
            ImmutableSet.of(
                new RoleBinding(
                    USER_1,
                    RESOURCE_OWNER_ROLE.name(),
                    kafkaScope,
                    Collections.singletonList(literal(resourceType, "kafka1_t1"))),
                new RoleBinding(
                    USER_1,
                    RESOURCE_OWNER_ROLE.name(),
                    kafkaScope,
                    Collections.singletonList(literal("BadResourceType", "pants")))));

    ClusterAccessInfo clusterAccessInfo = this.clusterAccessProcessor.process(USER_1, kafkaScope);

    verify(authCache, times(1)).rbacRoleBindings(USER_1, ImmutableSet.of(kafkaScope));

    // ResourceOwner bound through resource patterns grants nothing at the cluster level, so the
    // cluster list is empty.
    Assert.assertThat(clusterAccessInfo.getClusterAccess(), CoreMatchers.equalTo(ImmutableList.of()));

    // A mutable copy is needed because the bound type is removed from it before checking the rest.
    Set<String> kafkaResourceTypes = new HashSet<>(ImmutableSet.of("Topic", "Cluster", "Group", "TransactionalId"));
    Assert.assertThat(clusterAccessInfo.getResourcesAccess().keySet(), CoreMatchers.equalTo(kafkaResourceTypes));

    Assert.assertThat(clusterAccessInfo.getResourcesAccess().get(resourceType), CoreMatchers.equalTo(ImmutableList.of("AlterAccess", "DescribeAccess")));
    kafkaResourceTypes.remove(resourceType);
    // Only the bound type gains access; for example, with "Group" bound, Topic, Cluster and
    // TransactionalId must map to empty lists.
    kafkaResourceTypes.forEach(
        rt -> Assert
            .assertThat(clusterAccessInfo.getResourcesAccess().get(rt),
                CoreMatchers.equalTo(ImmutableList.of())));
  }

  @DataProvider
  public static Object[][] kafkaClusterRoleData() {
    // Each row is a cluster-wide role and the list it should yield, both at cluster level and for
    // every Kafka resource type. ClusterAdmin and Operator are expected to yield nothing in these
    // access lists.
    return new Object[][] {
        {"SystemAdmin", ImmutableList.of("AlterAccess", "DescribeAccess")},
        {"UserAdmin", ImmutableList.of("AlterAccess", "DescribeAccess")},
        {"SecurityAdmin", ImmutableList.of("DescribeAccess")},
        {"ClusterAdmin", ImmutableList.of()},
        {"Operator", ImmutableList.of()}
    };
  }

  @Test(dataProvider = "kafkaClusterRoleData")
  public void testClusterScopedRole(String clusterRole, List<String> accessList) {
    Scope kafkaScope = withKafka("K1").build();
    when(authCache
        .rbacRoleBindings(ArgumentMatchers.eq(USER_1), ArgumentMatchers.eq(ImmutableSet.of(kafkaScope))))
        .thenReturn(
            ImmutableSet.of(
                new RoleBinding(
                    USER_1,
                    clusterRole,
                    kafkaScope,
                    Collections.emptyList())));

    ClusterAccessInfo clusterAccessInfo = this.clusterAccessProcessor.process(USER_1, kafkaScope);

    verify(authCache, times(1)).rbacRoleBindings(USER_1, ImmutableSet.of(kafkaScope));

    Assert.assertThat(clusterAccessInfo.getClusterAccess(), CoreMatchers.equalTo(accessList));

    Set<String> kafkaResourceTypes = ImmutableSet.of("Topic", "Cluster", "Group", "TransactionalId");
    Assert.assertThat(clusterAccessInfo.getResourcesAccess().keySet(), CoreMatchers.equalTo(kafkaResourceTypes));
    kafkaResourceTypes.forEach(
        rt -> Assert
            .assertThat(
                clusterAccessInfo.getResourcesAccess().get(rt),
                CoreMatchers.equalTo(accessList)));
  }

  @DataProvider
  public static Object[][] emptyScopeData() {
    // The scope decides which resource types become keys. A Kafka-only scope gives the four Kafka
    // types, while adding a Connect, Schema Registry or KSQL cluster gives just that service's
    // type. With no bindings, the cluster access list stays empty in every case.
    return new Object[][] {
        {withKafka("K1").build(), ImmutableSet.of("Topic", "Cluster", "Group", "TransactionalId")},
        {withKafka("K1").withConnect("C1").build(), ImmutableSet.of("Connector")},
        {withKafka("K1").withSR("S1").build(), ImmutableSet.of("Subject")},
        {withKafka("K1").withKSQL("ksql1").build(), ImmutableSet.of("KsqlCluster")},
    };
  }

  @Test(dataProvider = "emptyScopeData")
  public void testNoopResults(Scope scope, Set<String> resourceTypes) {
    when(authCache.rbacRoleBindings(ArgumentMatchers.eq(USER_1), ArgumentMatchers.eq(ImmutableSet.of(scope))))
        .thenReturn(ImmutableSet.of());

    ClusterAccessInfo clusterAccessInfo = this.clusterAccessProcessor.process(USER_1, scope);

    verify(authCache, times(1)).rbacRoleBindings(USER_1, ImmutableSet.of(scope));

    Assert.assertThat(clusterAccessInfo.getClusterAccess(), CoreMatchers.equalTo(ImmutableList.of()));

    Assert.assertThat(clusterAccessInfo.getResourcesAccess().keySet(), CoreMatchers.equalTo(resourceTypes));
  }

  /**
   * Builds a LITERAL pattern, which matches only the exact resource name given.
   */
  private ResourcePattern literal(String type, String name) {
    return new ResourcePattern(type, name, PatternType.LITERAL);
  }
}
