/*
 * Creates a Retrofit proxy for a given API interface over a new OkHttp client. When a user is
 * given, every request carries a fixed BASIC Authorization header. Bodies are read and written
 * first by the scalar converter, then by Jackson with the ACL binding module registered.
 */
package io.confluent.rbacapi.retrofit;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.security.auth.client.rest.entities.AclBindingModule;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds retrofit clients of the RBAC API, optionally sending BASIC credentials with every call.
 */
public class RbacRetrofitFactory {

  public static <T> T build(Class<T> api, String baseUrl, String user, String password) {
    OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
    // A null user leaves requests without the header, whatever the password is.
    if (user != null) {
      String credentials = Credentials.basic(user, password);
      // The header value is computed once and reused for every request; header() replaces any
      // Authorization header the request already had.
      httpClient.addInterceptor(chain -> chain.proceed(
          chain.request().newBuilder().header("Authorization", credentials).build()));
    }
    ObjectMapper mapper = new ObjectMapper().registerModule(new AclBindingModule());
    // Retrofit tries converter factories in the order added, so plain types such as String are
    // handled before Jackson sees them.
    return new Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(httpClient.build())
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(JacksonConverterFactory.create(mapper))
        .build()
        .create(api);
  }
}
