/*
 * Stand-in for the broker's embedded HTTP server config: holds the server's settings.
 */
package io.confluent.http.server;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class KafkaHttpServerConfig extends AbstractConfig {
  public KafkaHttpServerConfig(Map<?, ?> props) {
    super(new ConfigDef(), props, false);
  }
}
