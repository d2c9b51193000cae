package com.tridium.nre.security.io;

import com.tridium.nre.auth.NiagaraStationAlgorithmBundle;
import com.tridium.nre.auth.Pbkdf2;
import com.tridium.nre.security.EncryptionKeySource;
import com.tridium.nre.security.ISecretBytesSupplier;
import com.tridium.nre.security.KeyDerivationAlgorithmBundle;
import com.tridium.nre.security.NullAlgorithmBundle;
import com.tridium.nre.security.PBEValidator;
import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;
import com.tridium.nre.util.IElement;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.baja.xml.XWriter;

/**
 * BogPasswordObjectEncoder sets how the reversible passwords of a .bog
 * document are encrypted, and writes and reads that choice in the
 * document's root element:
 * <ul>
 * <li>{@link EncryptionKeySource#keyring keyring}: with the key ring of this
 *   machine (a station saving itself);</li>
 * <li>{@link EncryptionKeySource#none none}: not written at all;</li>
 * <li>{@link EncryptionKeySource#external external}: with a key derived from
 *   a pass phrase by PBKDF2-HMAC-SHA256. The root element carries the salt
 *   and iteration count of the key and a validator of the pass phrase (a
 *   PBKDF2 hash with its own salt), never the key;</li>
 * <li>{@link EncryptionKeySource#shared shared}: with a key handed in by the
 *   caller, which its readers must hold too.</li>
 * </ul>
 * The encoder holds the encoding key, if any, and erases it on close.
 */
public final class BogPasswordObjectEncoder
  implements AutoCloseable
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * Return an encoder that writes no reversible passwords.
   */
  public static BogPasswordObjectEncoder makeNone()
  {
    // The none and keyring encoders hold no key, salt or validator.
    return new BogPasswordObjectEncoder(EncryptionKeySource.none, null, null, null, 0);
  }

  /**
   * Return an encoder that encrypts with the key ring of this machine.
   */
  public static BogPasswordObjectEncoder makeKeyring()
  {
    return new BogPasswordObjectEncoder(EncryptionKeySource.keyring, null, null, null, 0);
  }

  /**
   * Return an encoder that encrypts with a key derived from the pass phrase,
   * with fresh salts. The pass phrase is closed.
   */
  public static BogPasswordObjectEncoder makeExternal(SecretChars passPhrase)
    throws GeneralSecurityException
  {
    try
    {
      // Two independent salts: the stored validator hash and the secret key come out of different
      // derivations of the same pass phrase.
      SecureRandom random = new SecureRandom();
      byte[] keySalt = new byte[SALT_SIZE];
      byte[] validatorSalt = new byte[SALT_SIZE];
      random.nextBytes(keySalt);
      random.nextBytes(validatorSalt);

      // The validator hash uses the validator salt, never the key salt. Publishing it therefore
      // does not publish the key.
      byte[] hash = Pbkdf2.deriveKey(validatorSalt, ITERATIONS, passPhrase.get(), KDF);
      // The validator is encoded from three parts: salt hex, iteration count, hash hex.
      PBEValidator validator = new PBEValidator(KDF.encode(new String[] {
        HEX.formatHex(validatorSalt), String.valueOf(ITERATIONS), HEX.formatHex(hash) }));
      // The key is derived with keySalt and the same iteration count. Readers repeat this from the
      // header attributes.
      SecretBytes key = new SecretBytes(Pbkdf2.deriveKey(keySalt, ITERATIONS, passPhrase.get(), KDF));
      return new BogPasswordObjectEncoder(EncryptionKeySource.external, new KeySupplier(key), validator, keySalt, ITERATIONS);
    }
    finally
    {
      // The pass phrase is closed even on failure, but only after both derivations have read it.
      passPhrase.close();
    }
  }

  /**
   * Return an encoder that encrypts with the given key, shared with the
   * readers of the document. The encoder keeps a copy of the key.
   */
  public static BogPasswordObjectEncoder make(ISecretBytesSupplier key)
  {
    // The encoder keeps its own copy, so the caller may close its key independently.
    return new BogPasswordObjectEncoder(EncryptionKeySource.shared, key.newCopy(), null, null, 0);
  }

  /**
   * Read the encoder from the root element of a document. A root element
   * without a key source takes the given one, or the key ring if that is
   * undefined (documents written before the key source was recorded).
   *
   * @throws IllegalArgumentException if the root element names an unknown
   *   key source or carries malformed parameters.
   */
  public static BogPasswordObjectEncoder parseBogHeader(IElement header, EncryptionKeySource defaultKeySource)
  {
    String source = header.get(KEY_SOURCE_ATTR, null);
    // Enum valueOf throws IllegalArgumentException on an unknown name.
    EncryptionKeySource keySource = source == null ? EncryptionKeySource.undefined : EncryptionKeySource.valueOf(source);
    // An absent source, or an explicit "undefined" one, falls back to the default, then to
    // keyring.
    if (keySource == EncryptionKeySource.undefined)
      keySource = defaultKeySource == null || defaultKeySource == EncryptionKeySource.undefined
        ? EncryptionKeySource.keyring : defaultKeySource;

    // Only external needs stored parameters. Other sources are read with no key.
    if (keySource != EncryptionKeySource.external)
      return new BogPasswordObjectEncoder(keySource, null, null, null, 0);

    String validator = header.get(VALIDATOR_ATTR, null);
    String salt = header.get(KEY_SALT_ATTR, null);
    int iterations = header.geti(KEY_ITERATIONS_ATTR, 0);
    // With incomplete or non-positive parameters no salt is kept. passPhraseToKey with a pass
    // phrase then throws IllegalStateException.
    if (validator == null || salt == null || iterations <= 0)
      return new BogPasswordObjectEncoder(keySource, null, null, null, 0);
    // The result is discarded. The call is there so a malformed validator is rejected before it is
    // kept.
    KDF.decode(validator);
    // parseHex throws IllegalArgumentException on odd length or non-hex characters.
    return new BogPasswordObjectEncoder(keySource, null, new PBEValidator(validator), HEX.parseHex(salt), iterations);
  }

  private BogPasswordObjectEncoder(EncryptionKeySource keySource,
                                   ISecretBytesSupplier encodingKey,
                                   PBEValidator validator,
                                   byte[] keySalt,
                                   int keyIterations)
  {
    this.keySource = keySource;
    this.encodingKey = encodingKey;
    this.validator = validator;
    this.keySalt = keySalt;
    this.keyIterations = keyIterations;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return where the key of the passwords comes from.
   */
  public EncryptionKeySource getKeySource()
  {
    return keySource;
  }

  /**
   * Return a copy of the key this encoder encrypts with, to be closed by the
   * caller; null if it holds none (key ring, none, or read from a document).
   */
  public ISecretBytesSupplier getPassPhraseEncodingKey()
  {
    // Hand out a copy, so a caller closing it cannot erase the key this encoder uses.
    return encodingKey == null ? null : encodingKey.newCopy();
  }

  /**
   * Return the key of the pass phrase, derived with the salt and iteration
   * count of this encoder, to be closed by the caller. The pass phrase is
   * closed. A null pass phrase returns a copy of the key held (the shared
   * key).
   *
   * @throws IllegalStateException if the key cannot be had from this encoder.
   */
  public ISecretBytesSupplier passPhraseToKey(SecretChars passPhrase)
    throws GeneralSecurityException
  {
    // A null pass phrase means use the held key. Only shared and makeExternal encoders hold one.
    if (passPhrase == null)
    {
      if (encodingKey == null)
        throw new IllegalStateException("No " + keySource + " password key is known for this document");
      return encodingKey.newCopy();
    }

    try
    {
      // Only external encoders built by makeExternal, or parsed with complete parameters, have a
      // salt.
      if (keySalt == null)
        throw new IllegalStateException("No pass phrase key parameters for " + keySource + " passwords");
      return new KeySupplier(new SecretBytes(Pbkdf2.deriveKey(keySalt, keyIterations, passPhrase.get(), KDF)));
    }
    finally
    {
      passPhrase.close();
    }
  }

  /**
   * Return the validator of the pass phrase. Without a pass phrase, it is
   * the validator of the "none" encoding, which accepts nothing.
   */
  public PBEValidator getPbeEncodingInfo()
  {
    // A fresh "none" validator on each call when no pass phrase is set.
    return validator != null ? validator : new PBEValidator(NullAlgorithmBundle.getInstance().encode(null));
  }

////////////////////////////////////////////////////////////////
// Header
////////////////////////////////////////////////////////////////

  /**
   * Write the start tag of the root element, with the document version and
   * the password encoding parameters.
   */
  public void writeBogHeader(XWriter w, String version)
  {
    w.w("<bajaObjectGraph version=\"").w(version).w("\"");
    w.w(" " + KEY_SOURCE_ATTR + "=\"").w(keySource.name()).w("\"");
    // Both are present only for external encoders. Readers need validator, salt and iterations
    // together, so they are written together or not at all.
    if (validator != null && keySalt != null)
    {
      w.w(" " + VALIDATOR_ATTR + "=\"").w(validator.getEncodedValidator()).w("\"");
      w.w(" " + KEY_SALT_ATTR + "=\"").w(HEX.formatHex(keySalt)).w("\"");
      w.w(" " + KEY_ITERATIONS_ATTR + "=\"").w(String.valueOf(keyIterations)).w("\"");
    }
    w.w(">\n");
  }

////////////////////////////////////////////////////////////////
// AutoCloseable
////////////////////////////////////////////////////////////////

  /**
   * Erase the key held, if any.
   */
  @Override
  public void close()
  {
    // Only shared and makeExternal encoders hold a key. Closing more than once is harmless, since
    // SecretBytes.close may repeat.
    if (encodingKey != null) encodingKey.close();
  }

////////////////////////////////////////////////////////////////
// KeySupplier
////////////////////////////////////////////////////////////////

  /**
   * Holds a key for the password encoding context.
   */
  private static final class KeySupplier
    implements ISecretBytesSupplier
  {
    KeySupplier(SecretBytes key)
    {
      this.key = key;
    }

    @Override
    public SecretBytes get()
    {
      return key;
    }

    @Override
    public ISecretBytesSupplier newCopy()
    {
      // Copies the bytes, so each supplier erases only its own array.
      return new KeySupplier(key.newCopy());
    }

    @Override
    public void close()
    {
      key.close();
    }

    private final SecretBytes key;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String KEY_SOURCE_ATTR = "reversibleEncodingKeySource";
  private static final String VALIDATOR_ATTR = "reversibleEncodingValidator";
  private static final String KEY_SALT_ATTR = "reversibleEncodingKeySalt";
  private static final String KEY_ITERATIONS_ATTR = "reversibleEncodingKeyIterations";

  private static final KeyDerivationAlgorithmBundle KDF = NiagaraStationAlgorithmBundle.getInstance();
  private static final HexFormat HEX = HexFormat.of();
  private static final int SALT_SIZE = 16;
  private static final int ITERATIONS = 100000;

  private final EncryptionKeySource keySource;
  private final ISecretBytesSupplier encodingKey;
  private final PBEValidator validator;
  private final byte[] keySalt;
  private final int keyIterations;
}
