package javax.baja.security;

import com.tridium.nre.security.ISecretBytesSupplier;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.SecurityUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This abstract class specifies the interface and general behavior for a reversible
 * password encoding algorithm that may be used in conjunction with a {@link BPassword}
 * object.
 * <p>
 * Reversible encoders correspond to symmetric encryption algorithms, where the password
 * validation process must use the same key used to encode the password. If a password
 * is encoded with key K, it must be validated with key K.
 *
 * @see BIPasswordEncoder
 */
@NiagaraType
public abstract class BReversiblePasswordEncoder
    extends BAbstractPasswordEncoder
{

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReversiblePasswordEncoder.class);

  //endregion Type

// Encryption key used.  Empty until an external key is set, but never null.
private Optional<byte[]> encryptionKey = Optional.empty();

// If the encoder has an external encryption key set, does it use it.
private boolean usesExternalEncryptionKey = false;

/**
 * Checked against the security manager before an external key may be installed.
 */
private static final NiagaraBasicPermission SET_ENCODING_KEY_PERMISSION = new NiagaraBasicPermission("SET_ENCODING_KEY");

  ///////////////////////////////////////////////////////////////////
  // Public API
  ///////////////////////////////////////////////////////////////////
/**
 * Get the default reversible encoding type id.
 *
 * @return The default reversible encoding type id.
 */
public static String getDefaultEncodingType()
{
  // The true flag asks for a reversible encoder type.
  return getDefaultEncodingType(true);
}

/**
 * Get an instance of the configured default reversible password encoder.
 *
 * @return A new, unencoded password encoder.
 *
 * @throws Exception Thrown if there is an error building a default password encoder.
 */
public static BReversiblePasswordEncoder makeDefaultInstance()
  throws Exception
{
  return (BReversiblePasswordEncoder)makeDefaultInstance(true);
}

/**
 * Encodes the specified {@code value}. After calling this, {@link #isEncoded()}
 * should return {@code true}.
 *
 * @throws Exception Thrown if the value fails to encode.
 */
public abstract void encode(SecretBytes value)
  throws Exception;

/**
 * Gets the decoded password value. If {@code encodeValue} is
 * {@code true} before the value was set, then {@link #isEncoded()} should
 * return {@code false} after this method is called.
 *
 * @throws Exception Thrown if the password value could not be decoded.
 */
public abstract SecretBytes getSecretBytes()
  throws Exception;

/**
 * Validates the specified {@code value}.
 *
 * @param value The value that should be validated against this encoded
 *              text.
 *
 * @return True if the {@code value} matches the encoded text, false otherwise.
 *
 * @throws Exception Thrown if the validation fails.
 */
public abstract boolean validate(SecretBytes value)
  throws Exception;

/**
 * Transcodes the underlying encoding with a different algorithm than the
 * one provided by the class represented by {@code getClass()} with the nullary
 * constructor. If this method returns successfully, then
 * {@code getClass().getName().equals(newValue)} should return {@code true}.
 *
 * @param newEncoderType The new encoder type.
 *
 * @param currentEncodingKey The supplier with the key to decrypt the underlying data.
 *
 * @throws Exception Thrown if a transcoding error occurs or {@code newEncoderType} is not a valid
 * option for this instance.
 */
public abstract void transcode(String newEncoderType, Optional<ISecretBytesSupplier> currentEncodingKey)
  throws Exception;

/**
 * Validates the specified {@code value}.
 *
 * @param value The value that should be validated against this encoded
 *              text.
 *
 * @return True if the {@code value} matches the encoded text, false otherwise.
 *
 * @throws Exception Thrown if the validation fails.
 */
public final boolean validate(final SecretChars value)
  throws Exception
{
  // Passwords become UTF-8 bytes for validation; try-with-resources closes the temporary bytes
  // when done.
  try (SecretBytes secretBytes = value.asSecretBytes(StandardCharsets.UTF_8, false))
  {
    return validate(secretBytes);
  }
}

/**
 * Set whether this encoder relies on an external encryption key.
 *
 * @param usesExternalEncryptionKey If set to true, indicates that this encoder uses and external encryption key
 */
public final void setUsesExternalEncryptionKey(boolean usesExternalEncryptionKey)
{
  this.usesExternalEncryptionKey = usesExternalEncryptionKey;
}

/**
 * Does the encoder use an external encryption key.
 *
 * @return Returns true if an external encryption key should be used.
 */
public final boolean usesExternalEncryptionKey()
{
  return usesExternalEncryptionKey;
}

/**
 * Returns true if the external encoding key provided matches the encoding key this encoder currently uses.
 *
 * @param externalEncryptionKeySupplier External encryption key supplier.
 *
 * @return Returns true if the external encoding key provided matches the encoding key this encoder currently uses.
 */
public final boolean validateExternalEncryptionKey(Optional<ISecretBytesSupplier> externalEncryptionKeySupplier)
{
  boolean equalEncoders;
  if (externalEncryptionKeySupplier.isPresent())
  {
    // A supplied key matches only when this encoder uses an external key, holds one, and the bytes
    // are equal.
    equalEncoders = usesExternalEncryptionKey() && getEncryptionKey().isPresent()
      && SecurityUtil.equals(getEncryptionKey().get(), externalEncryptionKeySupplier.get().get().get());
  }
  else
  {
    // With no key supplied, a match means this encoder does not rely on an external key.
    equalEncoders = !usesExternalEncryptionKey();
  }
  return equalEncoders;
}

/**
 * Sets the external encryption key for this reversible password encoder and retains the
 * key for encoding and decoding this object.
 *
 * @param encryptionKey This symmetric key is used to encrypt the secret text.
 */
public final void setExternalEncryptionKey(SecretBytes encryptionKey)
{
  // A null key is rejected before the permission check and before any state changes.
  Objects.requireNonNull(encryptionKey);
  SecurityManager securityManager = System.getSecurityManager();
  if (securityManager != null)
  {
    securityManager.checkPermission(SET_ENCODING_KEY_PERMISSION);
  }
  // The flag is set before the key is stored; both change together so getEncryptionKey matches
  // usesExternalEncryptionKey.
  this.usesExternalEncryptionKey = true;
  // A copy of the key bytes is kept so closing the caller's SecretBytes does not clear the stored
  // key.
  this.encryptionKey = Optional.of(encryptionKey.newCopy().get());
}

@Override
public final boolean isReversible()
{
  return true;
}

@Override
public final void encode(final SecretChars value)
  throws Exception
{
  try (SecretBytes secretBytes = value.asSecretBytes(StandardCharsets.UTF_8, false))
  {
    encode(secretBytes);
  }
}

@Override
public final SecretChars getSecretChars()
  throws Exception
{
  // The true flag is passed with the decoded bytes when converting them to chars.
  return SecretChars.fromSecretBytes(getSecretBytes(), StandardCharsets.UTF_8, true);
}

@Override
public final String getValue()
  throws Exception
{
  String result;
  try (SecretBytes secretBytes = getSecretBytes())
  {
    // Decoded bytes are read as UTF-8, matching the charset used when encoding.
    result = new String(secretBytes.get(), StandardCharsets.UTF_8);
  }
  return result;
}

/**
 * Get the encryption key this encoder uses.
 *
 * @return Returns an optional containing the symmetric encryption key this encoder uses
 *         if this encoder uses an external encryption key.
 *         {@link Optional#empty()} if this encoder does not use an external encryption key.
 */
final Optional<byte[]> getEncryptionKey()
{
  return encryptionKey;
}
}
