package com.tridium.nre.security;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Base64;

/**
 * TextFileSignatureVerifier checks that a security text file (the security
 * properties or the policy file) is as it was signed with the local key ring.
 * <p>
 * A signed file starts with one comment line in the syntax of the file,
 * <pre>
 *   # signature: &lt;base64&gt;          (CommentLine.SECURITY)
 *   // signature: &lt;base64&gt;         (CommentLine.POLICY)
 * </pre>
 * holding an ECDSA (SHA-256) signature, made with the key ring's signing key,
 * of every byte of the file after that line. Any change to those bytes makes
 * the check fail.
 */
public final class TextFileSignatureVerifier
{
  private TextFileSignatureVerifier() {}

////////////////////////////////////////////////////////////////
// CommentLine
////////////////////////////////////////////////////////////////

  /**
   * The kind of file, which sets how its signature line is commented.
   */
  public enum CommentLine
  {
    /** A properties file: the line starts with "#". */
    SECURITY("#"),
    /** A policy file: the line starts with "//". */
    POLICY("//");

    CommentLine(String commentStart)
    {
      this.header = commentStart + " signature: ";
    }

    private final String header;
  }

////////////////////////////////////////////////////////////////
// Verify
////////////////////////////////////////////////////////////////

  /**
   * Check the signature line of the file against the public key of the key
   * ring of the provider.
   *
   * @param file the path of the file.
   * @param commentLine the kind of file.
   * @param provider gives the key ring.
   * @throws IOException if the file cannot be read.
   * @throws SignatureException if the file has no signature line or the
   *   signature does not match its content.
   * @throws GeneralSecurityException if there is no key ring to check against.
   */
  public static void verifyFile(String file, CommentLine commentLine, ISecurityInfoProvider provider)
    throws IOException, GeneralSecurityException
  {
    // Fetch the key ring first, so that a missing ring fails before the file is read.
    KeyRing ring = keyRing(provider);
    byte[] bytes = Files.readAllBytes(Paths.get(file));
    // The signature line is everything before the first '\n'.
    int end = firstLineEnd(bytes);
    String first = new String(bytes, 0, end, StandardCharsets.UTF_8);
    // Drop a trailing '\r' so CRLF files still match the header and decode.
    if (first.endsWith("\r")) first = first.substring(0, first.length() - 1);
    if (!first.startsWith(commentLine.header))
      throw new SignatureException("No signature in " + file);

    byte[] signature;
    try
    {
      // trim tolerates spaces after the base64. A decode error becomes a SignatureException like
      // any other bad signature.
      signature = Base64.getDecoder().decode(first.substring(commentLine.header.length()).trim());
    }
    catch (IllegalArgumentException e)
    {
      throw new SignatureException("Malformed signature in " + file);
    }

    Signature verifier = Signature.getInstance(ALGORITHM);
    verifier.initVerify(ring.getVerifyingKey());
    // Only the bytes after the signature line are verified, so the line never signs itself.
    verifier.update(content(bytes, end));
    if (!verifier.verify(signature))
      throw new SignatureException("Invalid signature in " + file);
  }

////////////////////////////////////////////////////////////////
// Sign
////////////////////////////////////////////////////////////////

  /**
   * Sign the file with the signing key of the key ring of the provider:
   * replace its signature line, or put one first, so that
   * {@link #verifyFile(String, CommentLine, ISecurityInfoProvider)} accepts it.
   */
  public static void signFile(String file, CommentLine commentLine, ISecurityInfoProvider provider)
    throws IOException, GeneralSecurityException
  {
    KeyRing ring = keyRing(provider);
    Path path = Paths.get(file);
    byte[] bytes = Files.readAllBytes(path);
    int end = firstLineEnd(bytes);
    // An existing signature line is stripped so re-signing replaces it. Otherwise the whole file
    // is signed. For example, an unsigned "a\n" signs 2 bytes and gains one line in front.
    byte[] content = new String(bytes, 0, end, StandardCharsets.UTF_8).startsWith(commentLine.header)
      ? content(bytes, end) : bytes;

    Signature signer = Signature.getInstance(ALGORITHM);
    signer.initSign(ring.getSigningKey());
    signer.update(content);
    // The line ends in '\n', which is exactly what content() skips when verifying.
    byte[] line = (commentLine.header + Base64.getEncoder().encodeToString(signer.sign()) + "\n")
      .getBytes(StandardCharsets.UTF_8);

    byte[] signed = Arrays.copyOf(line, line.length + content.length);
    System.arraycopy(content, 0, signed, line.length, content.length);
    // Rewrites the file in place with the new line first.
    Files.write(path, signed);
  }

////////////////////////////////////////////////////////////////
// Main
////////////////////////////////////////////////////////////////

  /**
   * Sign a file with the key ring of a security folder, as the build
   * signs the runtime home's policy files. Arguments: the file, SECURITY
   * or POLICY, the security folder and the key material name (the key
   * ring file is ".kr", as the runtime loads it).
   */
  public static void main(String[] args)
    throws Exception
  {
    if (args.length != 4)
    {
      System.err.println("usage: TextFileSignatureVerifier <file> SECURITY|POLICY <securityDir> <keyMaterialName>");
      // Exit so that no signing is tried with missing arguments.
      System.exit(1);
    }
    File dir = new File(args[2]);
    String keyMaterialName = args[3];
    // The ring name ".kr" must stay the one the runtime loads, or the signed file will not verify.
    KeyRing ring = KeyRingFactory.getInstance(dir, ".kr", keyMaterialName).getKeyRing();
    signFile(args[0], CommentLine.valueOf(args[1]), new ISecurityInfoProvider()
    {
      public File getSecurityDir() { return dir; }
      public String getKeyMaterialName() { return keyMaterialName; }
      public String getKeyRingName() { return ".kr"; }
      public KeyRing getKeyRing() { return ring; }
    });
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private static KeyRing keyRing(ISecurityInfoProvider provider)
    throws GeneralSecurityException
  {
    // A null provider counts the same as a provider without a key ring.
    KeyRing ring = provider == null ? null : provider.getKeyRing();
    if (ring == null)
      throw new GeneralSecurityException("No key ring");
    return ring;
  }

  /** Index of the first '\n', or the length if there is none. */
  private static int firstLineEnd(byte[] bytes)
  {
    for (int i = 0; i < bytes.length; i++)
      if (bytes[i] == '\n') return i;
    return bytes.length;
  }

  /** The bytes after the first line and its '\n'. */
  private static byte[] content(byte[] bytes, int firstLineEnd)
  {
    // With no '\n', firstLineEnd is the length. Without the min, the start would pass the end and
    // copyOfRange would throw; with it, the content is empty.
    return Arrays.copyOfRange(bytes, Math.min(firstLineEnd + 1, bytes.length), bytes.length);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String ALGORITHM = "SHA256withECDSA";
}
