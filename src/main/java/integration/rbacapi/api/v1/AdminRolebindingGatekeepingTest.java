/*
 * Checks which RBAC actions each kind of admin may perform, depending on the scope its role was
 * granted at. setUp boots clusters with password-hash auth for a super user and five named users.
 * It builds one v1 client per user, each authenticating as that user, and through the super user
 * grants UserAdmin and SystemAdmin on either the metadata cluster's scope or an unrelated cluster
 * scope. authorizeTest asks the authorize endpoint about one action per data row and compares the
 * verdict. rolebindingTest has a grantor try to bind Operator to a fresh principal and checks
 * whether that succeeds. Both data providers read mdsKafkaCluster, which is only set in setUp, so
 * they rely on TestNG running @BeforeClass before it calls the providers.
 */
package integration.rbacapi.api.v1;

import static io.confluent.security.authorizer.AuthorizeResult.ALLOWED;
import static io.confluent.security.authorizer.AuthorizeResult.DENIED;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.MdsTestUtil.lookupActualMdsPort;
import static utils.MdsTestUtil.releasePort;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.ScopeBuilder;

@Test(groups = "classParallelTests")
public class AdminRolebindingGatekeepingTest {

  /**
   * Passed to justHash as its own first argument, separately from the list of other users. Its
   * client is built apart from the loop in setUp.
   */
  private static final String SUPER_USER = "superUser";
  /**
   * Gets no role binding in setUp, so every row for this user expects DENIED.
   */
  private static final String NOBODY = "Tyler_Durden";
  private static final String USER_ADMIN_MDS = "user_admin_mds";
  private static final String USER_ADMIN_OTHER = "user_admin_other";
  private static final String SYSTEM_ADMIN_MDS = "system_admin_mds";
  private static final String SYSTEM_ADMIN_OTHER = "system_admin_other";

  private RbacClusters rbacClusters;
  /**
   * Keyed by the bare user name, without the "User:" prefix. Filled only in setUp and then only
   * read by the parallel test invocations.
   */
  private final Map<String, V1RbacRestApi> apiClients = new HashMap<>();
  private int actualMdsPort;
  /**
   * Null until setUp runs, because the metadata cluster id is only known once the clusters are up.
   */
  private Scope mdsKafkaCluster;
  /**
   * A scope naming a cluster id that is not the metadata cluster. Unlike mdsKafkaCluster, it
   * exists from construction, so it gives each test an unrelated scope to contrast with.
   */
  private final Scope otherCluster = ScopeBuilder
      .withKafka("someOtherKafkaCluster")
      .build()
      .scope();

  @BeforeClass
  public void setUp() throws Exception {
    final List<String> users = Arrays.asList(
        NOBODY, USER_ADMIN_MDS, USER_ADMIN_OTHER, SYSTEM_ADMIN_MDS, SYSTEM_ADMIN_OTHER);
    rbacClusters = new RbacClusters(KafkaConfigTool.justHash(SUPER_USER, users));
    actualMdsPort = lookupActualMdsPort(rbacClusters);
    final String mdsClusterId = rbacClusters.metadataClusterId();
    mdsKafkaCluster = Scope.kafkaClusterScope(mdsClusterId);

    // The third argument makes each client authenticate as that user, so later calls act with the
    // user's own rights.
    for (String user : users) {
      apiClients.put(user, V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST,
          actualMdsPort, user));
    }

    final V1RbacRestApi superUserClient =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, SUPER_USER);
    apiClients.put(SUPER_USER, superUserClient);

    // All four grants go through the super user's client. Each one passes through
    // grantClusterRole's assertion, so a failed grant stops setUp before any test runs.
    grantClusterRole(superUserClient, USER_ADMIN_MDS, "UserAdmin", mdsKafkaCluster);
    grantClusterRole(superUserClient, USER_ADMIN_OTHER, "UserAdmin", otherCluster);
    grantClusterRole(superUserClient, SYSTEM_ADMIN_MDS, "SystemAdmin", mdsKafkaCluster);
    grantClusterRole(superUserClient, SYSTEM_ADMIN_OTHER, "SystemAdmin", otherCluster);
  }

  /**
   * Builds the principal as "User:" plus the name, wraps the Scope in an MdsScope, and runs the
   * call synchronously. It asserts a successful HTTP status and returns nothing.
   */
  private void grantClusterRole(
      final V1RbacRestApi rbacRestApi,
      final String user,
      final String role,
      final Scope scope) throws IOException {
    final Response<Void> res = rbacRestApi
        .addClusterRoleForPrincipal("User:" + user, role,
            new MdsScope(scope))
        .execute();
    Assert.assertTrue(res.isSuccessful());
  }

  @AfterClass
  public void tearDown() {
    rbacClusters.shutdown();
    releasePort(actualMdsPort);
  }

  /**
   * Runs the rows concurrently. This is possible because an authorize call only reads bindings and
   * changes no state.
   */
  @DataProvider(parallel = true)
  public Object[][] authorizeCallTestCases() {
    // Row fields are: expected verdict, user, resource type, resource name, operation, scope. For
    // example, SYSTEM_ADMIN_OTHER reading topic "pants" in otherCluster is ALLOWED, while
    // USER_ADMIN_OTHER on the same row is DENIED, because only SystemAdmin extends to reading
    // topics.
    return new Object[][]{
        // denied for nobody
        {DENIED, NOBODY, "Topic", "pants", "Read", mdsKafkaCluster},
        {DENIED, NOBODY, "SecurityMetadata", "*", "Alter", mdsKafkaCluster},
        {DENIED, NOBODY, "Topic", "*", "AlterAccess", mdsKafkaCluster},
        {DENIED, NOBODY, "Topic", "pants", "Read", otherCluster},
        {DENIED, NOBODY, "SecurityMetadata", "*", "Alter", otherCluster},
        {DENIED, NOBODY, "Topic", "*", "AlterAccess", otherCluster},

        // super-user may alter security metadata and access in all scopes, but not read topics
        {DENIED, SUPER_USER, "Topic", "pants", "Read", mdsKafkaCluster},
        {ALLOWED, SUPER_USER, "SecurityMetadata", "*", "Alter", mdsKafkaCluster},
        {ALLOWED, SUPER_USER, "Topic", "*", "AlterAccess", mdsKafkaCluster},
        {DENIED, SUPER_USER, "Topic", "pants", "Read", otherCluster},
        {ALLOWED, SUPER_USER, "SecurityMetadata", "*", "Alter", otherCluster},
        {ALLOWED, SUPER_USER, "Topic", "*", "AlterAccess", otherCluster},

        // allowed as user admin at the same scope, denied in another (unrelated) scope
        {DENIED, USER_ADMIN_MDS, "Topic", "pants", "Read", mdsKafkaCluster},
        {ALLOWED, USER_ADMIN_MDS, "SecurityMetadata", "*", "Alter", mdsKafkaCluster},
        {ALLOWED, USER_ADMIN_MDS, "Topic", "*", "AlterAccess", mdsKafkaCluster},
        {DENIED, USER_ADMIN_MDS, "Topic", "pants", "Read", otherCluster},
        {DENIED, USER_ADMIN_MDS, "SecurityMetadata", "*", "Alter", otherCluster},
        {DENIED, USER_ADMIN_MDS, "Topic", "*", "AlterAccess", otherCluster},

        // denied as user admin in another scope, allowed at same scope
        {DENIED, USER_ADMIN_OTHER, "Topic", "pants", "Read", mdsKafkaCluster},
        {DENIED, USER_ADMIN_OTHER, "SecurityMetadata", "*", "Alter", mdsKafkaCluster},
        {DENIED, USER_ADMIN_OTHER, "Topic", "*", "AlterAccess", mdsKafkaCluster},
        {DENIED, USER_ADMIN_OTHER, "Topic", "pants", "Read", otherCluster},
        {ALLOWED, USER_ADMIN_OTHER, "SecurityMetadata", "*", "Alter", otherCluster},
        {ALLOWED, USER_ADMIN_OTHER, "Topic", "*", "AlterAccess", otherCluster},

        // allowed as system admin for the same scope, denied in another (unrelated) scope
        {ALLOWED, SYSTEM_ADMIN_MDS, "Topic", "pants", "Read", mdsKafkaCluster},
        {ALLOWED, SYSTEM_ADMIN_MDS, "SecurityMetadata", "*", "Alter", mdsKafkaCluster},
        {ALLOWED, SYSTEM_ADMIN_MDS, "Topic", "*", "AlterAccess", mdsKafkaCluster},
        {DENIED, SYSTEM_ADMIN_MDS, "Topic", "pants", "Read", otherCluster},
        {DENIED, SYSTEM_ADMIN_MDS, "SecurityMetadata", "*", "Alter", otherCluster},
        {DENIED, SYSTEM_ADMIN_MDS, "Topic", "*", "AlterAccess", otherCluster},

        // denied as system admin in another scope, allowed in the same scope
        {DENIED, SYSTEM_ADMIN_OTHER, "Topic", "pants", "Read", mdsKafkaCluster},
        {DENIED, SYSTEM_ADMIN_OTHER, "SecurityMetadata", "*", "Alter", mdsKafkaCluster},
        {DENIED, SYSTEM_ADMIN_OTHER, "Topic", "*", "AlterAccess", mdsKafkaCluster},
        {ALLOWED, SYSTEM_ADMIN_OTHER, "Topic", "pants", "Read", otherCluster},
        {ALLOWED, SYSTEM_ADMIN_OTHER, "SecurityMetadata", "*", "Alter", otherCluster},
        {ALLOWED, SYSTEM_ADMIN_OTHER, "Topic", "*", "AlterAccess", otherCluster},
    };
  }

  /**
   * Each user asks about its own principal through its own client, so the verdict reflects that
   * user's bindings.
   */
  @Test(dataProvider = "authorizeCallTestCases")
  public void authorizeTest(
      final AuthorizeResult expected,
      final String user,
      final String resourceType,
      final String resourceName,
      final String operation,
      final Scope scope
  ) throws Throwable {
    final String principal = "User:" + user;

    // A single-element list, so exactly one verdict is expected back.
    final List<Action> testAction =
        Collections.singletonList(
            new Action(
                scope,
                new ResourceType(resourceType),
                resourceName,
                new Operation(operation)
            ));
    final AuthorizeRequest authorizeRequest =
        new AuthorizeRequest(principal, testAction);

    // Retrofit's body() is null for a non-2xx response, so a rejected or failed request shows up
    // as the assertNotNull failure rather than as an exception.
    final List<AuthorizeResult> resultList =
        apiClients.get(user).authorize(authorizeRequest).execute().body();
    assertNotNull(resultList);
    assertEquals(1, resultList.size());
    // The result list matches the action list by position, so index 0 is the verdict for the one
    // action sent.
    assertEquals(expected, resultList.get(0));
  }

  /**
   * Row fields are: grantor, whether the grant should succeed, scope. A true row means the
   * grantor's role covers that scope; the super user is expected to succeed at both scopes.
   */
  @DataProvider(parallel = true)
  public Object[][] actuallyGrantingRolesTestCases() {
    return new Object[][]{
        {SUPER_USER, true, mdsKafkaCluster},
        // allowed at any scope for super user
        {SUPER_USER, true, otherCluster},
        // user admin can only grant roles at this scope
        {USER_ADMIN_MDS, true, mdsKafkaCluster},
        {USER_ADMIN_MDS, false, otherCluster},
        // system admin can only grant roles at this scope
        {SYSTEM_ADMIN_MDS, true, mdsKafkaCluster},
        {SYSTEM_ADMIN_MDS, false, otherCluster},
        // user admin can only grant roles at this scope
        {USER_ADMIN_OTHER, false, mdsKafkaCluster},
        {USER_ADMIN_OTHER, true, otherCluster},
        // system admin can only grant roles at this scope
        {SYSTEM_ADMIN_OTHER, false, mdsKafkaCluster},
        {SYSTEM_ADMIN_OTHER, true, otherCluster},
    };
  }

  @Test(dataProvider = "actuallyGrantingRolesTestCases")
  public void rolebindingTest(String grantor, boolean expected, Scope scope) throws IOException {
    final V1RbacRestApi rbacRestApi = apiClients.get(grantor);

    // A new unique principal per invocation keeps the parallel rows from granting the same binding
    // to the same principal.
    final String grantee = "testUser-" + TestIndependenceUtil.getUniqueInteger();

    final Response<Void> res = rbacRestApi
        .addClusterRoleForPrincipal("User:" + grantee,
            "Operator",
            new MdsScope(scope))
        .execute();

    // The outcome is read from the HTTP status. A grant outside the grantor's scope is expected as
    // a non-2xx response, not as an exception.
    assertThat(res.isSuccessful(), is(expected));
  }
}
