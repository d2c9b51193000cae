package com.tridium.security;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;
import com.tridium.nre.auth.NiagaraStationAlgorithmBundle;
import com.tridium.nre.security.AESDecryptFunction;
import com.tridium.nre.security.AesAlgorithmBundle;
import com.tridium.nre.security.EncryptionKeySource;
import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;
import com.tridium.nre.util.IElement;
import com.tridium.nre.util.LegacyStorageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.baja.file.BIFile;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BAbstractPasswordEncoder;
import javax.baja.security.BAes256PasswordEncoder;
import javax.baja.security.BPassword;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.security.PasswordEncodingContext;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.xml.XParser;

/**
 * Utility methods for decoding and encoding AX passwords and accompanying Bogs.
 */
public final class AxPasswordUtil
{
  private AxPasswordUtil()
  {
  }

  /**
   * Decode an AX N4-encoded password.
   * Supports both legacy encoding types and
   * CryptographicAlgorithmBundle encoding.
   *
   * @param axEncodedPassword AX password to decode
   */
  public static BPassword decodeAxPassword(String axEncodedPassword)
      throws Exception
  {
    return decodeAxPassword(axEncodedPassword, null);
  }

  /**
   * Decode an AX N4-encoded password.
   * Supports both legacy encoding types and
   * CryptographicAlgorithmBundle encoding.
   *
   * @param axEncodedPassword AX password to decode
   * @param decrypter used to decrypt N4-encoding of an AX AES encoded password
   */
  public static BPassword decodeAxPassword(String axEncodedPassword, AESDecryptFunction decrypter)
      throws Exception
  {
    // Null or empty input gives the default password rather than an error.
    if (axEncodedPassword == null || axEncodedPassword.isEmpty())
    {
      return BPassword.DEFAULT;
    }
    String naxEncoding;
    String naxEncodingType;
    String encodingType = null;
    if (axEncodedPassword.startsWith("["))
    {
      // bundle notation:
      // [<encoding-type>]=<encoded-password>
      naxEncoding = axEncodedPassword;
      // Bundle notation is already in the new format; encodingType stays null, so the parse branch
      // below is taken.
      naxEncodingType = CryptographicAlgorithmBundle.extractName(axEncodedPassword);
    }
    else
    {
      // legacy storage:
      // encoded[<encoding-type>]=<password>
      axEncodedPassword = LegacyStorageUtil.decode(axEncodedPassword);
      // Leaves naxEncoding unset on this path; the first statement in the try below assigns it for
      // both paths.
      encodingType = extractEncodingType(axEncodedPassword);
      if (encodingType == null)
      {
        // no encoding marker: use the decoded text as an AES-256 password value
        return BPassword.make(axEncodedPassword, BAes256PasswordEncoder.ENCODING_TYPE);
      }
      // plain/text and aes256/text both map to the AES-256 encoder; the plain value is encoded
      // afresh further down.
      if ("plain/text".equals(encodingType))
      {
        naxEncodingType = BAes256PasswordEncoder.ENCODING_TYPE;
      }
      else if ("aes256/text".equals(encodingType))
      {
        naxEncodingType = BAes256PasswordEncoder.ENCODING_TYPE;
      }
      else if ("pbkdf2hmacsha256/text".equals(encodingType))
      {
        naxEncodingType = BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE;
      }
      else
      {
        throw new IllegalArgumentException("unsupported AX encoding type: " + encodingType);
      }
    }

    BAbstractPasswordEncoder encoder = BAbstractPasswordEncoder.make(naxEncodingType);

    try
    {
      // convert the legacy encoded[...] notation to the [] notation
      // where the encoding type is supported
      naxEncoding = changeEncodingType(axEncodedPassword);

      // for AX AES encoding, the tokens hold the public key and the
      // encrypted password as hex
      if (AES_ENCODING_TYPE_AX.equals(encodingType) && decrypter != null)
      {
        String[] naxAxTokens = AesAlgorithmBundle.getInstance().decode(naxEncoding);
        String publicKeyHex = naxAxTokens[0];
        String encryptedHex = naxAxTokens[1];
        SecretBytes decryptedPassword = decrypter.decrypt(ByteArrayUtil.hexStringToBytes(encryptedHex),
            ByteArrayUtil.hexStringToBytes(publicKeyHex));
        // The decrypted secret is closed whether or not encoding succeeds.
        try (SecretChars decryptedPasswordChars =
                 SecretChars.fromSecretBytes(decryptedPassword, StandardCharsets.UTF_8, true))
        {
          encoder.encode(decryptedPasswordChars);
        }
        finally
        {
          decryptedPassword.close();
        }
      }
      else if (PLAIN_ENCODING_TYPE_AX.equals(encodingType))
      {
        try (SecretChars axSecretChars = SecretChars.fromString(naxEncoding))
        {
          encoder.encode(axSecretChars);
        }
      }
      else
      {
        encoder.parse(naxEncoding);
      }
      BPassword bPassword = BPassword.make(encoder);
      // Reading the value here forces re-encoding with the default type while it is still inside
      // this try.
      if (BAes256PasswordEncoder.ENCODING_TYPE.equals(naxEncodingType))
      {
        // just retrieving the value will cause encoding of the password with the default encoding type
        bPassword.getValue();
      }
      return bPassword;
    }
    catch(Exception e)
    {
      throw new SecurityException();
    }
  }

  /**
   * Unmarshal a Bog value with AX legacy password decoding.
   *
   * @param bog  The Bog string with the BPassword field.
   * @param resolver resolver.
   * @param cx Context.
   * @return The decoded value.
   */
  public static BValue unmarshalBog(String bog,
                                    ValueDocDecoder.BogTypeResolver resolver,
                                    Context cx)
      throws Exception
  {
    // Clears the decryption key so that password values go only through the AX decoding below.
    cx = PasswordEncodingContext.updateContext(cx, c -> c.setDecryptionKey(EncryptionKeySource.none, Optional.empty()));
    ValueDocDecoder.BogDecoderPlugin plugin = new ValueDocDecoder.BogDecoderPlugin(new ByteArrayInputStream(bog.getBytes()), cx);
    AxPasswordBogDecoder decoder = new AxPasswordBogDecoder(plugin, cx);
    decoder.getPlugin().setTypeResolver(resolver);
    // Moves the plugin to the first element before decoding.
    decoder.getPlugin().next();
    return decoder.decode();
  }

  /**
   * AX Password aware Bog string --> BValue.
   *
   * @param bog bog
   * @param cx cx
   */
  public static BValue unmarshalBog(String bog, Context cx)
      throws Exception
  {
    return unmarshalBog(bog, new ValueDocDecoder.BogTypeResolver(), cx);
  }

  /**
   * AX Password aware Bog string --> BValue.
   *
   * @param bog bog
   */
  public static BValue unmarshalBog(String bog)
      throws Exception
  {
    return unmarshalBog(bog, new ValueDocDecoder.BogTypeResolver(), null);
  }

  /**
   * Returns whether the BComplex uses BPasswords with any of the
   * given encoding types.
   *
   * @param complex the BComplex to check
   * @param passwordEncodingTypes one or more password encoding types to check for.
   */
  public static boolean usesPasswordEncodings(BComplex complex, String... passwordEncodingTypes)
  {
    Set<String> types = new HashSet<>();
    Collections.addAll(types, passwordEncodingTypes);
    return usesPasswordEncodings(complex, types);
  }

  /**
   * Returns whether the BComplex uses BPasswords with any of the
   * given encoding types.
   *
   * @param complex the BComplex to check
   * @param passwordEncodingTypes one or more password encoding types to check for.
   */
  public static boolean usesPasswordEncodings(BComplex complex, Set<String> passwordEncodingTypes)
  {
    // Walks the whole tree depth first and stops at the first matching password.
    for (Property prop : complex.getProperties())
    {
      BValue val = complex.get(prop);
      if (val instanceof BComplex)
      {
        if (usesPasswordEncodings((BComplex)val, passwordEncodingTypes))
        {
          return true;
        }
      }
      else if (val instanceof BPassword)
      {
        if (passwordEncodingTypes.contains(
            ((BPassword)val).getPasswordEncoder().getEncodingType()))
        {
          return true;
        }
      }
    }

    return false;
  }

  public static final String PBK_ENCODING_TYPE_AX = "pbkdf2hmacsha256/text";
  public static final String AES_ENCODING_TYPE_AX = "aes256/text";
  public static final String PLAIN_ENCODING_TYPE_AX = "plain/text";

  private static final String N4_LEGACY_CLIENT_CREDS = "n4LegacyClientCredentials";

  /**
   * Returns a small set of existing encodings used for passwords in an AX
   * station or component file.
   *
   * If passwordEncodingTypes is not specified, we search for pbkdf2hmacsha256/text,
   * plain/text and aes256/text. Otherwise we use the values
   * provided by passwordEncodingTypes, removing any values from the set once they are
   * found.  Values returned are the same as those specified by PBK_ENCODING_TYPE_AX,
   * AES_ENCODING_TYPE_AX, PLAIN_ENCODING_TYPE_AX, and N4_LEGACY_CLIENT_CREDS.
   * Generically, we try to return nax format types, or n4LegacyClientCredentials.
   *
   * We stop searching once all of the passwordEncodingTypes have been found, and we
   * return.
   *
   * note: if no encoding type is found for a Password typed value,
   * it is treated as plain text.
   *
   * @param axFile the Ax station or component
   * @return a Set of Strings matching one or more of the PasswordEncoders encodingType,
   * or n4LegacyClientCredentials, if it was used
   */
  public static Set<String> getAxPasswordEncodings(File axFile, String ... passwordEncodingTypes)
          throws Exception
  {
    try(InputStream in = new FileInputStream(axFile))
    {
      return getAxPasswordEncodings(in, passwordEncodingTypes);
    }
  }

  /**
   * Returns a small set of existing encodings used for passwords in an AX
   * station or component file.
   *
   * If passwordEncodingTypes is not specified, we search for pbkdf2hmacsha256/text,
   * plain/text and aes256/text. Otherwise we use the values
   * provided by passwordEncodingTypes, removing any values from the set once they are
   * found.  Values returned are the same as those specified by PBK_ENCODING_TYPE_AX,
   * AES_ENCODING_TYPE_AX, PLAIN_ENCODING_TYPE_AX, and N4_LEGACY_CLIENT_CREDS.
   * Generically, we try to return nax format types, or n4LegacyClientCredentials.
   *
   * We stop searching once all of the passwordEncodingTypes have been found, and we
   * return.
   *
   * note: if no encoding type is found for a Password typed value,
   * it is treated as plain text.
   *
   * @param axBIFile the Ax station or component
   * @return a Set of Strings matching one or more of the PasswordEncoders encodingType,
   * or n4LegacyClientCredentials, if it was used
   */
  public static Set<String> getAxPasswordEncodings(BIFile axBIFile, String ... passwordEncodingTypes)
          throws Exception
  {
    try(InputStream in = axBIFile.getInputStream())
    {
      return getAxPasswordEncodings(in, passwordEncodingTypes);
    }
  }

  /**
   * Scans the XML as a stream without building a value tree. A name passed with a Password value
   * still goes through the first branch; only elements that fail the first test reach the
   * encodedCred check.
   */
  private static Set<String> getAxPasswordEncodings(InputStream axFileInputStream, String ... passwordEncodingTypes)
      throws Exception
  {
    Set<String> encodingTypesToFind = new HashSet<>();
    // With no arguments, n4LegacyClientCredentials is not searched for; a caller has to ask for it
    // by name.
    if (passwordEncodingTypes.length == 0)
    {
      Collections.addAll(encodingTypesToFind, AES_ENCODING_TYPE_AX,
              PBK_ENCODING_TYPE_AX, PLAIN_ENCODING_TYPE_AX);
    }
    else
    {
      Collections.addAll(encodingTypesToFind, passwordEncodingTypes);
    }

    // inspects p-elements with a Password type, a value ending in "=",
    // or the name "encodedCred"
    Set<String> foundEncodingTypes = new HashSet<>();
    XParser parser = XParser.make(axFileInputStream);
    try
    {
      for (int tok = parser.next(); tok != -1; tok = parser.next())
      {
        // only tokens of type 2 carry an element to inspect
        if (tok != 2)
        {
          continue;
        }
        IElement element = (IElement) parser.elem();
        if (element == null || !element.name().equals("p"))
        {
          continue;
        }

        // A value ending in "=" is a heuristic: it can catch non-password values, and those are
        // kept only when their decoded marker is one of the types being sought.
        if (element.get("t", "").endsWith(":Password") ||
                element.get("v", "").endsWith("="))
        { // start with basic AX plain text password detection
          String encodingType;
          try
          {
            if (element.get("v", "").startsWith("["))
            {
              encodingType = CryptographicAlgorithmBundle.extractName(element.get("v"));
            }
            else
            {
              String legacyEncoded = LegacyStorageUtil.decode(element.get("v"));
              encodingType = extractEncodingType(legacyEncoded);
            }
          }
          catch (Exception e)
          {
            // Undecodable values are treated as having no marker, so one bad value does not stop
            // the scan.
            encodingType = null;
          }
          if (encodingType == null &&
                  element.get("t", "").endsWith(":Password"))
          {
            // a Password typed value without an encoding marker is plain text
            encodingType = PLAIN_ENCODING_TYPE_AX;
          }

          if (encodingType != null)
          {
            if (encodingTypesToFind.contains(encodingType))
            {
              foundEncodingTypes.add(encodingType);

              // short-circuit the search if we've found all of the encoding types we're looking for
              encodingTypesToFind.remove(encodingType);
              if (encodingTypesToFind.isEmpty())
              {
                // Returns early once every requested type has been found. The finally block still
                // closes the parser.
                return foundEncodingTypes;
              }
            }
          }
        }
        // n4 client cred detection
        else if (element.get("n", "").equals("encodedCred") &&
                encodingTypesToFind.contains(N4_LEGACY_CLIENT_CREDS))
        {
          foundEncodingTypes.add(N4_LEGACY_CLIENT_CREDS);
          encodingTypesToFind.remove(N4_LEGACY_CLIENT_CREDS);
          if (encodingTypesToFind.isEmpty())
          {
            return foundEncodingTypes;
          }
        }
      }
    }
    finally
    {
      parser.close();
    }

    return foundEncodingTypes;
  }

  public static class AxPasswordBogEncoder
      extends ValueDocEncoder
  {
    public AxPasswordBogEncoder(BogEncoderPlugin plugin, Context cx)
        throws IOException
    {
      // Clears the encryption key so that passwords are written only through encodeAxPassword.
      super(plugin, PasswordEncodingContext.updateContext(
          cx, c -> c.setEncryptionKey(EncryptionKeySource.none, Optional.empty())));
    }

    @Override
    protected String encodeSimple(BSimple obj)
        throws IOException
    {
      Objects.requireNonNull(obj);
      if (obj instanceof BPassword)
      {
        return encodeAxPassword((BPassword) obj);
      }
      return super.encodeSimple(obj);
    }
  }

  /**
   * Encode a BPassword using the AX legacy storage format.
   * Only PBKDF2-HMAC-SHA256 encoded passwords are supported; other
   * encodings result in an IllegalArgumentException being thrown.
   */
  public static String encodeAxPassword(BPassword pw)
      throws IOException
  {
    Objects.requireNonNull(pw);
    // A default password is written as an empty string, which decodeAxPassword reads back as
    // DEFAULT.
    if (pw.isDefault())
    {
      return "";
    }
    else if (pw.getPasswordEncoder() instanceof BPbkdf2HmacSha256PasswordEncoder)
    {
      BPbkdf2HmacSha256PasswordEncoder encoder = (BPbkdf2HmacSha256PasswordEncoder)pw.getPasswordEncoder();
      // encoded[pbkdf2hmacsha256/text]=<salt>:<iterations>:<hex key>
      String encodedText = "encoded[" + PBK_ENCODING_TYPE_AX + "]=" +
          encoder.getSalt() + ":" + encoder.getIterationCount() + ":" +
          ByteArrayUtil.toHexString(encoder.getKey());
      // Only the one-way PBKDF2 form can be written in AX format; reversible encodings are refused
      // below.
      return LegacyStorageUtil.encode(encodedText, 0);
    }
    throw new IllegalArgumentException(
        "Encoding BPassword that uses reversible encoding is unsupported");
  }

  public static String marshalBog(BValue value)
      throws IOException
  {
    return marshalBog(value, null);
  }

  public static String marshalBog(BValue value, Context cx)
      throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    cx = PasswordEncodingContext.updateContext(cx, c -> c.setEncryptionKey(EncryptionKeySource.none, Optional.empty()));
    ValueDocEncoder encoder = new AxPasswordBogEncoder(new ValueDocEncoder.BogEncoderPlugin(out, cx), cx);
    encoder.encode(value);
    // The encoder is closed before the bytes are read, so any output it still holds ends up in the
    // string. The platform default charset is used.
    encoder.close();
    return new String(out.toByteArray());
  }

  public static class AxPasswordBogDecoder
      extends ValueDocDecoder
  {
    public AxPasswordBogDecoder(BogDecoderPlugin plugin, Context cx)
        throws Exception
    {
      super(plugin, PasswordEncodingContext.updateContext(cx, c -> c.setDecryptionKey(EncryptionKeySource.none, Optional.empty())));
    }

    @Override
    protected BSimple decodeSimple(BObject ex, String val)
    {
      try
      {
        Objects.requireNonNull(ex);
        Objects.requireNonNull(val);
        if (ex instanceof BPassword)
        {
          return decodeAxPassword(val);
        }
      }
      catch (Exception e)
      {
        // The original value is included in the error text, which for a password may be the
        // encoded form.
        throw plugin.err("Invalid " + ex.getType().getTypeName() + ": '" + val + "'", e);
      }
      return super.decodeSimple(ex, val);
    }
  }

  /**
   * Detects the Legacy Encoding marker.
   */
  public static String extractEncodingType(String encoded)
  {
    if (encoded.startsWith("["))
    {
      return CryptographicAlgorithmBundle.extractName(encoded);
    }
    if (encoded.startsWith("encoded["))
    {
      // The text after "encoded[" up to the first ']' is the type. For example,
      // "encoded[aes256/text]=x" gives "aes256/text".
      String[] parts = TextUtil.split(encoded.substring(8), ']');
      if (parts.length == 0)
      {
        throw new BajaRuntimeException("unrecognized AX encoding type");
      }
      return parts[0];
    }
    return null;
  }

  /**
   * If the password is in the legacy encoded format, the legacy marker is
   * replaced by the new [] notation for supported encodings and dropped for
   * the others. Text not in the legacy encoded format is returned unaltered.
   */
  public static String changeEncodingType(String axEncoding)
  {
    if (axEncoding.startsWith("["))
    {
      return axEncoding;
    }

    int encodingTypeStart = axEncoding.indexOf("encoded[");
    int encodingTypeEnd = axEncoding.indexOf("]=");
    // Returns the text unchanged unless it starts with "encoded[" and contains "]=".
    if (encodingTypeStart != 0 || encodingTypeEnd <= 0)
    {
      return axEncoding;
    }
    StringBuilder sb = new StringBuilder();
    String encodingType = extractEncodingType(axEncoding);
    if (AES_ENCODING_TYPE_AX.equals(encodingType))
    {
      sb.append("[").append(AesAlgorithmBundle.getInstance().getAlgorithmName()).append("]=");
    }
    else if (PBK_ENCODING_TYPE_AX.equals(encodingType))
    {
      sb.append("[").append(NiagaraStationAlgorithmBundle.getInstance().getAlgorithmName()).append("]=");
    }
    // For encoding types other than AES and PBKDF2, the marker is dropped and only the payload is
    // kept.
    sb.append(axEncoding.substring(encodingTypeEnd + 2));
    return sb.toString();
  }
}
