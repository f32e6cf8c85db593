package io.confluent.security.auth.metadata;

import java.io.Closeable;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.CompletionStage;

import org.apache.kafka.common.Configurable;

/**
 * Where role bindings and ACLs are kept: a cache to read them from, a writer to change them, and
 * the nodes of the metadata service with the one that writes.
 */
public interface AuthStore extends Configurable, Closeable {

  CompletionStage<Void> startReader();

  CompletionStage<Void> startService(Collection<URL> nodeUrls);

  AuthCache authCache();

  AuthWriter writer();

  boolean isMasterWriter();

  Integer masterWriterId();

  URL masterWriterUrl(String protocol);

  Collection<URL> activeNodeUrls(String protocol);
}
