package functional;

import functional.stubs.StubApplicationUtil;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Map;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.JwtTestHelper;
import utils.MdsTestUtil;

/**
 * Tokens from the stub with BASIC users and a token key pair: the token of an authenticated
 * caller verifies against the public key and names the caller, and the feature flags, open to
 * callers without credentials, tell of the key.
 */
public class RbacStubsTokenTest {
  private KafkaHttpServerImpl httpServer;
  private KeyPair keyPair;
  private int port;

  @BeforeClass
  public void setUp() throws Exception {
    File keyPairPem = File.createTempFile("token-keypair", ".pem");
    keyPairPem.deleteOnExit();
    File publicPem = File.createTempFile("token-public", ".pem");
    publicPem.deleteOnExit();
    keyPair = JwtTestHelper.writeKeys(keyPairPem.toPath(), publicPem.toPath());

    Map<String, String> params = StubApplicationUtil.getDefaultParams();
    params.put("authentication.method", "BASIC");
    params.put("stub.validusers", "alice,bob");
    params.put("token.key.path", keyPairPem.toString());
    httpServer = StubApplicationUtil.createStubServer(params);
    port = httpServer.getPrimaryPort();
  }

  @AfterClass
  public void tearDown() throws Exception {
    StubApplicationUtil.tearDownStubServer(httpServer);
  }

  @Test
  public void testAuthenticateIssuesTokenForCaller() throws Exception {
    assertTokenForAlice(port, keyPair);
  }

  /**
   * The same key as an unencrypted PKCS#8 private key, as openssl genrsa writes it, is a key
   * pair too.
   */
  @Test
  public void testPkcs8PrivateKeyIssuesTokens() throws Exception {
    File pkcs8Pem = File.createTempFile("token-pkcs8", ".pem");
    pkcs8Pem.deleteOnExit();
    Files.write(pkcs8Pem.toPath(), ("-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder().encodeToString(keyPair.getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));

    Map<String, String> params = StubApplicationUtil.getDefaultParams();
    params.put("authentication.method", "BASIC");
    params.put("stub.validusers", "alice");
    params.put("token.key.path", pkcs8Pem.toString());
    KafkaHttpServerImpl pkcs8Server = StubApplicationUtil.createStubServer(params);
    try {
      assertTokenForAlice(pkcs8Server.getPrimaryPort(), keyPair);
    } finally {
      StubApplicationUtil.tearDownStubServer(pkcs8Server);
    }
  }

  private static void assertTokenForAlice(int port, KeyPair keyPair) throws Exception {
    V1RbacRestApi api = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, port, "alice", "alice");
    Response<AuthenticationResponse> response = api.issueToken().execute();
    Assert.assertEquals(response.code(), 200);

    JwtClaims claims = new JwtConsumerBuilder()
        .setVerificationKey(keyPair.getPublic())
        .setRequireExpirationTime()
        .build()
        .processToClaims(response.body().authenticationToken());
    Assert.assertEquals(claims.getSubject(), "alice");
    Assert.assertEquals(claims.getIssuer(), "Confluent");
  }

  @Test
  public void testAuthenticateWithWrongPasswordIsUnauthorized() throws Exception {
    V1RbacRestApi api = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, port, "alice", "bob");
    Assert.assertEquals(api.issueToken().execute().code(), 401);
  }

  @Test
  public void testFeaturesAreOpenAndTellTheTokenKey() throws Exception {
    V1RbacRestApi api = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, port);
    Assert.assertEquals(api.getRoleNames().execute().code(), 401);
    Map<String, Boolean> features = api.getFeaturesInfo().execute().body().getFeatures();
    Assert.assertTrue(features.get("basic.auth.1.enabled"));
    Assert.assertTrue(features.get("token.generation.1.enabled"));
    Assert.assertTrue(features.get("token.validation.1.enabled"));
  }
}
