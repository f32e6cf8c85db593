/*
 * Builds V1RbacRestApi clients through RbacRetrofitFactory, joining host and port as "host:port"
 * for the base URL; only the four-argument form sends credentials.
 */
package io.confluent.rbacapi.retrofit.v1;

import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;

/**
 * Builds clients of the API described by V1RbacRestApi.
 */
public class V1RbacRetrofitFactory {

  public static V1RbacRestApi build(String baseUrl) {
    return RbacRetrofitFactory.build(V1RbacRestApi.class, baseUrl, null, null);
  }

  public static V1RbacRestApi build(String host, int port) {
    return build(host + ":" + port);
  }

  public static V1RbacRestApi build(String host, int port, String user, String password) {
    return RbacRetrofitFactory.build(V1RbacRestApi.class, host + ":" + port, user, password);
  }
}
