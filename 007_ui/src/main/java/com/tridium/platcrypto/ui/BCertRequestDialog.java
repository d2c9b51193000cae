package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * BCertRequestDialog tells what a certificate signing request of a certificate holds and how a
 * certificate authority answers it, and asks whether to make it.
 */
public class BCertRequestDialog
  extends BDialog
{
  /**
   * Ask whether to make the request of the certificate: true for OK.
   */
  public static boolean request(BWidget owner, NX509Certificate cert)
  {
    // The key algorithm and size are joined by a space, for example "RSA 2048".
    String s = lex.getText("csr.dialog.info") + '\n'
      + lex.getText("cert.field.subject") + ": " + cert.getSubject() + '\n'
      + lex.getText("cert.field.keyAlgorithm") + ": " + cert.getKeyAlgorithm() + " " + cert.getKeySize() + '\n';
    // Only OK returns true. Cancel or closing the dialog returns false.
    return open(owner, lex.getText("csr.dialog.title"), s, OK | CANCEL, INFO_ICON, null) == OK;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertRequestDialog.class);

  private static final Lexicon lex = Lexicon.make("platCrypto");
}
