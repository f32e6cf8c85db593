package integration.rbacapi.api;

import io.confluent.security.test.utils.RbacClusters;

import org.junit.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;

/**
 * In USERS search mode groups are only found through user entries, so a group with no member users
 * should not be listed by MDS.
 */
@Test(groups = "classParallelTests")
public class UserGroupTestsWithLdapSearchModeToUsers extends UserGroupTestsCommon {

  @BeforeClass
  public void setupConfig() throws Exception {

    setupLdap();

    RbacClusters.Config rbacConfig = KafkaConfigTool.justLDAP(actualLdapPort,  "kafka");
    // A 10 ms refresh interval keeps the waits below short after each LDAP change.
    rbacConfig.overrideMetadataBrokerConfig("ldap.refresh.interval.ms", String.valueOf(LDAP_REFRESH_INTERVAL_MS));
    rbacConfig.overrideMetadataBrokerConfig("ldap.search.mode", "USERS");
    // Group membership is read from this attribute on user entries.
    rbacConfig.overrideMetadataBrokerConfig("ldap.user.memberof.attribute", "memberOf");

    setupClusters(rbacConfig);
  }


  /**
   * Runs before any user or group is created here, so both lists must match the expected sets
   * exactly.
   */
  @Test
  public void contentCheck_cleanSlate() throws Exception {

    // we should see users with LDAP backdoor accounts but no groups.
    Assert.assertTrue(getGroupListReturnedByMds().isEmpty());
    Assert.assertFalse(getUserListReturnedByMds().isEmpty());

    Assert.assertEquals(getExpectedListOfAllUsers(), getUserListReturnedByMds());
    Assert.assertEquals(getExpectedListOfAllGroups(), getGroupListReturnedByMds());
  }


  @Test
  public void contentCheck_shouldSeeBasicUserList() {
    String user1 = createUser();
    waitAndCheckForMdsUsersToMatchLocalUsers();

    String user2 = createUser();
    waitAndCheckForMdsUsersToMatchLocalUsers();

    deleteUser(user1);
    waitAndCheckForMdsUsersToMatchLocalUsers();

    deleteUser(user2);
    waitAndCheckForMdsUsersToMatchLocalUsers();
  }


  @Test
  public void contentCheck_shouldSeeGroupsOnlyWhenTheyHaveUsers() throws Exception {
    // because we only look at users, we cannot see groups until a group contains a user.

    Assert.assertTrue(getGroupListReturnedByMds().isEmpty());

    // Empty groups are created first to show they stay invisible until a member is added.
    String group1 = createGroup();
    String group2 = createGroup();

    // create a user that is not in either group
    String dummyUser = createUser();

    // Waiting for this user proves a refresh has happened, so the empty group list after it is
    // meaningful.
    waitAndCheckForUserToAppear(dummyUser);

    Assert.assertTrue(getGroupListReturnedByMds().isEmpty());

    String user1 = createUser();
    String user2 = createUser();

    // now we start adding users to groups.
    addUserToGroup(user1, group1);
    waitAndCheckForGroupToAppear(group1);

    addUserToGroup(user2, group2);
    waitAndCheckForGroupToAppear(group2);

    //ok now delete group1 and make sure we don't see it
    deleteGroup(group1);
    // Deleting the group's entry is enough to hide it even though user1 may still carry the
    // membership.
    waitAndCheckForGroupToDisappear(group1);

    // now remove user2 from group2, and make sure we lose sight of group2
    removeUserFromGroup(user2, group2);
    // With no remaining members the group can no longer be found through any user, so it drops
    // out.
    waitAndCheckForGroupToDisappear(group2);
  }

}
