package io.confluent.tokenapi.jwt;

import io.confluent.rbacapi.app.RbacApiAppConfig;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.config.ConfigException;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

/**
 * Issues and verifies the tokens of the token API with the key that token.key.path names. A PEM
 * key pair, or an unencrypted PKCS#8 RSA private key (which carries its public key), lets it sign
 * and verify; a PEM public key alone lets it verify only. Tokens are RS256
 * JWTs from the issuer "Confluent" about a subject, valid for an hour; a revoked token no longer
 * verifies.
 */
public class JwtProvider {
  private static final String ISSUER = "Confluent";
  private static final long TOKEN_LIFETIME_MS = TimeUnit.HOURS.toMillis(1);

  private final Set<String> revokedTokenIds = ConcurrentHashMap.newKeySet();
  private PublicKey publicKey;
  private PrivateKey privateKey;

  /**
   * Loads the key that token.key.path names; with no path set, the provider has no key.
   */
  public void configure(Map<String, ?> configs) {
    Object path = configs.get(RbacApiAppConfig.TOKEN_KEY_PATH_CONFIG);
    if (path == null || path.toString().isEmpty()) {
      return;
    }
    try (Reader reader = Files.newBufferedReader(Paths.get(path.toString()),
        StandardCharsets.US_ASCII)) {
      Object pem = new PEMParser(reader).readObject();
      JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
      if (pem instanceof PEMKeyPair) {
        privateKey = converter.getPrivateKey(((PEMKeyPair) pem).getPrivateKeyInfo());
        publicKey = converter.getPublicKey(((PEMKeyPair) pem).getPublicKeyInfo());
      } else if (pem instanceof PrivateKeyInfo keyInfo
          && converter.getPrivateKey(keyInfo) instanceof RSAPrivateCrtKey rsaKey) {
        privateKey = rsaKey;
        publicKey = KeyFactory.getInstance("RSA").generatePublic(
            new RSAPublicKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent()));
      } else if (pem instanceof SubjectPublicKeyInfo) {
        publicKey = converter.getPublicKey((SubjectPublicKeyInfo) pem);
      } else {
        throw new ConfigException(RbacApiAppConfig.TOKEN_KEY_PATH_CONFIG, path,
            "The PEM file holds neither a key pair nor a public key");
      }
    } catch (IOException | GeneralSecurityException e) {
      throw new ConfigException(RbacApiAppConfig.TOKEN_KEY_PATH_CONFIG, path,
          "The PEM file cannot be read: " + e.getMessage());
    }
  }

  /**
   * True when a key pair is configured, so that tokens can be signed.
   */
  public boolean canIssueTokens() {
    return privateKey != null;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  /**
   * A new token about the subject, with the given claims besides the standard ones.
   *
   * @throws IllegalStateException when no private key is configured
   */
  public String issueToken(String subject, Map<String, String> claims) {
    JwtClaims jwtClaims = new JwtClaims();
    jwtClaims.setIssuer(ISSUER);
    jwtClaims.setSubject(subject);
    jwtClaims.setIssuedAtToNow();
    jwtClaims.setExpirationTime(
        NumericDate.fromMilliseconds(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
    jwtClaims.setGeneratedJwtId();
    claims.forEach(jwtClaims::setClaim);
    return sign(jwtClaims);
  }

  /**
   * A new token with only the standard claims of the given one: its subject and its expiry.
   *
   * @throws IllegalArgumentException when the token does not verify
   * @throws IllegalStateException when no private key is configured
   */
  public String sanitizeToken(String token) {
    JwtClaims verified = verifyToken(token);
    JwtClaims jwtClaims = new JwtClaims();
    jwtClaims.setIssuer(ISSUER);
    jwtClaims.setSubject(verified.getClaimValueAsString("sub"));
    jwtClaims.setIssuedAtToNow();
    jwtClaims.setClaim("exp", verified.getClaimValue("exp"));
    jwtClaims.setGeneratedJwtId();
    return sign(jwtClaims);
  }

  /**
   * Marks the token revoked, so it no longer verifies.
   *
   * @throws IllegalArgumentException when the token does not verify
   * @throws IllegalStateException when no public key is configured
   */
  public void revokeToken(String token) {
    revokedTokenIds.add(verifyToken(token).getClaimValueAsString("jti"));
  }

  /**
   * The claims of a token this provider's key signed, which has not expired and is not revoked.
   *
   * @throws IllegalArgumentException when the token does not verify
   * @throws IllegalStateException when no public key is configured
   */
  public JwtClaims verifyToken(String token) {
    if (publicKey == null) {
      throw new IllegalStateException("No token key is configured");
    }
    JwtConsumer consumer = new JwtConsumerBuilder()
        .setVerificationKey(publicKey)
        .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,
            AlgorithmIdentifiers.RSA_USING_SHA256)
        .setExpectedIssuer(ISSUER)
        .setRequireSubject()
        .setRequireExpirationTime()
        .setRequireJwtId()
        .build();
    JwtClaims claims;
    try {
      claims = consumer.processToClaims(token);
    } catch (InvalidJwtException e) {
      throw new IllegalArgumentException("Invalid token", e);
    }
    if (revokedTokenIds.contains(claims.getClaimValueAsString("jti"))) {
      throw new IllegalArgumentException("Invalid token: revoked");
    }
    return claims;
  }

  private String sign(JwtClaims claims) {
    if (privateKey == null) {
      throw new IllegalStateException("No private token key is configured");
    }
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(privateKey);
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    try {
      return jws.getCompactSerialization();
    } catch (JoseException e) {
      throw new IllegalStateException("Failed to sign the token", e);
    }
  }
}
