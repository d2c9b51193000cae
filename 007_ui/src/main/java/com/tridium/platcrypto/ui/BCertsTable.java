/*
 * A table widget that lists the certificate entries of a trust store and offers import, delete and
 * view commands, plus a background monitor for certificate generation requests. The constructors
 * wrap a CertModel in a DynamicTableModel, call the subclass's initCommands, and then resolve the
 * shared certificate directory. load() fills the model from the trust store. Import and delete
 * change the store, save it and reload the model. CertGenMonitor polls the crypto manager for
 * every request in certGenRequests until the map is empty. The readonly flag keeps import and
 * delete disabled whatever their bindings say.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.crypto.core.util.FriendlyPemReader;
import com.tridium.platform.ui.util.BCommandBoundTable;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.net.NotConnectedException;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;
import javax.baja.workbench.util.BNotifyPane;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.EncryptionException;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PasswordException;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

/**
 * Base class for key store tables CertsTable and TrustCertsTable.
 */
public abstract class BCertsTable
  extends BCommandBoundTable
  implements CommandBindings.Support
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertsTable.class);

  /**
   * The no-argument constructor always throws, so a usable table exists only when built with a
   * crypto manager and a trust store.
   */
  public BCertsTable()
    throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException();
  }

  public BCertsTable(ICoreCryptoManager mgr, ICoreTrustStore trustStore)
    throws Exception
  {
    // Only six of the model's eleven column indices are handed to the DynamicTableModel. Issuer,
    // not-before, signature algorithm, signature size and self-signed are still answered by
    // CertModel but are not in this list.
    super(new DynamicTableModel(new CertModel(trustStore), new int[] {
      COL_ALIAS, COL_SUBJECT, COL_NOT_AFTER, COL_KEY_ALG, COL_KEY_SIZE, COL_VALID }));
    this.mgr = mgr;
    this.trustStore = trustStore;

    // initCommands is abstract and runs from this constructor, before any subclass field
    // initializers. Overrides should rely only on state set by this class, such as mgr and
    // trustStore assigned just above.
    initCommands();
    initCertDirectory();
  }

  /**
   * This variant lets a subclass supply its own CertModel. It must still be a CertModel, because
   * certModel() casts the root model to that type.
   */
  public BCertsTable(ICoreCryptoManager mgr, ICoreTrustStore trustStore, CertModel model)
    throws Exception
  {
    super(new DynamicTableModel(model, new int[] {
      COL_ALIAS, COL_SUBJECT, COL_NOT_AFTER, COL_KEY_ALG, COL_KEY_SIZE, COL_VALID }));
    this.mgr = mgr;
    this.trustStore = trustStore;

    initCommands();
    initCertDirectory();
  }
  /**
   * Until this runs, the model's list is null and getRowCount reports 0 rows.
   */
  public void load()
    throws Exception
  {
    certModel().load();
  }

  /**
   * The directory path is static, so every table shares it, and each constructor recomputes it.
   * When the user home path contains "n4applet", the code climbs two parent directories before
   * appending certManagement. A directory that cannot be created throws, which aborts the
   * constructor that called this.
   */
  private static void initCertDirectory()
  {
    File certificateHome = Sys.getNiagaraUserHome();
    // Number of parent dir differs between the workbench and the AppletContainer
    // If true, we are running from the Applet container
    if (certificateHome.getPath().contains("n4applet"))
    {
      certificateHome = certificateHome.getParentFile().getParentFile();
    }
    certificateHome = new File(certificateHome, "certManagement");
    if (!certificateHome.exists() && !certificateHome.mkdirs())
    {
      log.severe("CertsTable failed to create certificate directory");
      throw new BajaRuntimeException("CertsTable failed to create certificate directory");
    }
    // Backslashes become forward slashes so the path can be appended to "file:/" when the import
    // chooser builds its starting ord.
    certsDirectoryPath = certificateHome.toString().replace("\\", "/");
  }
  /**
   * Computes the path on first use if no constructor has set it yet.
   */
  protected static String getCertsDirectoryPath()
  {
    if(certsDirectoryPath == null)
    {
      initCertDirectory();
    }
    return certsDirectoryPath;
  }
  protected abstract void initCommands();
  /**
   * Assumes the table model is a DynamicTableModel whose root is a CertModel; any other model
   * causes a ClassCastException.
   */
  protected CertModel certModel()
  {
    DynamicTableModel model = (DynamicTableModel)getModel();
    return (CertModel)model.getRootModel();
  }

////////////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////////////

  protected static class CertModel
    extends TableModel
  {
    public CertModel(ICoreTrustStore mgr)
    {
      this.mgr = mgr;
    }
    /**
     * Rows in a BTrustCertsTable always show the high icon. Elsewhere the first certificate of the
     * entry's chain decides: not self-signed gives high, self-signed gives medium, and any
     * exception gives low.
     */
    public BImage getRowIcon(int row)
    {
      if (getTable() instanceof BTrustCertsTable)// TrustCertsTable
      {
        return securityHigh;
      }
      try
      {
        if (!cert(row).getCertificate(0).isSelfSigned())
        {
          return securityHigh;
        }
        else
        {
          return securityMedium;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return securityLow;
      }
    }
    /**
     * Builds a fresh Array from the store's enumeration rather than editing the old one, so
     * deleted entries vanish, then calls updateTable(true) to refresh the view.
     */
    public void load()
      throws Exception
    {
      Enumeration<NX509CertificateEntry> e = mgr.getCertificates();
      certs = new Array<NX509CertificateEntry>(NX509CertificateEntry.class);
      while(e.hasMoreElements())
        certs.add(e.nextElement());

      updateTable(true);
    }

    /**
     * Eleven matches the COL_ constants, which run from 0 to 10 with no gaps.
     */
    public int getColumnCount()
    {
      return 11;
    }

    public String getColumnName(int col)
    {
      switch(col)
      {
        case COL_ALIAS:      return lex.getText("cert.field.alias");
        case COL_SUBJECT:    return lex.getText("cert.field.subject");
        case COL_NOT_BEFORE: return lex.getText("cert.field.notBefore");
        case COL_NOT_AFTER:  return lex.getText("cert.field.notAfter");
        case COL_KEY_ALG:    return lex.getText("cert.field.keyAlgorithm");
        case COL_KEY_SIZE:   return lex.getText("cert.field.keySize");
        case COL_SIG_ALG:    return lex.getText("cert.field.signatureAlgorithm");
        case COL_SIG_SIZE:   return lex.getText("cert.field.signatureSize");
        case COL_VALID:      return lex.getText("cert.field.valid");
        case COL_SELF_SIGNED:  return lex.getText("cert.field.selfSigned");
        case COL_ISSUER:  return lex.getText("cert.field.issuedBy");
        default: throw new IndexOutOfBoundsException();
      }
    }

    public boolean isColumnSortable(int col) { return true; }
    /**
     * Sorts the column's values and a trimmed copy of the entries together, then refills certs in
     * the sorted order. This keeps each entry paired with its own key. The method is synchronized
     * on the model.
     */
    public synchronized void sortByColumn(int col, boolean ascending)
    {
      Object[] keys = getColumnValues(col);
      NX509CertificateEntry[] certs = this.certs.trim();
      SortUtil.sort(keys, certs, ascending);
      this.certs.clear();
      this.certs.addAll(certs);
    }

    public int getRowCount()
    {
      return certs != null ? certs.size() : 0;
    }

    /**
     * Throws if load has not yet run, because certs is still null.
     */
    public NX509CertificateEntry cert(int row)
    {
      return certs.get(row);
    }

    /**
     * Every column except alias reads the first certificate in the entry's chain. Validity and
     * self-signed share the same lexicon yes/no texts.
     */
    public Object getValueAt(int row, int col)
    {
      switch(col)
      {
        case COL_ALIAS:      return cert(row).getAlias();
        case COL_ISSUER:  return cert(row).getCertificate(0).getIssuer();
        case COL_SUBJECT:    return cert(row).getCertificate(0).getSubject();
        case COL_NOT_BEFORE: return cert(row).getCertificate(0).getNotBefore();
        case COL_NOT_AFTER:  return cert(row).getCertificate(0).getNotAfter();
        case COL_KEY_ALG:    return cert(row).getCertificate(0).getKeyAlgorithm();
        // Key size and signature size are returned as strings, not numbers.
        case COL_KEY_SIZE:   return cert(row).getCertificate(0).getKeySize() + "";
        case COL_SIG_ALG:    return cert(row).getCertificate(0).getSignatureAlgorithm();
        case COL_SIG_SIZE:   return cert(row).getCertificate(0).getSignatureSize() + "";
        case COL_VALID:      return cert(row).getCertificate(0).checkValidity() ?
          lex.getText("cert.field.valid.true") :
          lex.getText("cert.field.valid.false");
        case COL_SELF_SIGNED:  return cert(row).getCertificate(0).isSelfSigned() ?
          lex.getText("cert.field.valid.true") :
          lex.getText("cert.field.valid.false");
        default: throw new IndexOutOfBoundsException();
      }
    }

    protected Array<NX509CertificateEntry> certs;
    protected ICoreTrustStore mgr;
  }

  protected abstract class ImportCommand extends Command
  {
    public ImportCommand()
    {
      super(BCertsTable.this, lex, "cert.button.import");
    }
    /**
     * The chooser is limited to pem, p12, crt, cer and cert files and opens in the certificate
     * directory. Cancelling, or an ord that resolves to no file, ends the command with nothing
     * changed.
     */
    public CommandArtifact doInvoke()
    {
      try
      {
        BFileChooser chooser = BFileChooser.makeOpen(getOwner());
        chooser.setTitle(lex.getText("cert.import.chooser.title"));
        chooser.addFilter(new ExtFileFilter(
          lex.getText("cert.extension.info"), "pem,p12,crt,cer,cert"));
        chooser.setCurrentDirectory(BOrd.make("file:/" + certsDirectoryPath));
        BOrd ord = chooser.show();
        if (ord == null) return null;

        BIFile importFile = (BIFile)ord.get();
        if (importFile == null) return null;

        Array<X509Certificate> certs = new Array<X509Certificate>(X509Certificate.class);
        PrivateKey        pkey  = null;

        // The stream passes through FriendlyPemReader before PEMParser reads it.
        InputStreamReader isr = new InputStreamReader(importFile.getInputStream());
        FriendlyPemReader fpr = new FriendlyPemReader(isr);
        PEMParser         pr  = new PEMParser(fpr);

        try
        {

          // Reads objects until the parser returns null. Certificates in either JCA or holder form
          // are collected in file order. A private key can come from any of four object forms, but
          // only one key is accepted per file. A second key, or any other object type, throws
          // IOException, which is reported through CommandUtil.error.
          for(Object obj = pr.readObject();  obj != null; obj = pr.readObject())
          {
            if (obj instanceof X509Certificate)
            {
              certs.add((X509Certificate) obj);
            }
            else if (obj instanceof X509CertificateHolder)
            {
              X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate((X509CertificateHolder) obj);
              certs.add(cert);
            }
            else if (obj instanceof PrivateKey)
            {
              if (pkey != null)
              {
                throw new IOException("can't import multiple private keys from one file");
              }
              pkey = (PrivateKey) obj;
            }
            else if (obj instanceof KeyPair)
            {
              if (pkey != null)
              {
                throw new IOException("can't import multiple private keys from one file");
              }
              pkey = ((KeyPair) obj).getPrivate();
            }
            else if (obj instanceof PEMKeyPair)
            {
              if (pkey != null)
              {
                throw new IOException("can't import multiple private keys from one file");
              }

              pkey = new JcaPEMKeyConverter().setProvider(new BouncyCastleProvider()).getPrivateKey(((PEMKeyPair) obj).getPrivateKeyInfo());
            }
            else if (obj instanceof PEMEncryptedKeyPair)
            {
              if (pkey != null)
              {
                throw new IOException("can't import multiple private keys from one file");
              }

              JcePEMDecryptorProviderBuilder builder = new JcePEMDecryptorProviderBuilder().setProvider(new BouncyCastleProvider());
              // An encrypted key pair makes the user enter a password in a dialog. A wrong
              // password surfaces either as PasswordException, handled just below, or as
              // EncryptionException, handled by the outer catch; both show the same bad-password
              // error.
              PEMDecryptorProvider           decryptor = builder.build(new PrivateKeyPasswordFinder(getOwner()).getPassword());
              JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(new BouncyCastleProvider());
              pkey = converter.getPrivateKey(((PEMEncryptedKeyPair) obj).decryptKeyPair(decryptor).getPrivateKeyInfo());
            }
            else
            {
              throw new IOException("unsupported object type: " + obj.getClass().getName());
            }
          }
        }
        catch (PasswordException pe)
        {
          BDialog.error(getOwner(), lex.get("cert.import.privatekey.badpassword"));
          return null;
        }
        finally
        {
          // The parser is closed on every path, and errors from close are ignored.
          try { pr.close(); } catch (Exception e) { }
        }

        // The default alias is the file name without its extension and dot. For example,
        // "server.pem" has length 10 and extension "pem" has length 3, so substring(0, 10-3-1)
        // gives "server".
        String defAlias = importFile.getFileName();
        defAlias = defAlias.substring(0, defAlias.length()-importFile.getExtension().length()-1);
        // The list of certificates may be empty and pkey may be null; the subclass decides how to
        // store what it receives.
        importCertData(certs, pkey, defAlias);

        // Saving before reloading means the table shows what was persisted.
        trustStore.save();
        certModel().load();
      }
      catch(EncryptionException ee)
      {
        BDialog.error(getOwner(), lex.get("cert.import.privatekey.badpassword"));
      }
      catch(Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
    protected abstract void importCertData(Array<X509Certificate> certs, PrivateKey pkey, String defaultAlias)
      throws Exception;
  }

  protected class DeleteCommand extends Command
  {
    public DeleteCommand()
    {
      super(BCertsTable.this, lex, "cert.button.delete");
    }

    /**
     * After the user confirms, the aliases of all selected rows are gathered first and deleted in
     * a single call. This way the row indices are not disturbed by a reload partway through. With
     * no rows selected, an empty array is passed.
     */
    public CommandArtifact doInvoke()
    {
      try
      {
        // confirm
        int result = BDialog.confirm(BCertsTable.this,
          lex.getText("cert.delete.dialog.title"),
          lex.getText("cert.delete.dialog.info"),
          BDialog.YES | BDialog.NO);

        if (BDialog.YES == result)
        {
          int[] rows = getSelection().getRows();
          String[] aliases = new String[rows.length];
          for(int i=0; i<rows.length; ++i)
          {
            aliases[i] = certModel().cert(rows[i]).getAlias();
            log.fine("request to delete alias " + aliases[i]);
          }

          trustStore.deleteEntries(aliases);
          trustStore.save();
          certModel().load();
        }
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
  }

  protected class ViewCommand extends Command
  {
    public ViewCommand()
    {
      super(BCertsTable.this, lex, "cert.button.view");
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // Only the selection's single row is viewed, even when several rows are selected.
        int row = certModel().getSelection().getRow();
        BCertEntryViewDialog.show(BCertsTable.this, certModel().cert(row));
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
  }

  public boolean isReadonly()
  {
    return readonly;
  }
  /**
   * Enabled states are reapplied at once, so switching to read-only immediately greys out import
   * and delete.
   */
  public void setReadonly(boolean value)
  {
    readonly = value;
    setCommandEnabledStates();
  }

  /**
   * Read-only overrides the binding-based state only for ImportCommand and DeleteCommand,
   * including their subclasses. View and any other commands keep following their bindings.
   */
  public void setBoundCommandEnabled(Command command, boolean bindingBasedState)
  {
    if (readonly &&
        (command instanceof ImportCommand ||
         command instanceof DeleteCommand))
    {
      command.setEnabled(false);
    }
    else
    {
      command.setEnabled(bindingBasedState);
    }
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////
  public static class CertGenRequest
  {
    public CertGenRequest(int requestId, String alias)
    {
      this.requestId = requestId;
      this.alias     = alias;
      this.submitted = Clock.ticks();
    }
    public int getRequestId() { return requestId; }
    public String getAlias() { return alias; }

    private int requestId;
    private String  alias;
    private long submitted;
  }

  /**
   * Being synchronized stops two callers from both starting a monitor. A monitor that has already
   * exited is replaced by a new one.
   */
  protected synchronized void checkCertMonitorThread()
  {
    if (certGenMonitor == null || !certGenMonitor.isAlive())
    {
      certGenMonitor = new CertGenMonitor();
      certGenMonitor.start();
    }
  }

  /**
   * Shows a popup notification: the title in bold beside the job icon, the status with its icon,
   * and the message in the theme's shadow color.
   */
  protected void notify(String title, BImage statusIcon, String status, String msg)
  {
    BLabel nameLbl = new BLabel(jobIcon, title);
    nameLbl.setFont(Theme.widget().getBoldText());

    BLabel statusLbl = new BLabel(statusIcon, status);

    BLabel msgLbl = new BLabel(msg);
    msgLbl.setForeground(Theme.widget().getControlShadow());

    BGridPane grid = new BGridPane(1);
    grid.add(null, nameLbl);
    grid.add(null, statusLbl);
    grid.add(null, msgLbl);

    BNotifyPane pane = new BNotifyPane();
    pane.setCenter(grid);
    pane.open();
  }

  protected class CertGenMonitor extends Thread
  {
    public CertGenMonitor()
    {
      super("tCertGenMonitor");
    }

    /**
     * Each pass checks every pending request, sleeps 2.5 seconds, and stops once the map is empty.
     * A status of -1 or 2 removes the request and shows a notification. Any other status leaves
     * the request pending. If the request is older than 60*60000 = 3,600,000 ticks, the table is
     * reloaded, but the request stays in the map.
     */
    public void run()
    {
      while(true)
      {
        // iterate over a copy since finished requests are removed from the map
        for(CertGenRequest request : new ArrayList<CertGenRequest>(certGenRequests.values()))
        {
          try
          {
            int status = mgr.getCertGenerationStatus(request.requestId);
            if (status == -1) // generation failed
            {
              certGenRequests.remove(request.requestId);

              log.info("cert generation failed for " + request.getAlias());
              BCertsTable.this.notify(lex.get("cert.generate.title"), failedIcon,
                lex.get("cert.generate.failed"),
                lex.getText("cert.generate.failed.msg", new String[] { request.getAlias() }));
            }
            else if (status == 2) // generation complete
            {
              certGenRequests.remove(request.requestId);

              log.info("cert generation succeeded for " + request.getAlias());
              BCertsTable.this.notify(lex.get("cert.generate.title"), successIcon,
                lex.get("cert.generate.success"),
                lex.getText("cert.generate.success.msg", new String[] { request.getAlias() }));

              certModel().load();
            }
            else
            {
              long now = Clock.ticks();
              if (now - request.submitted > 60*60000L) // 60 minutes
              {
                certModel().load();
              }
            }
          }
          catch(NotConnectedException nce)
          {
            // This break only ends the current pass over the requests; the outer loop still sleeps
            // and runs again while requests remain.
            break;
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }

        try { Thread.sleep(2500); } catch (Exception e) { }

        // The check happens after the sleep, so a monitor started with an empty map waits one
        // 2.5-second interval and then exits.
        if (certGenRequests.isEmpty()) break;
      }
    }
  }

  /**
   * Keyed by generation request id. This plain HashMap is read and modified from the monitor
   * thread.
   */
  protected HashMap<Integer, CertGenRequest> certGenRequests = new HashMap<Integer, CertGenRequest>();
  protected CertGenMonitor certGenMonitor = null;

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
  protected static Logger log = Logger.getLogger("crypto");

  public static final Lexicon lex = Lexicon.make("platCrypto");
  public static final ExtFileFilter PEM_FILTER = new ExtFileFilter("", "pem,crt,cer");

  /**
   * These indices are the model's column numbers and must stay in the range 0 to 10 to match
   * getColumnCount.
   */
  public static final int COL_ALIAS      = 0;
  public static final int COL_ISSUER  = 1;
  public static final int COL_SUBJECT    = 2;
  public static final int COL_NOT_BEFORE = 3;
  public static final int COL_NOT_AFTER  = 4;
  public static final int COL_KEY_ALG    = 5;
  public static final int COL_KEY_SIZE   = 6;
  public static final int COL_SIG_ALG    = 7;
  public static final int COL_SIG_SIZE   = 8;
  public static final int COL_VALID      = 9;
  public static final int COL_SELF_SIGNED = 10;
  protected static String certsDirectoryPath;
  /**
   * Each icon path can be overridden through the lexicon; the module path given here is the
   * default.
   */
  static final BImage securityHigh   = BImage.make(lex.get("security.high.x16.icon", "module://icons/x16/security-high.png"));
  static final BImage securityMedium = BImage.make(lex.get("security.medium.x16.icon", "module://icons/x16/security-medium.png"));
  static final BImage securityLow    = BImage.make(lex.get("security.low.x16.icon", "module://icons/x16/security-low.png"));
  static final BImage jobIcon      = BImage.make("module://icons/x16/doc.png");
  static final BImage successIcon  = BImage.make("module://icons/x16/job/success.png");
  static final BImage failedIcon   = BImage.make("module://icons/x16/job/failed.png");
  static final BImage unknownIcon  = BImage.make("module://icons/x16/job/unknown.png");

  /**
   * Both references are set by the constructors; mgr is used to poll generation status, and
   * trustStore is read, changed and saved.
   */
  protected ICoreCryptoManager mgr = null;
  protected ICoreTrustStore trustStore = null;
  protected boolean readonly = false;
}
