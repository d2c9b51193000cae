/*
 * Builds a text of an "Alias: <alias>" line followed by the entry's first certificate, and shows
 * it in a plain message dialog titled from the platCrypto lexicon.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509CertificateEntry;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * BCertEntryViewDialog shows the alias of a store entry and the details of its certificate.
 */
public class BCertEntryViewDialog
  extends BDialog
{
  /**
   * Show the entry.
   */
  public static void show(BWidget owner, NX509CertificateEntry entry)
  {
    StringBuilder s = new StringBuilder();
    s.append(lex.getText("cert.field.alias")).append(": ").append(entry.getAlias()).append('\n');
    // Only certificate 0 of the entry is shown, as the text its toString gives through
    // StringBuilder.append.
    s.append(entry.getCertificate(0));
    message(owner, lex.getText("cert.view.dialog.title"), s.toString());
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertEntryViewDialog.class);

  private static final Lexicon lex = Lexicon.make("platCrypto");
}
