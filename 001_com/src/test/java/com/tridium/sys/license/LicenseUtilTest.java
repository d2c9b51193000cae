/*
 * Tests LicenseUtil's date helpers, where "never" maps to Long.MAX_VALUE, and its signature
 * helpers. A certificate element is encoded with encode and signed with a fresh RSA key. The
 * signature verifies under that key until the element changes, while getMasterPublicKey throws
 * KeyException.
 */
package com.tridium.sys.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import javax.baja.xml.XElem;

import org.junit.Test;

public class LicenseUtilTest
{
  @Test
  public void datesRoundTripAndNeverIsForever()
  {
    assertEquals(Long.MAX_VALUE, LicenseUtil.parseDate("never"));
    // "never" is matched regardless of case.
    assertEquals(Long.MAX_VALUE, LicenseUtil.parseDate("Never"));
    assertEquals("never", LicenseUtil.formatDate(Long.MAX_VALUE));
    // 2024 is a leap year, so February 29 parses and formats back unchanged.
    assertEquals("2024-02-29", LicenseUtil.formatDate(LicenseUtil.parseDate("2024-02-29")));
    assertTrue(LicenseUtil.parseDate("2024-03-01") > LicenseUtil.parseDate("2024-02-29"));
    // A slash-separated day/month/year form is refused with java.time's DateTimeParseException.
    assertThrows(DateTimeParseException.class, () -> LicenseUtil.parseDate("29/02/2024"));

    XElem e = new XElem("license");
    e.setAttr("expiration", "never");
    assertEquals(Optional.of(Long.MAX_VALUE), LicenseUtil.getDateAttributeValue(e, "expiration"));
    // An absent attribute gives Optional.empty, not an exception.
    assertEquals(Optional.empty(), LicenseUtil.getDateAttributeValue(e, "maintenanceExpiration"));
  }

  @Test
  public void certificateSignedHereFailsAgainstMasterKey() throws Exception
  {
    XElem cert = new XElem("certificate");
    cert.setAttr("vendor", "Someone");
    cert.setAttr("expiration", "never");
    KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(pair.getPrivate());
    // The signature covers the bytes of encode, so verify must be given the encoding of the same
    // element.
    signer.update(LicenseUtil.encode(cert));
    byte[] sig = signer.sign();

    // the signature itself is sound: it checks against the key that made it, and not
    // once the content changes
    assertTrue(LicenseUtil.verify(LicenseUtil.encode(cert), sig, LicenseUtil.toPublicKey(pair.getPublic().getEncoded())));
    cert.setAttr("vendor", "Someone else");
    // Changing one attribute changes the encoded bytes, so the old signature no longer matches.
    assertFalse(LicenseUtil.verify(LicenseUtil.encode(cert), sig, pair.getPublic()));

    // but there is no master key to check a certificate against
    assertThrows(KeyException.class, LicenseUtil::getMasterPublicKey);
  }
}
