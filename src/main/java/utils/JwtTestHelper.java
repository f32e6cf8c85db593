/*
 * Creates RSA key pairs and signs JWTs with them for tests. Each instance generates its own
 * 2048-bit RSA pair in the constructor. The buildJwt overloads chain from cluster ids to a default
 * one-hour expiry, then to a fixed claim set, then to an RS256 compact token signed with that
 * instance's private key. The static methods each generate a separate pair, or load one, and write
 * PEM files. Their keys are unrelated to any instance's key, so only writeKeys hands back a pair a
 * caller can sign with. Checked failures are rethrown as RuntimeException.
 */
package utils;

import io.confluent.common.security.util.PemUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;

public final class JwtTestHelper {

  /**
   * The private half signs every token this instance builds, and no method here exposes the pair.
   */
  private final KeyPair keyPair;

  public JwtTestHelper() {
    this.keyPair = generateKeyPair();
  }

  /**
   * The default lifetime is one hour, so the expiry is now plus 3,600,000 ms.
   */
  public String buildJwt(String... clusterIds) {
    return buildJwt(TimeUnit.HOURS.toMillis(1), clusterIds);
  }

  /**
   * The lifetime is added to the current wall-clock time, so a negative expiryMs yields a token
   * that has already expired.
   */
  public String buildJwt(long expiryMs, String... clusterIds) {
    long expirationMs = Instant.now().toEpochMilli() + expiryMs;

    JwtClaims claims = new JwtClaims();
    claims.setIssuer("Confluent"); // who creates the token and signs it
    claims.setExpirationTime(NumericDate.fromMilliseconds(expirationMs)); // time when the token expires
    // Every token built here carries this same ID.
    claims.setJwtId("000-111-222-333"); // a unique identifier for the token
    claims.setStringListClaim("clusters", clusterIds); // userInfo
    claims.setSubject("franz"); // the subject/principal is whom the token is about  // the CN of an SSL cert

    return buildJwt(claims);
  }

  /**
   * Serializes the claims as the JSON payload and signs it with RS256 into the compact
   * header.payload.signature form; any failure is wrapped unchecked.
   */
  public String buildJwt(JwtClaims claims) {
    try {
      JsonWebSignature jws = new JsonWebSignature();
      jws.setPayload(claims.toJson());
      jws.setKey(this.keyPair.getPrivate());
      jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);

      return jws.getCompactSerialization();

    } catch (Exception e) {
      throw new RuntimeException("Failed to build JWT", e);
    }
  }

  /**
   * Writes only the public half of a newly generated pair; the private half is not kept, so no
   * token built here verifies against this file.
   */
  public static Path createJwtPublicKey(Path out) {
    KeyPair keys = generateKeyPair();
    // CREATE with TRUNCATE_EXISTING overwrites an existing file instead of failing.
    try (OutputStream os = Files.newOutputStream(out, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
      PemUtils.writePublicKey(os, keys.getPublic());

    } catch (IOException e) {
      throw new RuntimeException("Failed to load JWT PEM file", e);
    }
    return out;
  }

  /**
   * Writes the whole pair to one PEM file, which is the form extractPublicKey reads back.
   */
  public static void generateKeyPair(Path pemOut) {
    KeyPair keys = generateKeyPair();
    try (OutputStream os = Files.newOutputStream(pemOut, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
      PemUtils.writeKeyPair(os, keys);
    } catch (IOException e) {
      throw new RuntimeException("Failed to load JWT PEM file", e);
    }
  }

  /**
   * Loads a pair from a PEM file and writes just its public key to pemOut.
   */
  public static void extractPublicKey(Path pemIn, Path pemOut) {
    try (InputStream pemStream = new FileInputStream(pemIn.toFile())) {
      KeyPair keys = PemUtils.loadKeyPair(pemStream);
      writePublicKey(pemOut, keys);
    } catch (IOException e) {
      throw new RuntimeException("Failed to extract public key from pem", e);
    }
  }

  /**
   * Private and public parts go to separate files, and the pair is returned so the caller can sign
   * tokens that the written public key verifies.
   */
  public static KeyPair writeKeys(Path privateOut, Path publicOut) {
    KeyPair keys = generateKeyPair();
    writeKeyPair(privateOut, keys);
    writePublicKey(publicOut, keys);
    return keys;
  }

  private static void writeKeyPair(Path out, KeyPair keys) {
    try (OutputStream os = Files.newOutputStream(out, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
      PemUtils.writeKeyPair(os, keys);
    } catch (IOException e) {
      throw new RuntimeException("Failed to write PEM encoded private key", e);
    }
  }

  private static void writePublicKey(Path out, KeyPair keys) {
    try (OutputStream os = Files.newOutputStream(out, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
      PemUtils.writePublicKey(os, keys.getPublic());
    } catch (IOException e) {
      throw new RuntimeException("Failed to write PEM encoded private key", e);
    }
  }

  /**
   * Synchronized on the class, so concurrent callers generate pairs one at a time; algorithm
   * lookup errors surface as RuntimeException.
   */
  private synchronized static KeyPair generateKeyPair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();

    } catch (Exception e) {
      throw new RuntimeException("Failed to generate key pair", e);
    }
  }
}
