/*
 * Serves as an AuthStore whose role binding and ACL state lives in the supplied cache and is
 * changed through a StubAuthWriter wrapped around that same cache, so writes show up in
 * authCache() at once. Leadership and the master writer URL come from LeaderConfig, and the only
 * active node reported is that master URL.
 */
package functional.stubs;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.auth.store.cache.DefaultAuthCache;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletionStage;

public class StubAuthStore implements AuthStore {

  public static final String STUB_HTTP_NODE = "http://localhost:2020";

  private final StubAuthWriter authWriter;
  private AuthCache authCache;
  private LeaderConfig leaderConfig;

  /**
   * The cache must be a DefaultAuthCache, since the writer is built on that type and the cast
   * fails otherwise.
   */
  public StubAuthStore(AuthCache authCache, LeaderConfig leaderConfig) {
    this.authCache = authCache;
    this.authWriter = new StubAuthWriter((DefaultAuthCache)authCache);
    this.leaderConfig = leaderConfig;
  }

  @Override
  public CompletionStage<Void> startReader() {
    return null;
  }

  @Override
  public CompletionStage<Void> startService(Collection<URL> nodeUrls) {
    return null;
  }

  @Override
  public Integer masterWriterId() {
    return 0;
  }

  @Override
  public AuthCache authCache() {
    return authCache;
  }

  @Override
  public AuthWriter writer() {
    return authWriter;
  }

  @Override
  public boolean isMasterWriter() {
    return leaderConfig.isLeader() ;
  }

  @Override
  public URL masterWriterUrl(String protocol) {
    // The URL comes from leaderConfig whatever protocol is asked for, and a malformed leader URL
    // surfaces as IllegalArgumentException.
    try {
      return new URL(leaderConfig.getLeaderUrl());
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException();
    }
  }

  @Override
  public Collection<URL> activeNodeUrls(String protocol) {
    return Collections.singletonList(masterWriterUrl(protocol));
  }

  @Override
  public void close() throws IOException {

  }

  @Override
  public void configure(Map<String, ?> configs) {

  }
}
