package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.platform.ui.util.BCommandEnablePolicy;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;

/**
 * Provides the table widget of a trust store: the certificates trusted (or, for the untrusted
 * store, refused) without keys.
 */
public class BTrustCertsTable
  extends BCertsTable
{
  /** The type of this table. */
  @Override
  public Type getType() { return TYPE; }
  /** The type of BTrustCertsTable. */
  public static final Type TYPE = Sys.loadType(BTrustCertsTable.class);

  /** Not supported: a table needs its crypto manager and store. */
  public BTrustCertsTable()
    throws UnsupportedOperationException
  {
    // A table cannot exist without its crypto manager and trust store.
    throw new UnsupportedOperationException();
  }

  /** A table of the certificates of the trust store of the crypto manager. */
  public BTrustCertsTable(ICoreCryptoManager mgr, ICoreTrustStore store)
    throws Exception
  {
    super(mgr, store);
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  @Override
  protected void initCommands()
  {
    getCommandBindings().setSupport(this);
    ViewCommand view = new ViewCommand();
    // View needs exactly one selected row. A double-click runs the same command.
    addCommand(view, BCommandEnablePolicy.singleSelection);
    setDoubleClickCommand(view);
    // Import stays enabled even when the table is empty or nothing is selected.
    addCommand(new TrustImportCommand(), BCommandEnablePolicy.always);
    addCommand(new DeleteCommand(), BCommandEnablePolicy.anySelection);
    // This sets the enabled state of each command before any selection is made.
    setCommandEnabledStates();
  }

  /**
   * Imports the certificates of a file, each under the alias the user gives (the file name,
   * numbered after the first); a certificate that the store holds already is left as it is. A
   * trust store holds no keys: a private key in the file is not imported.
   */
  protected class TrustImportCommand
    extends ImportCommand
  {
    @Override
    protected void importCertData(Array<X509Certificate> certs, PrivateKey pkey, String defaultAlias)
      throws Exception
    {
      // A file with no certificate, such as one holding only a key, imports nothing and shows a
      // warning.
      if (certs.size() == 0)
      {
        BDialog.warning(getOwner(),
          lex.get("cert.import.certificate.missing.title"),
          lex.get("cert.import.certificate.missing.msg"));
        return;
      }
      for (int i = 0; i < certs.size(); ++i)
      {
        X509Certificate cert = certs.get(i);
        // A certificate the store already holds is skipped, but it still uses up its index. For
        // example, with three certificates and the first one already held, the offered aliases are
        // "name-1" and "name-2".
        if (trustStore.findCertificate(cert) != null) continue;
        String alias = BCertImportDialog.prompt(getOwner(), NX509Certificate.make(cert),
          i == 0 ? defaultAlias : defaultAlias + "-" + i, trustStore, false);
        // Cancelling stops the rest of the import. Certificates already stored stay in the store.
        if (alias == null) return;
        // A blank alias ends the whole import, not just this certificate.
        if (alias.trim().length() <= 0)
        {
          BDialog.warning(getOwner(),
            lex.get("cert.import.alias.missing.title"),
            lex.get("cert.import.alias.missing.msg"));
          return;
        }
        // Only the certificate is stored; pkey is never written to the trust store.
        trustStore.setCertificateEntry(alias, cert);
      }
    }
  }
}
