package functional;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertTrue;

import functional.stubs.StubApplicationUtil;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.oidc.entities.CheckDeviceAuthRequest;
import io.confluent.oidc.entities.CheckDeviceAuthResponse;
import io.confluent.oidc.entities.ExtendAuthResponse;
import io.confluent.oidc.entities.InitDeviceAuthResponse;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.tokenapi.entities.RefreshTokenRequest;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.mockserver.configuration.ConfigurationProperties;
import org.mockserver.integration.ClientAndServer;
import org.mockserver.oidc.OidcProviderConfiguration;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.JwtTestHelper;
import utils.MdsTestUtil;

/**
 * OIDC login on a stub pointed at MockServer's OpenID Connect provider, the stand-in identity
 * provider: the browser code flow and the device flow both end in this server's own token for
 * the provider's user.
 */
public class RbacStubsOidcTest {
  private static final String CLIENT_ID = "rbac-api";
  private static final String IDP_USER = "carol";

  private ClientAndServer identityProvider;
  private String issuer;
  private KafkaHttpServerImpl httpServer;
  private KeyPair keyPair;
  private String baseUrl;
  private V1RbacRestApi api;

  @BeforeClass
  public void setUp() throws Exception {
    ConfigurationProperties.logLevel("WARN");
    identityProvider = ClientAndServer.startClientAndServer(0);
    issuer = "http://localhost:" + identityProvider.getPort();
    // The provider approves a device after one check that it answers as pending.
    identityProvider.mockOpenIdProvider(new OidcProviderConfiguration().setIssuer(issuer)
        .setClientId(CLIENT_ID).setClientSecret("rbac-secret").setAudience(CLIENT_ID)
        .setSubject(IDP_USER).setEnforceClientAuthentication(true).setDeviceCodePendingPolls(1));

    File keyPairPem = File.createTempFile("token-keypair", ".pem");
    keyPairPem.deleteOnExit();
    File publicPem = File.createTempFile("token-public", ".pem");
    publicPem.deleteOnExit();
    keyPair = JwtTestHelper.writeKeys(keyPairPem.toPath(), publicPem.toPath());

    Map<String, String> params = StubApplicationUtil.getDefaultParams();
    params.put("authentication.method", "BASIC");
    params.put("stub.validusers", "alice");
    params.put("token.key.path", keyPairPem.toString());
    params.put("oidc.idp.issuer.url", issuer);
    params.put("oidc.idp.client.id", CLIENT_ID);
    params.put("oidc.idp.client.secret", "rbac-secret");
    httpServer = StubApplicationUtil.createStubServer(params);
    baseUrl = "http://localhost:" + httpServer.getPrimaryPort();
    api = V1RbacRetrofitFactory.build(baseUrl);
  }

  @AfterClass
  public void tearDown() throws Exception {
    StubApplicationUtil.tearDownStubServer(httpServer);
    identityProvider.stop();
  }

  private static Map<String, String> cookies(okhttp3.Response response) {
    return Cookie.parseAll(response.request().url(), response.headers()).stream()
        .collect(Collectors.toMap(Cookie::name, Cookie::value));
  }

  private static String cookieHeader(Map<String, String> cookies) {
    return cookies.entrySet().stream().map(cookie -> cookie.getKey() + "=" + cookie.getValue())
        .collect(Collectors.joining("; "));
  }

  private String subjectOf(String token) throws Exception {
    return new JwtConsumerBuilder().setVerificationKey(keyPair.getPublic())
        .setRequireExpirationTime().build().processToClaims(token).getSubject();
  }

  @Test
  public void codeFlowEndsInSessionThatRefreshesAndLogsOut() throws Exception {
    assertTrue(api.getFeaturesInfo().execute().body().getFeatures().get("oidc.login.1.enabled"));
    String callerPage = baseUrl + "/security/1.0/features";
    Response<String> authenticate = api.getOidcIdpAuthUri(callerPage).execute();
    assertEquals(authenticate.code(), 200);

    // The stand-in provider logs its user in at once and sends the browser to the callback.
    HttpURLConnection login = (HttpURLConnection) new URL(authenticate.body()).openConnection();
    login.setInstanceFollowRedirects(false);
    assertEquals(login.getResponseCode(), 302);
    HttpUrl callback = HttpUrl.get(login.getHeaderField("Location"));
    assertEquals(callback.encodedPath(), "/security/1.0/oidc/authorization-code/callback");

    Response<String> callerPageResponse = api.handleCallback(
        cookieHeader(cookies(authenticate.raw())), callback.queryParameter("state"),
        callback.queryParameter("code"), null, null).execute();
    assertEquals(callerPageResponse.raw().request().url().toString(), callerPage);
    Map<String, String> session = cookies(callerPageResponse.raw().priorResponse());
    assertEquals(subjectOf(session.get("auth_token")), IDP_USER);

    Response<String> refreshed = api.checkSessionAndRefreshToken(
        cookieHeader(session)).execute();
    assertEquals(refreshed.code(), 200);
    Map<String, String> refreshedSession = cookies(refreshed.raw());
    assertEquals(subjectOf(refreshedSession.get("auth_token")), IDP_USER);
    assertNotEquals(refreshedSession.get("refresh_token"), session.get("refresh_token"));

    Response<String> logout = api.logout(cookieHeader(refreshedSession)).execute();
    assertEquals(logout.body(), issuer + "/logout");
    assertEquals(cookies(logout.raw()).get("auth_token"), "");
    assertEquals(api.checkSessionAndRefreshToken(
        cookieHeader(cookies(logout.raw()))).execute().code(), 401);
  }

  @Test
  public void callbackWithStateNotOfItsCookieIsUnauthorized() throws Exception {
    Response<String> authenticate = api.getOidcIdpAuthUri(baseUrl).execute();
    Response<String> callback = api.handleCallback(cookieHeader(cookies(authenticate.raw())),
        "another-state", "a-code", null, null).execute();
    assertEquals(callback.code(), 401);
    assertTrue(callback.errorBody().string().contains("The state does not match its cookie"));
  }

  @Test
  public void deviceFlowIsPendingUntilApprovedAndExtends() throws Exception {
    assertEquals(api.createDeviceAuthInfo().execute().code(), 401);
    InitDeviceAuthResponse device = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, httpServer.getPrimaryPort(), "alice", "alice")
        .createDeviceAuthInfo().execute().body();
    assertEquals(device.verificationUri(), issuer + "/device");

    CheckDeviceAuthRequest check = new CheckDeviceAuthRequest(device.deviceCode());
    assertFalse(api.checkAuth(check).execute().body().complete());
    CheckDeviceAuthResponse approved = api.checkAuth(check).execute().body();
    assertTrue(approved.complete());
    assertEquals(subjectOf(approved.authToken()), IDP_USER);

    ExtendAuthResponse extended = api.extendAuth(
        new RefreshTokenRequest(approved.refreshToken())).execute().body();
    assertEquals(subjectOf(extended.authToken()), IDP_USER);
    assertNotEquals(extended.refreshToken(), approved.refreshToken());
  }

  @Test
  public void routesAnswerNotEnabledWithoutIssuer() throws Exception {
    KafkaHttpServerImpl plainServer = StubApplicationUtil.createStubServer();
    try {
      V1RbacRestApi plainApi = V1RbacRetrofitFactory.build(
          "http://localhost:" + plainServer.getPrimaryPort());
      assertFalse(plainApi.getFeaturesInfo().execute().body().getFeatures()
          .get("oidc.login.1.enabled"));
      Response<String> authenticate = plainApi.getOidcIdpAuthUri(baseUrl).execute();
      assertEquals(authenticate.code(), 400);
      assertTrue(authenticate.errorBody().string().contains("OIDC login is not enabled"));
    } finally {
      StubApplicationUtil.tearDownStubServer(plainServer);
    }
  }
}
