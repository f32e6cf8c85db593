package integration.rbacapi.api;

import io.confluent.security.test.utils.RbacClusters;

import org.junit.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;

/**
 * GROUPS search mode. Groups are listed directly, and users show up in MDS only while they belong
 * to at least one group.
 */
@Test(groups = "classParallelTests")
public class UserGroupTestsWithLdapSearchModeToGroups extends UserGroupTestsCommon {

  @BeforeClass
  public void setupConfig() throws Exception {
    setupLdap();
    RbacClusters.Config rbacConfig = KafkaConfigTool.justLDAP(this.actualLdapPort, "kafka");
    rbacConfig.overrideMetadataBrokerConfig(
        "ldap.refresh.interval.ms", String.valueOf(LDAP_REFRESH_INTERVAL_MS));
    rbacConfig.overrideMetadataBrokerConfig(
        "ldap.search.mode", "GROUPS");
    // Membership is resolved through groups rather than through a user attribute. Pointing the
    // memberof attribute at "mail" keeps user entries from supplying group membership.
    rbacConfig.overrideMetadataBrokerConfig(
        "ldap.user.memberof.attribute", "mail");
    setupClusters(rbacConfig);
  }

  @Test
  public void contentCheck_cleanSlate() throws Exception {
    // This relies on the @BeforeMethod cleanup having left no test groups, and on the fixed users
    // having no group membership.
    Assert.assertTrue(getGroupListReturnedByMds().isEmpty());
    Assert.assertTrue(getUserListReturnedByMds().isEmpty());

    // MDS will only return users who are part of atleast one group. The preconfigured
    // users are not part of any group by default.
    Assert.assertNotEquals(getExpectedListOfAllUsers(), getUserListReturnedByMds());
    Assert.assertEquals(getExpectedListOfAllGroups(), getGroupListReturnedByMds());
  }

  @Test
  public void contentCheck_shouldSeeBasicGroupList() {
    String group1 = createGroup();
    waitAndCheckForMdsGroupsToMatchLocalGroups();
    String group2 = createGroup();
    waitAndCheckForMdsGroupsToMatchLocalGroups();
    deleteGroup(group1);
    waitAndCheckForMdsGroupsToMatchLocalGroups();
    deleteGroup(group2);
    waitAndCheckForMdsGroupsToMatchLocalGroups();
  }

  @Test
  public void contentCheck_shouldSeeUsersOnlyWhenInAGroup() throws Exception {
    Assert.assertTrue(getUserListReturnedByMds().isEmpty());

    // user level data added
    String user1 = createUser();
    String user2 = createUser();
    // small delay to make sure these get propagated to Mds
    String dummyGroup = createGroup();
    waitAndCheckForGroupToAppear(dummyGroup);
    // ensure no users were addedd to MDS after the dummy group creation
    Assert.assertTrue(getUserListReturnedByMds().isEmpty());

    // group assingment
    String group1 = createGroup();
    String group2 = createGroup();
    addUserToGroup(user1, group1);
    waitAndCheckForUserToAppear(user1);
    addUserToGroup(user2, group2);
    waitAndCheckForUserToAppear(user2);

    // The fixed users are still in no group, so MDS must still differ from the full expected list.
    Assert.assertNotEquals(getExpectedListOfAllUsers(), getUserListReturnedByMds());

    String adminGroup = createGroup();
    addUserToGroup(BROKER_USER, adminGroup);
    addUserToGroup(USER_ADMIN, adminGroup);
    waitAndCheckForMdsUsersToMatchLocalUsers();

    deleteUser(user2);
    waitAndCheckForUserToDisappear(user2);
    deleteGroup(group1);
    waitAndCheckForGroupToDisappear(group1);

    // user1 lost its only group, so it is expected to drop out of the list. MDS entries carry the
    // "User:" prefix, so the check uses the prefixed name.
    Assert.assertFalse(getUserListReturnedByMds().contains("User:" + user1));
  }

}
