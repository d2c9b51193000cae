package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertValidationResult;
import com.tridium.crypto.core.cert.NX509Certificate;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * BExemptionChangedDialog tells the user that a server shows another certificate than the one the
 * user answered about before, and asks whether to accept the new one.
 */
public class BExemptionChangedDialog
  extends BDialog
{
  /**
   * Ask about the result's host and new certificate: true if the user accepts it.
   */
  public static boolean show(BWidget owner, CertValidationResult rslt)
  {
    // The raw certificate is wrapped only so that its subject and issuer can be read for the
    // message.
    NX509Certificate cert = NX509Certificate.make(rslt.getCertificate());
    // The host name fills the first placeholder of the lexicon text.
    String s = lex.getText("exemption.changed.info", new Object[] { rslt.getHostname() }) + '\n'
      + lex.getText("cert.field.subject") + ": " + cert.getSubject() + '\n'
      + lex.getText("cert.field.issuedBy") + ": " + cert.getIssuer() + '\n';
    // Only YES accepts the new certificate. NO or closing the dialog refuses it.
    return open(owner, lex.getText("exemption.changed.title"), s, YES | NO, WARNING_ICON, null) == YES;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExemptionChangedDialog.class);

  private static final Lexicon lex = Lexicon.make("platCrypto");
}
