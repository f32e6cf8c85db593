/*
 * Builds V2RbacRestApi clients through RbacRetrofitFactory, joining host and port as "host:port"
 * for the base URL; only the four-argument form sends credentials.
 */
package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;

/**
 * Builds clients of the API described by V2RbacRestApi.
 */
public class V2RbacRetrofitFactory {

  public static V2RbacRestApi build(String baseUrl) {
    return RbacRetrofitFactory.build(V2RbacRestApi.class, baseUrl, null, null);
  }

  public static V2RbacRestApi build(String host, int port) {
    return build(host + ":" + port);
  }

  public static V2RbacRestApi build(String host, int port, String user, String password) {
    return RbacRetrofitFactory.build(V2RbacRestApi.class, host + ":" + port, user, password);
  }
}
