package functional.stubs;

/**
 * Whether a stub node is the master writer and, for a follower, the URL of the leader it forwards
 * writes to.
 */
public class LeaderConfig {
  public static final LeaderConfig I_AM_LEADER = new LeaderConfig(true, StubAuthStore.STUB_HTTP_NODE);

  private final boolean isLeader;
  private final String leaderUrl;

  public LeaderConfig(boolean isLeader, String leaderUrl) {
    this.isLeader = isLeader;
    this.leaderUrl = leaderUrl;
  }

  public boolean isLeader() {
    return isLeader;
  }

  public String getLeaderUrl() {
    return leaderUrl;
  }
}
