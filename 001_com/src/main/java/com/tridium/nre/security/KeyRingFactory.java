package com.tridium.nre.security;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * KeyRingFactory finds the key ring in a security folder, or makes one there
 * the first time.
 * <p>
 * Two files hold it: the key material file, 32 random bytes readable by the
 * owner only, and the key ring file, which holds the keys of the
 * {@link KeyRing} encrypted with AES-256-GCM under the key material. Both
 * are made together on first use, under a file lock, so that two runtimes
 * starting at once share one ring.
 */
public final class KeyRingFactory
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Return the factory of the key ring in the given folder.
   *
   * @param securityDir the security folder.
   * @param keyRingName the file name of the key ring, e.g. ".kr".
   * @param keyMaterialName the file name of the key material, e.g. ".km".
   */
  public static KeyRingFactory getInstance(File securityDir, String keyRingName, String keyMaterialName)
  {
    return new KeyRingFactory(securityDir, keyRingName, keyMaterialName);
  }

  private KeyRingFactory(File securityDir, String keyRingName, String keyMaterialName)
  {
    // The lock file sits beside the ring, e.g. ".kr.lock" for ".kr".
    this.securityDir = securityDir.toPath();
    this.keyRingFile = this.securityDir.resolve(keyRingName);
    this.keyMaterialFile = this.securityDir.resolve(keyMaterialName);
    this.lockFile = this.securityDir.resolve(keyRingName + ".lock");
  }

////////////////////////////////////////////////////////////////
// Key ring
////////////////////////////////////////////////////////////////

  /**
   * Read the key ring, making it (and the folder) if it does not exist yet.
   *
   * @throws IOException if the files cannot be read or written, or only one
   *   of them exists.
   * @throws GeneralSecurityException if the key ring does not decrypt with
   *   the key material, for example after either file was changed.
   */
  public synchronized KeyRing getKeyRing()
    throws IOException, GeneralSecurityException
  {
    // The ring is cached after the first read. synchronized guards the threads of this JVM, while
    // the file lock below guards other processes.
    if (keyRing != null) return keyRing;

    // The folder must exist before the lock file can be opened inside it.
    Files.createDirectories(securityDir);
    // The lock is held across the existence check, creation and read, so two processes cannot both
    // find no files and each create a different ring.
    try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
         FileLock lock = channel.lock())
    {
      boolean hasRing = Files.exists(keyRingFile);
      boolean hasMaterial = Files.exists(keyMaterialFile);
      // If exactly one file exists, this throws instead of recreating. A new material file could
      // not decrypt the existing ring, and a new ring would not match the existing material.
      if (!hasRing && !hasMaterial)
        create();
      else if (!hasRing || !hasMaterial)
        throw new IOException("Incomplete key ring in " + securityDir + ": missing " +
          (hasRing ? keyMaterialFile.getFileName() : keyRingFile.getFileName()));
      keyRing = read();
    }
    return keyRing;
  }

////////////////////////////////////////////////////////////////
// Files
////////////////////////////////////////////////////////////////

  private void create()
    throws IOException, GeneralSecurityException
  {
    SecureRandom random = new SecureRandom();
    byte[] material = new byte[KEY_SIZE];
    byte[] passwordKey = new byte[KEY_SIZE];
    byte[] plain = null;
    try
    {
      random.nextBytes(material);
      random.nextBytes(passwordKey);

      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(new ECGenParameterSpec(CURVE), random);
      KeyPair pair = generator.generateKeyPair();
      byte[] signing = pair.getPrivate().getEncoded();
      byte[] verifying = pair.getPublic().getEncoded();

      // The 6 is three 2-byte length prefixes written by putBlock.
      ByteBuffer b = ByteBuffer.allocate(6 + passwordKey.length + signing.length + verifying.length);
      putBlock(b, passwordKey);
      putBlock(b, signing);
      putBlock(b, verifying);
      plain = b.array();
      // The private key bytes are erased at once. The verifying key is public and is left as is.
      Arrays.fill(signing, (byte)0);

      byte[] nonce = new byte[NONCE_SIZE];
      random.nextBytes(nonce);
      byte[] sealed = cipher(Cipher.ENCRYPT_MODE, material, nonce).doFinal(plain);

      ByteBuffer ring = ByteBuffer.allocate(MAGIC.length + NONCE_SIZE + sealed.length);
      ring.put(MAGIC).put(nonce).put(sealed);

      // The material is written before the ring. Each write is atomic, so each file appears whole
      // or not at all.
      write(keyMaterialFile, material);
      write(keyRingFile, ring.array());
    }
    finally
    {
      // The secrets are erased even when generation or writing fails.
      Arrays.fill(material, (byte)0);
      Arrays.fill(passwordKey, (byte)0);
      if (plain != null) Arrays.fill(plain, (byte)0);
    }
  }

  private KeyRing read()
    throws IOException, GeneralSecurityException
  {
    byte[] material = Files.readAllBytes(keyMaterialFile);
    byte[] plain = null;
    try
    {
      if (material.length != KEY_SIZE)
        throw new GeneralSecurityException("Invalid key material " + keyMaterialFile);

      ByteBuffer ring = ByteBuffer.wrap(Files.readAllBytes(keyRingFile));
      byte[] magic = new byte[MAGIC.length];
      byte[] nonce = new byte[NONCE_SIZE];
      // At least one byte must follow the magic and nonce, so a shorter file is rejected before
      // anything is read from it.
      if (ring.remaining() <= magic.length + nonce.length)
        throw new GeneralSecurityException("Invalid key ring " + keyRingFile);
      ring.get(magic).get(nonce);
      if (!Arrays.equals(magic, MAGIC))
        throw new GeneralSecurityException("Invalid key ring " + keyRingFile);
      byte[] sealed = new byte[ring.remaining()];
      ring.get(sealed);
      // A wrong material file, or any changed byte of the ring including the magic, fails the GCM
      // tag with AEADBadTagException.
      plain = cipher(Cipher.DECRYPT_MODE, material, nonce).doFinal(sealed);

      ByteBuffer b = ByteBuffer.wrap(plain);
      byte[] passwordKey = getBlock(b);
      byte[] signing = getBlock(b);
      byte[] verifying = getBlock(b);

      KeyFactory keys = KeyFactory.getInstance("EC");
      PrivateKey signingKey = keys.generatePrivate(new PKCS8EncodedKeySpec(signing));
      PublicKey verifyingKey = keys.generatePublic(new X509EncodedKeySpec(verifying));
      // SecretKeySpec keeps its own copy of the bytes, so the local arrays can be erased right
      // after.
      KeyRing result = new KeyRing(new SecretKeySpec(passwordKey, "AES"), signingKey, verifyingKey);
      Arrays.fill(passwordKey, (byte)0);
      Arrays.fill(signing, (byte)0);
      return result;
    }
    catch (RuntimeException e)
    {
      // Malformed plain text, such as a length prefix that runs past the end, is reported as a
      // GeneralSecurityException.
      throw new GeneralSecurityException("Invalid key ring " + keyRingFile, e);
    }
    finally
    {
      Arrays.fill(material, (byte)0);
      if (plain != null) Arrays.fill(plain, (byte)0);
    }
  }

  private Cipher cipher(int mode, byte[] material, byte[] nonce)
    throws GeneralSecurityException
  {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(mode, new SecretKeySpec(material, "AES"), new GCMParameterSpec(128, nonce));
    // MAGIC is authenticated as associated data, so it cannot be changed without failing
    // decryption.
    c.updateAAD(MAGIC);
    return c;
  }

  private static void putBlock(ByteBuffer b, byte[] block)
  {
    // Lengths are stored as unsigned 16-bit big-endian values, so a block must be shorter than
    // 65536 bytes. getBlock masks with 0xFFFF to read them back.
    b.putShort((short)block.length).put(block);
  }

  private static byte[] getBlock(ByteBuffer b)
  {
    byte[] block = new byte[b.getShort() & 0xFFFF];
    b.get(block);
    return block;
  }

  /**
   * Write a file readable by the owner only, through a temporary file so
   * that it is never seen half written.
   */
  private void write(Path file, byte[] content)
    throws IOException
  {
    // The temporary file is made in the same folder so the move stays on one file system, which
    // ATOMIC_MOVE needs.
    Path tmp = Files.createTempFile(securityDir, file.getFileName().toString(), ".tmp");
    try
    {
      try
      {
        // Permissions are set before the content is written, so the bytes are never in a file
        // others can read.
        Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
      }
      catch (UnsupportedOperationException e)
      {
        // Without POSIX support, read and write are cleared for everyone and then granted back to
        // the owner. The results of these calls are not checked.
        File f = tmp.toFile();
        f.setReadable(false, false);
        f.setReadable(true, true);
        f.setWritable(false, false);
        f.setWritable(true, true);
      }
      Files.write(tmp, content);
      // After a successful move the temporary file no longer exists, so deleteIfExists removes it
      // only when a step failed.
      Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE);
    }
    finally
    {
      Files.deleteIfExists(tmp);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final byte[] MAGIC = { 'N', 'K', 'R', '1' };
  private static final int KEY_SIZE = 32;
  /**
   * 12 bytes is the usual GCM nonce size.
   */
  private static final int NONCE_SIZE = 12;
  private static final String CURVE = "secp256r1";

  private final Path securityDir;
  private final Path keyRingFile;
  private final Path keyMaterialFile;
  private final Path lockFile;
  /**
   * Guarded by the synchronized getKeyRing.
   */
  private KeyRing keyRing;
}
