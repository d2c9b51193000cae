package com.tridium.platcrypto.ui;

import static org.junit.Assert.*;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.platcrypto.core.IExtCryptoManager;
import com.tridium.platform.ui.util.BCommandBoundTable;
import com.tridium.platform.ui.util.CommandUtil;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.baja.file.BFileSystem;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.Command;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.util.BNotifyPane;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * The workbench's part of the certificate manager, run inside the platCrypto module's class
 * loader (see CertManagerTest): it opens the tables on the user home's stores and runs their
 * commands as a user does, answering the dialogs beforehand.
 */
public final class WbCertJobs
{
  private WbCertJobs() {}

  /**
   * The example: the local certificates table on the user home's key store makes a self-signed
   * certificate from the fields of the dialog, a certificate request for it, exports it with its
   * key encrypted by a password and imports it back under another alias.
   */
  public static void localCertificates(File dir)
    throws Exception
  {
    ICoreCryptoManager core = ((IExtCryptoManager)CertManagerFactory.getInstance()).getCoreCryptoManager();
    ICoreKeyStore keyStore = core.getKeyStore();
    BLocalCertsTable table = new BLocalCertsTable(core, keyStore);
    table.load();

    // New: the self-signed dialog's fields, then OK; the monitor reloads the table when done
    BDialog.answer((Consumer<BDialog>)d ->
    {
      // These indices are positions in find()'s depth-first order. As the subject asserted below
      // shows, 1 is the CN, 3 the O and 6 the C; 0 is the alias.
      List<BTextField> f = find(d, BTextField.class);
      f.get(0).setText("example");
      f.get(1).setText("example.local");
      f.get(3).setText("Example");
      f.get(6).setText("US");
      ((BSelfSignedDialog)d).okButtonPressed(null);
    });
    run(table, "cert.button.new");
    // The monitor reloads the table in the background, so the row is waited for.
    int row = waitForRow(table.getModel(), "example");
    System.out.println("New: " + table.getModel().getValueAt(row, 1));
    assertEquals("CN=example.local,O=Example,C=US", keyStore.getCertificate("example").getSubjectX500Principal().getName());
    assertEquals(1, BNotifyPane.getOpened().size());

    // CSR of the selected row, saved where the chooser answers
    File csr = new File(dir, "example.csr");
    table.getSelection().select(row);
    // Answers are used in order: OK first, then the ord a file chooser would return.
    BDialog.answer(BDialog.OK, ord(csr));
    run(table, "cert.button.csr");
    try (PEMParser p = new PEMParser(new FileReader(csr)))
    {
      PKCS10CertificationRequest req = (PKCS10CertificationRequest)p.readObject();
      assertEquals("CN=example.local,O=Example,C=US", new X500Principal(req.getSubject().getEncoded()).getName());
      System.out.println("CSR: " + csr + " " + req.getSubject());
    }

    // Export the certificate with its key encrypted by a password
    File pem = new File(dir, "example.pem");
    BDialog.answer((Consumer<BDialog>)d ->
    {
      // Sets the second check box and both password fields to the same value; the file checked
      // below must then hold ENCRYPTED.
      find(d, BCheckBox.class).get(1).setSelected(true);
      List<BTextField> f = find(d, BTextField.class);
      f.get(1).setText("secret");
      f.get(2).setText("secret");
      ((BCertExportDialog)d).doOkButtonPressed(null);
    }, ord(pem));
    run(table, "cert.button.export");
    String text = new String(Files.readAllBytes(pem.toPath()), "UTF-8");
    assertTrue(text, text.contains("ENCRYPTED") && text.contains("BEGIN CERTIFICATE"));
    System.out.println("Export: " + pem);

    // Import it back: a wrong password imports nothing, the right one the key under a new alias
    BDialog.answer(ord(pem), BPassword.make("wrong"));
    run(table, "cert.button.import");
    // The wrong password is reported, and nothing is imported.
    assertTrue(BDialog.getShown().toString(), last().contains("The password does not open the private key"));
    BDialog.answer(ord(pem), BPassword.make("secret"), (Consumer<BDialog>)d ->
    {
      find(d, BTextField.class).get(0).setText("imported");
      ((BCertImportDialog)d).doOkButtonPressed(null);
    });
    run(table, "cert.button.import");
    // The key is read with a null password.
    Key key = keyStore.getKey("imported", null);
    assertArrayEquals(keyStore.getKey("example", null).getEncoded(), key.getEncoded());
    waitForRow(table.getModel(), "imported");
    System.out.println("Import: imported " + key.getAlgorithm() + " key");
    // No command reported an error along the way.
    assertEquals(CommandUtil.getErrors().toString(), 0, CommandUtil.getErrors().size());
  }

  /**
   * The certificates table of the user trust store refuses an empty alias, imports a PEM
   * certificate, shows it and deletes it.
   */
  public static void trustCertificates(File pem, String subject)
    throws Exception
  {
    ICoreCryptoManager core = ((IExtCryptoManager)CertManagerFactory.getInstance()).getCoreCryptoManager();
    BTrustCertsTable table = new BTrustCertsTable(core, core.getUserTrustStore());
    table.load();
    // an alias emptied in the import dialog is refused
    BDialog.answer(ord(pem), (Consumer<BDialog>)d ->
    {
      find(d, BTextField.class).get(0).setText("");
      ((BCertImportDialog)d).doOkButtonPressed(null);
    });
    run(table, "cert.button.import");
    assertTrue(BDialog.getShown().toString(), last().contains("Give an alias"));
    // Nothing is stored under the empty alias.
    assertNull(core.getUserTrustStore().getCertificate(""));
    BDialog.answer(ord(pem), (Consumer<BDialog>)d -> ((BCertImportDialog)d).doOkButtonPressed(null));
    run(table, "cert.button.import");
    // The alias defaults to the file name without .pem, so root.pem gives root.
    String alias = pem.getName().replace(".pem", "");
    int row = waitForRow(table.getModel(), alias);
    assertNotNull(core.getUserTrustStore().getCertificate(alias));

    table.getSelection().select(row);
    run(table, "cert.button.view");
    assertTrue(last(), last().contains(subject));

    // YES confirms the deletion.
    BDialog.answer(BDialog.YES);
    run(table, "cert.button.delete");
    // An empty table expects this to have been the only certificate in the store.
    assertEquals(0, table.getModel().getRowCount());
    assertNull(core.getUserTrustStore().getCertificate(alias));
    assertEquals(CommandUtil.getErrors().toString(), 0, CommandUtil.getErrors().size());
  }

  /**
   * The PEM file view lists what a PEM file holds; its encrypted key is opened with the password
   * the user gives.
   */
  public static String pemView(File pem, String password)
    throws Exception
  {
    BPemFileView view = new BPemFileView();
    BDialog.answer(BPassword.make(password));
    view.loadValue((BObject)ord(pem).get(), null);
    // The view is read-only.
    assertFalse(view.editor.isEditable());
    return view.editor.getText();
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /** The widgets of the class under the root, depth first. */
  static <T> List<T> find(BComponent root, Class<T> cls)
  {
    List<T> found = new ArrayList<>();
    // Depth first, children before their siblings' subtrees. The dialogs' field indices depend on
    // this order.
    for (BComponent c : root.getChildComponents())
    {
      if (cls.isInstance(c)) found.add(cls.cast(c));
      found.addAll(find(c, cls));
    }
    return found;
  }

  /** Run the table's command of the lexicon key. */
  static void run(BCommandBoundTable table, String id)
    throws Exception
  {
    for (Command c : table.getCommands())
      if (c.getId().equals(id)) { c.invoke(); return; }
    fail("no command " + id);
  }

  /** The row of the alias, waited for up to 10 seconds. */
  static int waitForRow(TableModel model, String alias)
    throws Exception
  {
    // Tries 100 times, 100 ms apart: 10 s.
    for (int i = 0; i < 100; ++i)
    {
      for (int row = 0; row < model.getRowCount(); ++row)
        if (alias.equals(model.getValueAt(row, 0))) return row;
      Thread.sleep(100);
    }
    throw new AssertionError("no row " + alias);
  }

  /** The ord of a local file, made empty if missing, as a file chooser answers it. */
  static BOrd ord(File f)
    throws Exception
  {
    // The file is created empty only if missing, so the ord names a file that exists.
    f.createNewFile();
    return BOrd.make(BFileSystem.INSTANCE.localFileToPath(f.getCanonicalFile()).toString());
  }

  /** The last message shown. */
  static String last()
  {
    List<String> shown = BDialog.getShown();
    // With nothing shown, get(-1) throws.
    return shown.get(shown.size() - 1);
  }
}
