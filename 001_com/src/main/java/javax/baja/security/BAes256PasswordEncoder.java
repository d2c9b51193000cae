package javax.baja.security;

import com.tridium.nre.security.Aes256PasswordManager;
import com.tridium.nre.security.AesAlgorithmBundle;
import com.tridium.nre.security.ISecretBytesSupplier;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecretBytes;
import com.tridium.sys.Nre;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.Optional;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.SecurityUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Reversible password encoder using AES-256, keyed either by the platform
 * key ring or by an external encryption key.
 */
@NiagaraType(
  agent = @AgentOn(types = { "baja:Password" })
)
public final class BAes256PasswordEncoder extends BReversiblePasswordEncoder
  implements BIAgent
{

///////////////////////////////////////////////////////////
// Class
///////////////////////////////////////////////////////////

  /**
   * Type for this object.
   */
  public static final Type TYPE = Sys.loadType(BAes256PasswordEncoder.class);

///////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////

  public static final AesAlgorithmBundle ALGORITHM_BUNDLE = AesAlgorithmBundle.make(256);
  public static final String ENCODING_TYPE = ALGORITHM_BUNDLE.getAlgorithmName();

///////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////

private String cipher = null;
private String iv = null;
  
///////////////////////////////////////////////////////////
// TypeInfo
///////////////////////////////////////////////////////////

@Override
public Type getType()
{
  return TYPE;
}

///////////////////////////////////////////////////////////
// BIPasswordEncoder
///////////////////////////////////////////////////////////

@Override
public void encode(SecretBytes secret)
  throws Exception
{
  // Each call draws a fresh 16-byte IV, so encoding the same secret twice gives different cipher
  // text. Both IV and cipher are kept as hex, the IV as 32 characters.
  byte[] iv = new byte[16];
  SecureRandom r = new SecureRandom();
  r.nextBytes(iv);
  this.iv = ByteArrayUtil.toHexString(iv);
  // In external-key mode there is no fallback to the key ring. A missing key throws instead.
  if (usesExternalEncryptionKey())
  {
    if (getEncryptionKey().isPresent())
    {
      this.cipher = ByteArrayUtil.toHexString(
        Aes256PasswordManager.encrypt(secret.get(), iv, (byte[])getEncryptionKey().get()));
    }
    else
    {
      throw new MissingEncodingKeyException();
    }
  }
  else
  {
    // The key ring is fetched inside doPrivileged, so the lookup runs with this class's
    // permissions rather than the caller's.
    this.cipher = ByteArrayUtil.toHexString(
      Aes256PasswordManager.getManager(AccessController.doPrivileged(
        (PrivilegedAction<ISecurityInfoProvider>)Nre::getSecurityInfoProvider).getKeyRing())
        .encrypt(secret.get(), iv));
  }
}

/**
 * Parses an encoded value into its iv and cipher elements.
 * If the value cannot be decoded, it is treated as a plain value and encoded.
 */
@Override
public void parse(String str)
  throws Exception
{
  // Only IllegalArgumentException from the bundle makes the input count as plain text to be
  // encoded. Any other exception propagates.
  try
  {
    String[] elements = ALGORITHM_BUNDLE.decode(str);
    // A null decode result raises NullPointerException here, which is not caught.
    iv = Objects.requireNonNull(elements)[0];
    cipher = elements[1];
  }
  catch (IllegalArgumentException e)
  {
    encode(str);
  }
}

@Override
public SecretBytes getSecretBytes()
  throws Exception
{
  // Decryption must use the same key source as encoding. An external-key encoder never falls back
  // to the key ring.
  if (usesExternalEncryptionKey())
  {
    if (getEncryptionKey().isPresent())
    {
      return Aes256PasswordManager.decryptSecret((byte[])getEncryptionKey().get(), ByteArrayUtil.hexStringToBytes(cipher), ByteArrayUtil.hexStringToBytes(iv));
    }
    else
    {
      throw new MissingEncodingKeyException();
    }
  }
  return Aes256PasswordManager.getManager(AccessController.doPrivileged(
    (PrivilegedAction<ISecurityInfoProvider>)Nre::getSecurityInfoProvider).getKeyRing())
    .decryptSecret(cipher, iv);
}

@Override
public String getEncodingType()
{
  return ENCODING_TYPE;
}

@Override
public boolean validate(SecretBytes intendedSecret)
  throws Exception
{
  // The decrypted secret is closed as soon as the comparison returns.
  try (SecretBytes decoded = getSecretBytes())
  {
    return SecurityUtil.equals(intendedSecret.get(), decoded.get());
  }
  catch (SecurityException e)
  {
    return false;
  }
  catch (MissingEncodingKeyException e)
  {
    return false;
  }
}

@Override
public String getEncodedValue()
{
  // Slot 0 holds the IV and slot 1 the cipher, the same order that parse reads them back.
  String[] elements = new String[ALGORITHM_BUNDLE.getDataElementCount()];
  elements[0] = iv;
  elements[1] = cipher;
  return ALGORITHM_BUNDLE.encode(elements);
}

/**
 * Transcodes the password
 *
 * @param encodedValue The string returned by a previous call to {@link #getEncodedValue()}.
 * @param oldEncodingKey The key that was used to encode the data represented by {@code encodedValue}.
 *                       If this is empty, it is assumed that the platform's ambient encoding key will
 *                       be used to decode the data.
 */
@Override
public void transcode(String encodedValue, Optional<ISecretBytesSupplier> oldEncodingKey)
  throws Exception
{
  try
  {
    String[] elements = ALGORITHM_BUNDLE.decode(encodedValue);
    String iv = Objects.requireNonNull(elements)[0];
    byte[] bIv = ByteArrayUtil.hexStringToBytes(iv);
    byte[] cipher = ByteArrayUtil.hexStringToBytes(elements[1]);
    byte[] transcode = null;
    // The stored cipher is kept unchanged when both sides use the key ring, or when the old key
    // matches the current external key.
    if (//We don't have an old or new encoding key to use.
        (!oldEncodingKey.isPresent() && !usesExternalEncryptionKey())
        //The old encoding key matches the current external key.
        || (usesExternalEncryptionKey() && oldEncodingKey.isPresent() && validateExternalEncryptionKey(oldEncodingKey)))
    {
      transcode = cipher;
    }
    //Decrypt using old external key, encrypt with new external key
    else if (oldEncodingKey.isPresent() && usesExternalEncryptionKey() && getEncryptionKey().isPresent())
    {
      transcode = Aes256PasswordManager.transcode(cipher, bIv,
                                          oldEncodingKey.get().get().get(),
                                          (byte[])getEncryptionKey().get());
    }
    else
    {
      Aes256PasswordManager ringedManager = Aes256PasswordManager.getManager(AccessController.doPrivileged(
        (PrivilegedAction<ISecurityInfoProvider>) Nre::getSecurityInfoProvider).getKeyRing());
      //Decrypt using ring, encrypt to external key
      if (!oldEncodingKey.isPresent() && usesExternalEncryptionKey() && getEncryptionKey().isPresent())
      {
        transcode = ringedManager.transcodeFromKeyring(cipher, bIv, (byte[]) getEncryptionKey().get());
      }
      //Decrypt using external key, encrypt to ring
      else if (oldEncodingKey.isPresent() && !usesExternalEncryptionKey())
      {
        transcode = ringedManager.transcodeToKeyring(cipher, bIv, oldEncodingKey.get().get().get());
      }
    }
    // Null means no branch applied, for example external-key mode with no key present.
    if (transcode == null)
    {
      throw new SecurityException();
    }
    // Fields are assigned only after success, so a failed transcode leaves the previous iv and
    // cipher in place.
    this.cipher = ByteArrayUtil.toHexString(transcode);
    // The old IV is kept. Every branch above was given that same IV.
    this.iv = iv;
  }
  catch (Exception encoderException)
  {
    // Every failure, including a malformed encodedValue, surfaces as a bare SecurityException
    // without the original exception attached.
    throw new SecurityException();
  }
}
}
