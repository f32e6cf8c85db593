// Stand-in for the vendor's common PEM utility of the same name, with only the members that
// utils.JwtTestHelper uses; BouncyCastle does the reading and writing.
package io.confluent.common.security.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * Writes keys as PEM and reads a key pair back from PEM.
 */
public final class PemUtils {

  private PemUtils() {
  }

  /**
   * Writes the private key of the pair, which holds the public key too, as one PEM object.
   */
  public static void writeKeyPair(OutputStream out, KeyPair keyPair) throws IOException {
    writeObject(out, keyPair);
  }

  public static void writePublicKey(OutputStream out, PublicKey publicKey) throws IOException {
    writeObject(out, publicKey);
  }

  /**
   * Reads the first PEM object of the stream, which must be a key pair.
   */
  public static KeyPair loadKeyPair(InputStream in) throws IOException {
    Object pem = new PEMParser(new InputStreamReader(in, StandardCharsets.US_ASCII)).readObject();
    if (!(pem instanceof PEMKeyPair)) {
      throw new IOException("The PEM holds no key pair");
    }
    return new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) pem);
  }

  private static void writeObject(OutputStream out, Object object) throws IOException {
    // The writer is flushed, not closed: the stream belongs to the caller.
    JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(out, StandardCharsets.US_ASCII));
    writer.writeObject(object);
    writer.flush();
  }
}
