/*
 * Shows the certificates of a key store that hold private keys and attaches the commands that act
 * on them: view (also run on double-click), new self-signed, CSR, delete, import, export and
 * reset. The constructor stores the key store in keyStore, and every command reads or writes that
 * same store. New and Reset do not create a certificate directly: they get a request id for a
 * self-signed certificate, add it to certGenRequests and then call checkCertMonitorThread. Import
 * pairs the certificate chain with a private key, taken from the file or from the store. CSR and
 * Export write PEM files to a place chosen in a file chooser. Before each key lookup, the commands
 * either probe the key with no password or ask for one.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platcrypto.fox.ChannelCryptoManager;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonTimeUtil;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.workbench.util.BPasswordPromptDialog;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.security.BPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.xml.XElem;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptor;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Provides the table widget for managing certificates with keys.
 */
public class BLocalCertsTable
  extends BCertsTable
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalCertsTable.class);

  /**
   * The no-argument constructor always throws, so a table can only be built with a crypto manager
   * and a key store.
   */
  public BLocalCertsTable()
    throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Passes both arguments to the superclass and keeps its own reference to the store for the
   * commands below.
   */
  public BLocalCertsTable(ICoreCryptoManager mgr, ICoreKeyStore store)
    throws Exception
  {
    super(mgr, store);
    this.keyStore = store;
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  @Override
  protected void initCommands()
  {
    getCommandBindings().setSupport(this);
    ViewCommand view = new ViewCommand();
    // View is enabled only when exactly one row is selected, and it also runs when a row is
    // double-clicked.
    addCommand(view, BCommandEnablePolicy.singleSelection);
    setDoubleClickCommand(view);
    addCommand(new NewCommand(), BCommandEnablePolicy.always);
    addCommand(new CsrCommand(), BCommandEnablePolicy.singleSelection);
    // Delete works on any non-empty selection, while CSR and Export need exactly one row.
    addCommand(new DeleteCommand(), BCommandEnablePolicy.anySelection);
    addCommand(new LocalImportCommand(), BCommandEnablePolicy.always);
    addCommand(new ExportCommand(), BCommandEnablePolicy.singleSelection);
    addCommand(new ResetCommand(), BCommandEnablePolicy.always);
    setCommandEnabledStates();
  }

  /**
   * Returns true only when the extended key usage list contains the code-signing OID. A null
   * certificate gives false. So does a certificate with no such extension: getExtendedKeyUsage
   * returns null, the contains call then throws, and the catch returns false. Parse errors also
   * give false.
   */
  private static boolean isCodeSigningCertificate(X509Certificate cert)
  {
    if (cert == null)
    {
      return false;
    }
    try
    {
      return cert.getExtendedKeyUsage().contains(KeyPurposeId.id_kp_codeSigning.getId());
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Import variant that saves the imported chain as a key entry, so a private key is always
   * written together with the certificates.
   */
  protected class LocalImportCommand
    extends ImportCommand
  {
    protected LocalImportCommand() { }

    @Override
    protected void importCertData(Array<X509Certificate> certs, PrivateKey pkey, String defaultAlias)
      throws Exception
    {
      X509Certificate[] chain;

      // trim turns the collected certificates into an array sized to its contents. If the array is
      // empty, the user sees a warning and nothing is stored.
      chain = (X509Certificate[])certs.trim();
      if (chain.length <= 0)
      {
        BDialog.warning(getOwner(),
          lex.get("cert.import.certificate.missing.title"),
          lex.get("cert.import.certificate.missing.msg"));
        return;
      }

      // check if cert exists -- if yes, check for pkey & warn/overwrite
      NX509Certificate ncert = NX509Certificate.make(chain[0]);
      // A non-null result means the store already holds this leaf under that alias. The entry is
      // then rewritten under whatever alias the dialog returns.
      String alias = keyStore.findCertificate(certs.get(0));
      if (alias != null)
      {
        // Passing true tells the dialog the certificate already exists. A null result means the
        // user cancelled.
        alias = BCertImportDialog.prompt(getOwner(), ncert, alias, keyStore, true);
        if (alias == null)
        {
          return;
        }

        // get private key and save cert using new alias
        char[] pass;
        // getBasicConstraints returns -1 for a non-CA certificate. A plain server certificate (-1,
        // no code signing) therefore gets a null password. A CA certificate with path length 0
        // returns 0, so the user is asked for a password.
        if (ncert.getCertificate().getBasicConstraints() < 0 && !isCodeSigningCertificate(ncert.getCertificate()))
        {
          // non-CA, non-code-signing certs have no key password
          pass = null;
        }
        else
        {
          // all other certs have a key password
          BPassword p = BPrivateKeyPasswordDialog.open(getOwner());
          // Cancelling the password dialog ends the import and leaves the store unchanged.
          if (p == null)
          {
            return;
          }
          pass = p.getValue().toCharArray();
        }
        // If the file carried no key, the key already stored under the alias is reused, read with
        // the same password that will protect the new entry.
        if (pkey == null)
        {
          pkey = (PrivateKey)keyStore.getKey(alias, pass);
          if (pkey == null)
          {
            BDialog.warning(getOwner(),
              lex.get("cert.import.privatekey.missing.title"),
              lex.get("cert.import.privatekey.missing.msg"));
            return;
          }
        }

        // Replaces the entry under the alias with the key, the password (null for plain
        // certificates) and the whole chain.
        keyStore.setKeyEntry(alias, pkey, pass, chain);

      }
      else
      {
        // prompt for alias & password
        alias = BCertImportDialog.prompt(getOwner(), ncert, defaultAlias, keyStore, false);
        if (alias == null)
        {
          return;
        }
        // An alias made only of whitespace, for example "  ", trims to length 0 and is rejected
        // after the dialog closes.
        if (alias.trim().length() <= 0)
        {
          BDialog.warning(getOwner(),
            lex.get("cert.import.alias.missing.title"),
            lex.get("cert.import.alias.missing.msg"));
          return;
        }
        // If the chosen alias already holds a certificate whose public key differs from the
        // imported leaf, the keys cannot belong together, so the import stops. An unused alias
        // gives null and passes this check.
        X509Certificate tcert = keyStore.getCertificate(alias);
        if ( tcert != null && !tcert.getPublicKey().equals(ncert.getPublicKey()) )
        {
          BDialog.warning(getOwner(),
            lex.get("cert.import.privatekey.mismatch.title"),
            lex.get("cert.import.privatekey.mismatch.msg"));
          return;
        }
        // get private key and save cert using new alias
        char[] pass;
        if (ncert.getCertificate().getBasicConstraints() < 0 && !isCodeSigningCertificate(ncert.getCertificate()))
        {
          // non-CA, non-code-signing certs have no key password
          pass = null;
        }
        else
        {
          // all other certs have a key password
          BPassword p = BPrivateKeyPasswordDialog.open(getOwner());
          if (p == null)
          {
            return;
          }
          pass = p.getValue().toCharArray();
        }
        if (pkey == null)
        {
          try
          {
            // When a password was given, a lookup failure is rethrown out of importCertData
            // instead of being shown as a missing-key warning.
            pkey = (PrivateKey)keyStore.getKey(alias, pass);
          }
          catch (Exception e)
          {
            // a failed lookup without a password is reported as a missing key
            if (pass != null) throw e;
          }
          if (pkey == null)
          {
            BDialog.warning(getOwner(),
              lex.get("cert.import.privatekey.missing.title"),
              lex.get("cert.import.privatekey.missing.msg"));
            return;
          }
        }

        // Writes the new key entry with the chain in the order it was imported, leaf first.
        keyStore.setKeyEntry(alias, pkey, pass, chain);

      }
    }
  }

/**
   * NewCommand command for generating a self-signed certificate.
   */
  protected class NewCommand
    extends Command
  {
    public NewCommand()
    {
      super(BLocalCertsTable.this, lex, "cert.button.new");
    }

    public CommandArtifact doInvoke()
    {
      // When the manager cannot generate a certificate, only a warning dialog is shown and no
      // request is made.
      if(!mgr.canGenerateCertificate())
      {
        BDialog.open(getParentWidget(),
          lex.getText("station.running.dialog.title"),
          lex.getText("station.running.dialog.message"), 
          BDialog.OK,
          BDialog.WARNING_ICON, 
          (String)null);
      } 
      else
      {
        certGenRequest(getOwner());
      }             
      return null;
    }
  }

  /**
   * Shared by NewCommand. The dialog builds the request and returns null when cancelled. The
   * request is stored under its id before checkCertMonitorThread is called, so the monitor can
   * find it, and then the user gets an info notice.
   */
  private void certGenRequest(BWidget owner)
  {
    CertGenRequest request = BSelfSignedDialog.show(owner, mgr, keyStore);
    if (request != null)
    {
      certGenRequests.put(request.getRequestId(), request);
      checkCertMonitorThread();
      BDialog.info(owner, lex.get("cert.generate.notify.msg"));
    }
  }

/**
   * CsrCommand to generate a CSR for a selected certificate.
   */
  protected class CsrCommand
    extends Command
  {
    public CsrCommand()
    {
      super(BLocalCertsTable.this, lex, "cert.button.csr");
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // The single-selection policy guarantees one selected row. Certificate index 0 of that row
        // is the leaf that the CSR is made for.
        int row = certModel().getSelection().getRow();
        NX509Certificate cert = certModel().cert(row).getCertificate(0);

        // display information about the cert and how to generate the CSR
        if (!BCertRequestDialog.request(getOwner(), cert)) return null;

        String alias = certModel().cert(row).getAlias();

        // prompt for password for private key
        String pass = null;

        // Probing with a null password decides whether to prompt. Success leaves pass null. Only
        // UnrecoverableKeyException leads to a prompt; any other failure reaches the outer catch.
        try
        {
          // first try to read the private key w/o a password.
          // if no password is required, do not prompt the user for a password
          PrivateKey key = (PrivateKey)keyStore.getKey(alias, null);
        }
        catch (UnrecoverableKeyException uke)
        {
          // Cancelling the password prompt ends the command without creating a CSR.
          BPassword response = BPasswordPromptDialog.open(getOwner(),
            lex.getText("cert.pkey.dialog.title"),
            lex.getText("cert.pkey.dialog.info"));
          if (response == null) return null;
          pass = response.getValue();
        }

        // generate the CSR
        NPKCS10CertificationRequest csr = mgr.generateCSR(alias, pass);
        if (csr == null) return null;

        // prompt the user for the file to save the CSR in
        BFileChooser chooser = BFileChooser.makeSave(getOwner());
        chooser.addFilter(new ExtFileFilter(lex.getText("csr.extension.info"), "csr"));
        chooser.setTitle(lex.getText(lex.getText("csr.filechooser.dialog.title")));
        // For an alias of "web", the suggested file name is "web.csr" in the certificates
        // directory.
        chooser.setDefaultFileName(alias+".csr");
        chooser.setCurrentDirectory(BOrd.make("file:/" + getCertsDirectoryPath()));

        BOrd ord = chooser.show();
        if (ord != null)
        {
          BIFile target = (BIFile)ord.get();
          // The PEM writer wraps the chosen file's output stream. Closing it below flushes the
          // text and closes the file.
          JcaPEMWriter pem = new JcaPEMWriter(new OutputStreamWriter(target.getOutputStream()));

          // Rebuilding the request from its encoded bytes gives a Bouncy Castle object that
          // JcaPEMWriter writes as a certificate request block.
          JcaPKCS10CertificationRequest jcsr = new JcaPKCS10CertificationRequest(csr.getRequest().getEncoded());
          pem.writeObject(jcsr);
          pem.close();

          // show the message in a constrained pane with a minimum width
          BConstrainedPane pane =
            new BConstrainedPane(new BLabel(lex.getText("csr.generate.complete")));
          // A minimum width of 200 keeps the short completion message from producing a narrow
          // dialog.
          pane.setMinWidth(200);
          BDialog.info(getOwner(), lex.getText("csr.extension.info"), pane);
        }
      }
      catch (Exception e)
      {
        // Any failure in the steps above, including file writing, is reported through CommandUtil.
        CommandUtil.error(this, e);
      }
      return null;
    }
  }

/**
   * Export Command to write a certificate chain and the private key.
   */
  protected class ExportCommand
    extends Command
  {
    public ExportCommand()
    {
      super(BLocalCertsTable.this, lex, "cert.button.export");
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        int row = getSelection().getRow();

        // Declared outside the inner try so the finally block can close whatever writer was
        // opened.
        JcaPEMWriter pem = null;
        try
        {
          String alias = certModel().cert(row).getAlias();
          X509Certificate cert =  certModel().cert(row).getCertificate(0).getCertificate();
          NX509Certificate ncert = NX509Certificate.make(cert);

          // if there is no cert chain, only this cert is exported
          X509Certificate[] certificateChain = trustStore.getCertificateChain(alias);
          
          PrivateKey pkey = null;
          // keyMode tells the export dialog about the key: 0 means no key entry, 1 means the key
          // was read without a password, 2 means a key exists but needs a password.
          int keyMode = 0;

          if (trustStore.isKeyEntry(alias))
          {
            try
            {
              // A null password is tried first, so an unencrypted key is exported without a
              // prompt.
              pkey = (PrivateKey)keyStore.getKey(alias, null);
              keyMode = 1;
            }
            catch (Exception e)
            {
              // set the key mode such that export dialog will prompt for
              // the private key password and not provide the option to
              // remove encryption on the pkey when exported
              keyMode = 2;
            }
          }

          // export dialog will prompt for password if not defined (keyMode) and user exports private key
          BExportResponse response = BCertExportDialog.show(getOwner(), ncert, keyMode);

          // A null response means the user cancelled the export dialog.
          if (response == null) return null;


          // the private key could not be read without a password,
          // so read it with the password given in the export dialog
          if (pkey == null && (response.getExportPrivateKey()))
          {
            try
            {
              // A wrong password makes getKey throw. That is shown as an invalid-password error,
              // and the export ends before any file is chosen.
              pkey = (PrivateKey)keyStore.getKey(alias, response.getPrivateKeyPassword().getValue().toCharArray());
            }
            catch (Exception e) 
            {
              BDialog.error(getOwner(),
                lex.getText("cert.invalid.password.title"),
                lex.getText("cert.invalid.password.msg"));
              return null;
            }
          }

          BOrd ord;
          BIFile target;
          BFileChooser chooser = BFileChooser.makeSave(getOwner());
          // For an alias of "web", the suggested file is "web.pem".
          String fileName = alias+".pem";

    
          chooser.setCurrentDirectory(BOrd.make("file:/" + certsDirectoryPath));
          chooser.setDefaultFileName(fileName);
          chooser.setTitle(lex.getText("cert.export.dialog.title"));
          chooser.addFilter(new ExtFileFilter(lex.getText("cert.extension.info"), "pem"));

          
          ord = chooser.show();
          // Cancelling the chooser returns before the file is opened, so nothing is written.
          if (ord == null) return null;
          target = (BIFile)ord.get();

          OutputStream out = target.getOutputStream();

          pem = new JcaPEMWriter(new OutputStreamWriter(out));

          // The private key, when exported, is written before the certificates, and both go into
          // the same PEM file.
          if (response.getExportPrivateKey())
          {
            if (response.getEncryptPrivateKey())
            {
              BPassword password;
              // Reuse means the key is encrypted with the password that unlocked it; otherwise the
              // separate password from the dialog is used.
              if (response.getReusePassword())
              {
                password = response.getPrivateKeyPassword();
              }
              else
              {
                password = response.getPrivateKeySavedPassword();
              }
              // Writes the key as an encrypted PEM block using AES-256-CBC through the Bouncy
              // Castle provider. A new SecureRandom supplies the random IV on each export.
              JcePEMEncryptorBuilder builder = new JcePEMEncryptorBuilder("AES-256-CBC");
              builder.setSecureRandom(new SecureRandom());
              builder.setProvider(new BouncyCastleProvider());
              PEMEncryptor encryptor = builder.build(password.getValue().toCharArray());
              pem.writeObject(pkey,encryptor);
            }
            else
            {
              // Without encryption the key is written in clear PEM form.
              pem.writeObject(pkey);
            }
          }

          if (response.getExportCert())
          {
            // The stored chain is written in the order the key store returns it. With no stored
            // chain, only the selected certificate is written.
            if (certificateChain == null)
              pem.writeObject(cert);
            else
              for (X509Certificate certificate : certificateChain)
                pem.writeObject(certificate);
          }
        }
        catch (Exception e)
        {
          // Errors inside the export show a dialog and return early. The finally block still
          // closes any writer that was opened.
          BDialog.error(getOwner(),
            lex.getText("cert.export.error.title"),
            lex.getText("cert.export.error.msg"),
            e);
          e.printStackTrace();
          return null;
        }
        finally
        {
          // Closing flushes the writer; it runs on both success and error paths once pem has been
          // created.
          if (pem != null)
            pem.close();
        }

        // The success message is reached only when the inner try finishes without returning early.
        BDialog.message(getOwner(),
          lex.getText("cert.export.success.title"),
          lex.getText("cert.export.success.msg"));
          
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
  }

  
/**
   * Reset command for recreating the default key and certificate.
   * Deletes all existing keys and certificates from the key store
   * and then requests a new self-signed certificate.
   */
  protected class ResetCommand
    extends Command
  {
    public ResetCommand()
    {
      super(BLocalCertsTable.this, lex, "cert.button.reset");
    }

    public CommandArtifact doInvoke()
    {
      // Checked before the confirmation so the user is never asked to delete entries when no
      // replacement could be generated.
      if(!mgr.canGenerateCertificate())
      {
        BDialog.open(getParentWidget(),
          lex.getText("station.running.dialog.title"),
          lex.getText("station.running.reset.dialog.message"),
          BDialog.OK,
          BDialog.WARNING_ICON,
          (String)null);
        return null;
      }
      try
      {
        // Only an explicit YES continues; any other answer leaves the store unchanged.
        int response = BDialog.confirm(BLocalCertsTable.this,
            lex.getText("cert.reset.dialog.title"),
            lex.getText("cert.reset.dialog.info"), BDialog.YES|BDialog.NO);
        if (BDialog.YES == response)
        {
          // Delete all the certs and keys from the keystore and save it.
          // WARNING: DO NOT DELETE THE TRUST STORE.
          Enumeration<String> aliases = keyStore.aliases();
          // All aliases are copied out first, so the enumeration is fully read before any entry is
          // removed.
          ArrayList<String> aliasList = new ArrayList<String>();
          while (aliases.hasMoreElements())
          {
            aliasList.add(aliases.nextElement());;
          }
          keyStore.deleteEntries(aliasList.toArray(new String[aliasList.size()]));
          // Saving makes the deletion permanent, and reloading the model refreshes the table to
          // show the emptied store.
          keyStore.save();
          certModel().load();

          // new cert requires a valid date range.
          // use the device time where available and add 1 year.

          Calendar cal = Calendar.getInstance();
          // Null dates mean no device time has been obtained yet; the fallback below checks this.
          Date notBefore = null;
          Date notAfter = null;

          try
          {
            // With a daemon-based manager, the time comes from the daemon's current-time element
            // as a UTC millisecond string in its millis attribute.
            if (mgr instanceof BPlatCryptoManager)
            {
              BPlatCryptoManager daemonManager = (BPlatCryptoManager) mgr;
              BDaemonSession daemonSession = daemonManager.getDaemonSession();
              XElem currentTimeElem = DaemonTimeUtil.getCurrentTimeElem(daemonSession);

              if (currentTimeElem != null)
              {
                String utcMills = currentTimeElem.get("millis", null);
                if (utcMills != null)
                {
                  // notAfter is the same calendar moment with the year raised by one, for example
                  // a device year of N gives a validity ending in year N+1.
                  cal.setTime(new Date(Long.valueOf(utcMills)));
                  notBefore = cal.getTime();
                  cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
                  notAfter = cal.getTime();
                }
              }
            }
            else if (mgr instanceof ChannelCryptoManager)
            {
              // With a channel-based manager, the time is read from the system platform service of
              // the fox session, after loading its slots and polling it.
              ChannelCryptoManager channelCryptoManager = (ChannelCryptoManager) mgr;
              BFoxSession foxSession = channelCryptoManager.getFoxSession();
              BSystemPlatformService systemPlatformService =
                  (BSystemPlatformService) foxSession.getService(BSystemPlatformService.TYPE);
              systemPlatformService.loadSlots();
              systemPlatformService.poll();
              cal.setTime(new Date(systemPlatformService.getSystemTime().getMillis()));
              notBefore = cal.getTime();
              cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
              notAfter = cal.getTime();
            }
          }
          catch(Exception e)
          {
            // Any failure while fetching device time, such as a missing service or an unparsable
            // number, falls back to local time.
            notBefore = null;
            notAfter = null;
          }

          // no device time available, so use the local time.
          if (notBefore == null)
          {
            // cal still holds the local time here, because each branch that changes cal also sets
            // notBefore right away.
            notBefore = cal.getTime();
            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
            notAfter = cal.getTime();
          }

          // Checked again because the entries were deleted and the time lookup happened since the
          // first check.
          if(!mgr.canGenerateCertificate())
          {
            BDialog.open(getParentWidget(),
              lex.getText("station.running.dialog.title"),
              lex.getText("station.running.dialog.message"),
              BDialog.OK,
              BDialog.WARNING_ICON,
              (String)null);
          }
          else
          {
            String alias = "tridium";
            // The replacement uses a fixed alias, the same fixed name as subject and issuer, a
            // 2048-bit key and the server-certificate purpose.
            NCertificateParameters certParams = new NCertificateParameters(alias,
              "CN=Niagara4,O=ExampleCorp,C=US", "CN=Niagara4,O=ExampleCorp,C=US", notBefore, notAfter, 2048,
              KeyPurpose.SERVER_CERT, null, null, null);
            // A result of -1 means the request was refused. Any other id is tracked through
            // certGenRequests and the monitor thread, just as for NewCommand.
            int requestId = mgr.generateSelfSignedCert(certParams);
            if (requestId != -1)
            {
              CertGenRequest request = new CertGenRequest(requestId, alias);
              certGenRequests.put(requestId, request);
              checkCertMonitorThread();
              BDialog.info(getOwner(), lex.get("cert.generate.notify.msg"));
            }
            else
            {
              // A refused request is logged and reported through a notification that carries
              // failedIcon and the alias.
              log.info("cert generation failed for " + alias);
              String msg = lex.getText("cert.generate.failed.msg", new String[] {alias});
              BLocalCertsTable.this.notify(lex.get("cert.generate.title"), failedIcon,
                lex.get("cert.generate.failed"), msg);
            }
          }
        }
      }
      catch (Exception e)
      {
        // Failures in deletion, saving or generation are all reported through CommandUtil.
        CommandUtil.error(this, e);
      }
      return null;
    }
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private ICoreKeyStore keyStore;

}
