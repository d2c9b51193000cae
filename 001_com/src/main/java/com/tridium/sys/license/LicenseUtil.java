package com.tridium.sys.license;

import com.tridium.crypto.core.cert.CertUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javax.baja.xml.XElem;
import javax.baja.xml.XWriter;

/**
 * Helpers of the licence files: dates, feature keys, and the signature
 * check of licences and certificates.
 * <p>
 * Vendor certificates are signed with the master key of the licensing
 * authority. This build has no master public key, so
 * getMasterPublicKey() always fails and no certificate verifies: no
 * licence is valid.
 */
public final class LicenseUtil
{
  private LicenseUtil() {}

  ////////////////////////////////////////////////////////////////
  // Dates
  ////////////////////////////////////////////////////////////////

  /**
   * Format a time as a licence date: "never" for Long.MAX_VALUE,
   * otherwise its day in the local time zone, as "yyyy-MM-dd".
   */
  public static String formatDate(long millis)
  {
    // Long.MAX_VALUE marks a licence that does not expire, and it is always written in lower case.
    if (millis == Long.MAX_VALUE) return NEVER;
    // Only the day is kept, in the local zone. parseDate() of the result gives the start of that
    // day, not the original time.
    return DATE_FORMAT.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate());
  }

  /**
   * Parse a licence date: "never" (in any case) is Long.MAX_VALUE, and
   * a "yyyy-MM-dd" day is the start of that day in the local time zone.
   *
   * @throws java.time.format.DateTimeParseException if the text is neither
   */
  public static long parseDate(String s)
  {
    String text = s.trim();
    // Trimmed and case-blind, so " NEVER " also means no expiry.
    if (text.equalsIgnoreCase(NEVER)) return Long.MAX_VALUE;
    // The day starts in the local zone, so the same text read on hosts in different zones gives
    // different instants.
    return LocalDate.parse(text, DATE_FORMAT).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  /**
   * The date of an optional attribute: empty if the element has no
   * such attribute, else the parsed date.
   */
  public static Optional<Long> getDateAttributeValue(XElem elem, String name)
  {
    String s = elem.get(name, null);
    // A present but malformed date throws rather than giving empty.
    return s == null ? Optional.empty() : Optional.of(parseDate(s));
  }

  ////////////////////////////////////////////////////////////////
  // Features
  ////////////////////////////////////////////////////////////////

  /**
   * The key of a feature, "vendor.feature" in lower case, so that
   * lookups ignore the case of both names.
   */
  public static String toKey(String vendor, String feature)
  {
    // Locale.ROOT keeps the lower-casing the same under every default locale; e.g. ("Tridium",
    // "Brand") gives "tridium.brand".
    return (vendor + '.' + feature).toLowerCase(Locale.ROOT);
  }

  ////////////////////////////////////////////////////////////////
  // Signatures
  ////////////////////////////////////////////////////////////////

  /**
   * The bytes that a licence or certificate signature covers: the
   * element in a canonical UTF-8 form, the element name, its attributes
   * in document order, its child elements in order, then its text
   * trimmed, so the layout of the file does not matter.
   */
  public static byte[] encode(XElem elem)
  {
    StringBuilder s = new StringBuilder();
    // Signers and checkers must build this form byte for byte alike. Any change to the order or
    // punctuation here makes every existing signature fail.
    encode(elem, s);
    return s.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static void encode(XElem elem, StringBuilder s)
  {
    s.append('<').append(elem.qname());
    for (int i = 0; i < elem.attrSize(); i++)
    {
      s.append(' ').append(elem.attrName(i)).append("=\"");
      s.append(XWriter.safeToString(elem.attrValue(i), false));
      s.append('"');
    }
    s.append('>');
    // Child elements come before the element's own text.
    for (XElem kid : elem.elems()) encode(kid, s);
    s.append(XWriter.safeToString(elem.string().trim(), false));
    s.append("</").append(elem.qname()).append('>');
  }

  /**
   * Check a signature of the data with the public key, using SHA-256
   * with the key's algorithm (RSA, DSA or EC).
   *
   * @return true if the signature matches, false if it does not or is malformed
   * @throws GeneralSecurityException if the key cannot check signatures
   */
  public static boolean verify(byte[] data, byte[] signature, PublicKey key)
    throws GeneralSecurityException
  {
    Objects.requireNonNull(key, "key");
    Signature sig = Signature.getInstance(CertUtils.signatureAlgorithm(key));
    // A key the algorithm cannot use throws from initVerify(), which callers see as a
    // GeneralSecurityException.
    sig.initVerify(key);
    sig.update(data);
    try
    {
      return sig.verify(signature);
    }
    catch (SignatureException e)
    {
      return false;
    }
  }

  /**
   * Decode an X.509 (SubjectPublicKeyInfo) encoded RSA, DSA or EC
   * public key.
   */
  public static PublicKey toPublicKey(byte[] encoded)
    throws GeneralSecurityException
  {
    X509EncodedKeySpec spec = new X509EncodedKeySpec(encoded);
    // Each factory is tried in turn, and the first that accepts the encoding gives the key. An
    // unknown algorithm name would throw NoSuchAlgorithmException out of the loop.
    for (String algorithm : KEY_ALGORITHMS)
    {
      try
      {
        return KeyFactory.getInstance(algorithm).generatePublic(spec);
      }
      catch (InvalidKeySpecException e)
      {
        // not a key of this algorithm, try the next one
      }
    }
    throw new InvalidKeySpecException("Not an RSA, DSA or EC public key");
  }

  /**
   * The master public key that vendor certificates are signed with.
   * This build has none, so there is nothing to check a certificate
   * against.
   *
   * @throws KeyException always: no master public key is available
   */
  public static PublicKey getMasterPublicKey()
    throws KeyException
  {
    throw new KeyException("No master public key in this build; licence certificates cannot be verified");
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final String NEVER = "never";
  /**
   * "uuuu" is the proleptic year, and Locale.ROOT keeps formatting and parsing independent of the
   * default locale.
   */
  private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd", Locale.ROOT);
  private static final String[] KEY_ALGORITHMS = { "RSA", "DSA", "EC" };
}
