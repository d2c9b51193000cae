/*
 * Builds a warning text from a certificate validation result and shows it in a yes/no warning
 * dialog, returning whether the user answered yes. The text gives the host, the certificate's
 * subject, issuer and expiry, then one dash-prefixed line for each check the certificate failed.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertValidationResult;
import com.tridium.crypto.core.cert.NX509Certificate;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * BExemptionPromptDialog asks the user whether to connect to a server whose certificate is not
 * trusted, telling which checks it failed.
 */
public class BExemptionPromptDialog
  extends BDialog
{
  /**
   * Ask about the result's host and certificate: true if the user accepts the certificate.
   */
  public static boolean show(BWidget owner, CertValidationResult rslt)
  {
    NX509Certificate cert = NX509Certificate.make(rslt.getCertificate());
    StringBuilder s = new StringBuilder();
    s.append(lex.getText("exemption.prompt.info", new Object[] { rslt.getHostname() })).append('\n');
    s.append(lex.getText("cert.field.subject")).append(": ").append(cert.getSubject()).append('\n');
    s.append(lex.getText("cert.field.issuedBy")).append(": ").append(cert.getIssuer()).append('\n');
    s.append(lex.getText("cert.field.notAfter")).append(": ").append(cert.getNotAfter()).append('\n');
    // Each failed check adds its own line. A certificate that is untrusted, issued for another
    // host and expired gets all three lines, and one that passes every check gets none.
    if (!rslt.isValidCertChain()) s.append("- ").append(lex.getText("exemption.prompt.untrusted")).append('\n');
    if (!rslt.isHostnameVerified()) s.append("- ").append(lex.getText("exemption.prompt.hostname")).append('\n');
    if (rslt.isCertExpired()) s.append("- ").append(lex.getText("exemption.prompt.expired")).append('\n');
    // Only a YES result returns true; any other value from open counts as a refusal.
    return open(owner, lex.getText("exemption.prompt.title"), s.toString(), YES | NO, WARNING_ICON, null) == YES;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExemptionPromptDialog.class);

  /**
   * Shared by every call of show; the texts come from the platCrypto lexicon.
   */
  private static final Lexicon lex = Lexicon.make("platCrypto");
}
