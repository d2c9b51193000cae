/*
 * Checks that signing a text file with a key ring lets it verify with that key ring, and that
 * verification throws SignatureException when the file is unsigned, is changed after signing, or
 * is checked against a key ring from another folder. The provider helper ties each check to one
 * folder, and the CommentLine constant passed must match between signFile and verifyFile.
 */
package com.tridium.nre.security;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SignatureException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextFileSignatureVerifierTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void signedFileVerifiesUntilChanged()
    throws Exception
  {
    File security = tmp.newFolder("security");
    ISecurityInfoProvider provider = provider(security);
    Path file = tmp.newFile("java.policy").toPath();
    Files.write(file, "grant {\n  permission java.util.PropertyPermission \"*\", \"read\";\n};\n".getBytes(StandardCharsets.UTF_8));

    // Signing and verifying must use the same CommentLine; verifyFile returning without an
    // exception is the passing case.
    TextFileSignatureVerifier.signFile(file.toString(), TextFileSignatureVerifier.CommentLine.POLICY, provider);
    TextFileSignatureVerifier.verifyFile(file.toString(), TextFileSignatureVerifier.CommentLine.POLICY, provider);

    // the key ring read back from its files verifies too
    TextFileSignatureVerifier.verifyFile(file.toString(), TextFileSignatureVerifier.CommentLine.POLICY, provider(security));

    String signed = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    // Turning "read" into "read,write" changes the signed text while the file stays signed, so
    // verification must throw.
    Files.write(file, signed.replace("read", "read,write").getBytes(StandardCharsets.UTF_8));
    try
    {
      TextFileSignatureVerifier.verifyFile(file.toString(), TextFileSignatureVerifier.CommentLine.POLICY, provider);
      fail("changed file verified");
    }
    catch (SignatureException expected)
    {
    }
  }

  @Test
  public void unsignedFileAndOtherKeyRingFail()
    throws Exception
  {
    Path file = tmp.newFile("java.security").toPath();
    Files.write(file, "security.provider.1=SUN\n".getBytes(StandardCharsets.UTF_8));
    ISecurityInfoProvider provider = provider(tmp.newFolder("a"));
    try
    {
      // The file has never been signed here, so verification is expected to throw even with a
      // valid key ring.
      TextFileSignatureVerifier.verifyFile(file.toString(), TextFileSignatureVerifier.CommentLine.SECURITY, provider);
      fail("unsigned file verified");
    }
    catch (SignatureException expected)
    {
    }

    TextFileSignatureVerifier.signFile(file.toString(), TextFileSignatureVerifier.CommentLine.SECURITY, provider);
    try
    {
      // Folder "b" gives a key ring separate from "a", which signed the file, so verification is
      // expected to fail.
      TextFileSignatureVerifier.verifyFile(file.toString(), TextFileSignatureVerifier.CommentLine.SECURITY, provider(tmp.newFolder("b")));
      fail("file verified with another key ring");
    }
    catch (SignatureException expected)
    {
    }
  }

  private static ISecurityInfoProvider provider(File dir)
    throws Exception
  {
    // Each call builds a fresh KeyRing from the folder, so two calls on one folder give separate
    // instances.
    KeyRing ring = KeyRingFactory.getInstance(dir, ".kr", ".km").getKeyRing();
    return new ISecurityInfoProvider()
    {
      public File getSecurityDir() { return dir; }
      public String getKeyMaterialName() { return ".km"; }
      public String getKeyRingName() { return ".kr"; }
      public KeyRing getKeyRing() { return ring; }
    };
  }
}
