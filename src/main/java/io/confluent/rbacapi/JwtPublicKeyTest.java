/*
 * Checks that JwtProvider, given only a token.key.path property, exposes the expected public key
 * whether that path names a PEM holding just the public key or one holding the whole key pair.
 * Each test creates two temporary PEM files and passes both paths to JwtTestHelper.writeKeys,
 * which returns the KeyPair whose public half is compared with the provider's.
 */
package io.confluent.rbacapi;

import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

import utils.JwtTestHelper;

public class JwtPublicKeyTest {
  @Test
  public void testPublicKeyOnly() throws IOException {
    File publicPem = File.createTempFile("cloud-token-public", ".pem");
    // The temporary files are removed when the JVM exits, so repeated runs leave no key files
    // behind.
    publicPem.deleteOnExit();
    File keyPairPem = File.createTempFile("cloud-token-keypair", ".pem");
    keyPairPem.deleteOnExit();

    KeyPair keyPair = JwtTestHelper.writeKeys(keyPairPem.toPath(), publicPem.toPath());

    Map<String, String> props = new HashMap<>();
    // This is the only property set, so the provider must find the key from this path alone.
    props.put("token.key.path", publicPem.toString());

    JwtProvider jwtProvider = new JwtProvider();
    jwtProvider.configure(props);
    Assert.assertEquals(keyPair.getPublic(), jwtProvider.getPublicKey());
  }

  @Test
  public void testPublicAndPrivateKey() throws IOException {
    File publicPem = File.createTempFile("cloud-token-public", ".pem");
    publicPem.deleteOnExit();
    File keyPairPem = File.createTempFile("cloud-token-keypair", ".pem");
    keyPairPem.deleteOnExit();

    KeyPair keyPair = JwtTestHelper.writeKeys(keyPairPem.toPath(), publicPem.toPath());

    Map<String, String> props = new HashMap<>();
    // Same setup as the public-key test, but the provider is pointed at the key-pair file and must
    // still yield the same public key.
    props.put("token.key.path", keyPairPem.toString());

    JwtProvider jwtProvider = new JwtProvider();
    jwtProvider.configure(props);
    Assert.assertEquals(keyPair.getPublic(), jwtProvider.getPublicKey());
  }
}
