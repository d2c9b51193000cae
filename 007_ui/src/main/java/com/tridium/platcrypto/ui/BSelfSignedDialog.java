/*
 * Collects the inputs for a new key pair and self-signed certificate: distinguished-name fields,
 * validity dates, key size, certificate purpose and alternative names. Edits to the required
 * fields, dates and purpose buttons trigger setModified, which enables OK only when the alias,
 * common name, organization and country code are valid and the end date falls after the start
 * date. Pressing OK checks everything again, asks for confirmation of a 1024-bit key or a reused
 * alias, and for CA and code-signing purposes asks for a private key password. Only after all of
 * that does it clear the canceled flag. show opens the modal dialog and then calls getResult.
 * getResult reads the widgets and the canceled flag, and for that reason must run after the dialog
 * has closed. It builds the parameters, asks the crypto manager to generate the certificate, and
 * returns a request handle, or null.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.workbench.fieldeditors.BAbsTimeFE;

import java.security.InvalidParameterException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Locale;

import javax.baja.gx.BImage;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

/**
 * BSelfSignedDialog presents the UI for generating a new
 * key pair and self signed certificate.
 *
 */
public class BSelfSignedDialog extends BDialog
{
  /**
   * Invoking an action runs the matching do method, for example doOkButtonPressed. The buttons and
   * fields reach these methods through linkTo.
   */
  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);
  public void okButtonPressed(BWidgetEvent event) { invoke(okButtonPressed, event, null); }

  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);
  public void cancelButtonPressed(BWidgetEvent event) { invoke(cancelButtonPressed, event, null); }
      
  public static final Action setModified = newAction(0, new BWidgetEvent(), null);
  public void setModified(BWidgetEvent event) { invoke(setModified, event, null); }
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSelfSignedDialog.class);
  
  /**
   * Because the dialog is modal, open returns only after the dialog closes. Generation then
   * happens inside getResult, which returns null after a cancel, a failed request or an exception.
   */
  public static BCertsTable.CertGenRequest show(BWidget owner, ICoreCryptoManager mgr, ICoreKeyStore store)
  {
    BSelfSignedDialog dialog = new BSelfSignedDialog(owner, mgr, store);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
    return dialog.getResult();
  }
  
  public BSelfSignedDialog(BWidget parent, ICoreCryptoManager mgr, ICoreKeyStore store)
  {
    // The true argument makes the dialog modal, and show depends on that so its open call waits
    // for the dialog to close.
    super(parent, lex.getText("cert.generate.dialog.title"), true);
    
    this.mgr = mgr;
    this.store = store;
    
    // setDefaultButton must come after buildDialog, because okButton is created inside
    // buildButtons.
    setContent(buildDialog());
    setDefaultButton(okButton);
  }
  
  private BWidget buildDialog()
  {
    BEdgePane dialogPane = new BEdgePane();
    dialogPane.setTop(buildHeader());
    dialogPane.setCenter(buildContent());
    return dialogPane;
  }
    
  private BWidget buildHeader()
  {
    return new BWizardHeader(logo, getTitle(), lex.getText("cert.generate.dialog.info"));  
  }

  private BWidget buildContent()
  {
    BGridPane contentPane = new BGridPane(1);
    contentPane.setHalign(BHalign.center);
    contentPane.setColumnAlign(BHalign.center);
    contentPane.add(null, buildBody());
    contentPane.add(null, buildButtons());
    return new BBorderPane(contentPane, 7, 7, 7, 7);
  }

  /**
   * Each field shares a row with either a "required" marker or an empty label, so every row has
   * two cells and the columns stay aligned.
   */
  private BWidget buildDnTextField(BTextField field, boolean required) {
    BGridPane dngrid = new BGridPane(2);
    dngrid.setStretchColumn(0);
    dngrid.setColumnAlign(BHalign.fill);
    dngrid.add(null, field);
    if (required) {
      dngrid.add(null, new BLabel(lex.getText("cert.field.required")));
    } else {
      dngrid.add(null, new BLabel());
    }
    return dngrid;
  }
  
  private BWidget buildBody()
  {
    BGridPane grid = new BGridPane(2);
    grid.setRowGap(5);
    grid.setColumnGap(5);
    grid.setColumnAlign(BHalign.left);
    grid.setStretchColumn(1);

    grid.add(null, new BLabel(lex.getText("cert.field.alias")));
    // Assigning inside the call keeps a reference to each field, which the validation and
    // getResult code read later.
    grid.add(null, buildDnTextField(alias = new BTextField("", 40), true));

    grid.add(null, new BLabel(lex.getText("cert.field.commonName")));
    grid.add(null, buildDnTextField(cn = new BTextField("", 40), true));
    grid.add(null, new BLabel(""));
    grid.add(null, new BLabel(lex.getText("cert.field.commonName.desc")));

    grid.add(null, new BLabel(lex.getText("cert.field.organizationalUnit")));
    grid.add(null, buildDnTextField(ou = new BTextField("", 40), false));

    grid.add(null, new BLabel(lex.getText("cert.field.organization")));
    grid.add(null, buildDnTextField(o = new BTextField("", 40), true));

    grid.add(null, new BLabel(lex.getText("cert.field.locality")));
    grid.add(null, buildDnTextField(l = new BTextField("", 40), false));

    grid.add(null, new BLabel(lex.getText("cert.field.stateProvince")));
    grid.add(null, buildDnTextField(st = new BTextField("", 40), false));

    grid.add(null, new BLabel(lex.getText("cert.field.countryCode")));
    // The country field is three columns wide, but isValidCountryCode accepts only two-letter
    // codes.
    grid.add(null, buildDnTextField(c = new BTextField("", 3), true));
    
    grid.add(null, new BLabel(lex.getText("cert.field.notBefore")));
    grid.add(null,  starts = new BAbsTimeFE());
    starts.loadValue(BAbsTime.now());
    
    grid.add(null,new BLabel(lex.getText("cert.field.notAfter")));
    grid.add(null, ends = new BAbsTimeFE());
    // By default the certificate is valid from now for 365*24 = 8760 hours, which is
    // 31,536,000,000 ms, or one 365-day year.
    ends.loadValue(BAbsTime.make(Clock.millis() + 
        BRelTime.makeHours(365*24).getMillis()));

    BGridPane keygrid = new BGridPane(4);
    keygrid.setColumnGap(7);
    // Sharing one group makes the four key-size buttons mutually exclusive.
    ToggleCommandGroup<? extends ToggleCommand> group = 
      new ToggleCommandGroup();
    keygrid.add(null,  
        keySize1024 = new BRadioButton((ToggleCommandGroup)group, lex.getText("cert.field.1024bits"), false));
    keygrid.add(null, 
        keySize2048 = new BRadioButton((ToggleCommandGroup)group, lex.getText("cert.field.2048bits"), true));
    keygrid.add(null, 
        keySize3072 = new BRadioButton((ToggleCommandGroup)group, lex.getText("cert.field.3072bits"), false));
    keygrid.add(null, 
        keySize4096 = new BRadioButton((ToggleCommandGroup)group, lex.getText("cert.field.4096bits"), false));
    grid.add(null, new BLabel(lex.getText("cert.field.keySize")));
    grid.add(null, keygrid);
    // 2048 bits is selected here to match the keySize field default.
    keySize2048.setSelected(true);
            
    BGridPane usagegrid = new BGridPane(4);
    // The purpose buttons get a group of their own, so choosing a purpose does not clear the
    // key-size choice.
    group = new ToggleCommandGroup();
    usagegrid.add(null,  
        serverCert = new BRadioButton((ToggleCommandGroup)group, lex.getText("cert.field.serverCert"), true));
    usagegrid.add(null, 
        clientCert = new BRadioButton((ToggleCommandGroup)group, lex.getText("cert.field.clientCert"), false));
    usagegrid.add(null, 
        caCert = new BRadioButton((ToggleCommandGroup)group, lex.getText("cert.field.caCert"), false));
    usagegrid.add(null, 
        codeSigningCert = new BRadioButton((ToggleCommandGroup)group, lex.getText("cert.field.codeSigningCert"), false));   
    grid.add(null, new BLabel(lex.getText("cert.field.certUsage")));
    grid.add(null, usagegrid);
    
    // The label is kept as a field so doSetModified can enable it only when the server purpose is
    // selected.
    grid.add(null, serverLabel = new BLabel(lex.getText("cert.field.serverAltName")));
    grid.add(null, serverAltName = new BTextField("", 40));
    
    grid.add(null, new BLabel(lex.getText("cert.field.emailAddress")));
    grid.add(null, emailAltName = new BTextField("", 40));
    
    BGridPane x = new BGridPane(1);
    x.add(null,grid);
    
    // Only the controls that affect OK or the server alt-name controls are linked. The OU,
    // locality, state, alt-name and key-size controls do not trigger setModified.
    linkTo(null,alias,BTextField.textModified,setModified);
    linkTo(null,cn,BTextField.textModified,setModified);
    linkTo(null,o,BTextField.textModified,setModified);
    linkTo(null,c,BTextField.textModified,setModified); 
    linkTo(null,starts,BAbsTimeFE.pluginModified,setModified); 
    linkTo(null,ends,BAbsTimeFE.pluginModified,setModified); 
    linkTo(null,serverCert,BRadioButton.actionPerformed,setModified);
    linkTo(null,clientCert,BRadioButton.actionPerformed,setModified);
    linkTo(null,caCert,BRadioButton.actionPerformed,setModified);
    linkTo(null,codeSigningCert,BRadioButton.actionPerformed,setModified);

    return x;
  }
    
  private BWidget buildButtons()
  {
    BGridPane buttonPane = new BGridPane(2);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add(null, okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok")));
    linkTo("linkA",okButton, BButton.actionPerformed, okButtonPressed);
    // OK starts disabled because the required fields are empty. It is enabled later only by
    // doSetModified.
    okButton.setEnabled(false);
    buttonPane.add(null, cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel")));
    linkTo("linkB",cancelButton, BButton.actionPerformed, cancelButtonPressed);
    return new BBorderPane(buttonPane, 7, 0, 0, 0);
  }
  
  /**
   * Set the key purpose and disable the
   * usage selection controls.
   * @param purpose the purpose of issued certificates
   */
  public void setKeyPurpose(KeyPurpose purpose)
  {
    // Selects the button for the given purpose. An unrecognised purpose throws before any button
    // is disabled.
    if (purpose == KeyPurpose.SERVER_CERT)
    {
      serverCert.setSelected(true);
    }
    else
    if (purpose == KeyPurpose.CLIENT_CERT)
    {
      clientCert.setSelected(true);
    }
    else
    if (purpose == KeyPurpose.CA_CERT)
    {
      caCert.setSelected(true);
    }
    else //code signing
    if (purpose == KeyPurpose.CODE_SIGNING_CERT)
    {
      codeSigningCert.setSelected(true);
    }
    else //can't be
    {
      throw new InvalidParameterException("Invalid key purpose: " + purpose);
    }
    
    //the purpose is fixed, so lock the usage selection
    serverCert.setEnabled(false);
    // With every purpose button disabled, doOkButtonPressed will read back the purpose selected
    // above.
    clientCert.setEnabled(false);
    caCert.setEnabled(false);
    codeSigningCert.setEnabled(false);
    
    // Calling setModified refreshes the server alt-name controls and the OK state for the purpose
    // that was just selected.
    setModified(null);
  }
  
  public void windowClosing(BWindowEvent event)
  { 
    // Closing the window leaves canceled true, so getResult returns null.
    close(); 
  }
  
  public void doOkButtonPressed(BWidgetEvent event) throws Exception
  { 
    //check our fields
    StringBuilder errorMessage = new StringBuilder();
    // Every failed check adds a line to the message, so all the problems are reported together in
    // one error dialog.
    if (alias.getText().length() <= 0)
    {
      errorMessage.append("- ").append(lex.getText("cert.generate.error.requiredAlias")).append("\n");
    }
    if (cn.getText().length() <= 0)
    {
      errorMessage.append("- ").append(lex.getText("cert.generate.error.requiredCommonName")).append("\n");
    }
    if (o.getText().length() <= 0)
    {
      errorMessage.append("- ").append(lex.getText("cert.generate.error.requiredOrganization")).append("\n");
    }
    String countryCode = c.getText();
    if (!isValidCountryCode(countryCode))
    {
      errorMessage.append("- ").append(lex.getText("cert.generate.error.requiredCountryCode")).append("\n");
    }
    
    //so do we have useful input?
    if (errorMessage.length() > 0)
    {
      // After the error dialog the method returns and the dialog stays open for corrections.
      error(this, lex.getText("cert.generate.error.failure"),lex.getText("cert.generate.error.failure.description") , errorMessage.toString());
      return;
    }
    
    // The selection is copied into keySize. If no size button is selected, keySize keeps its
    // previous value.
    if (keySize1024.getSelected())
    {
      // A 1024-bit key needs confirmation. A No returns with the dialog still open.
      int rv = open(this, lex.getText("cert.generate.warning.weakKeySize"), lex.getText("cert.generate.warning.weakKeySize.description"), BDialog.YES | BDialog.NO, BDialog.WARNING_ICON, (String)null);
      if (rv == BDialog.NO)
      {
        return;
      }
      keySize = 1024;
    }
    else
    if (keySize2048.getSelected())
    {
      keySize = 2048;
    }
    else
    if (keySize3072.getSelected())
    {
      keySize = 3072;
    }
    else
    if (keySize4096.getSelected())
    {
      keySize = 4096;
    }
    
    //set the key purpose
    if (serverCert.getSelected())
    {
      keyPurpose = KeyPurpose.SERVER_CERT;
    }
    else
    if (clientCert.getSelected())
    {
      keyPurpose = KeyPurpose.CLIENT_CERT;
    }
    else
    if (caCert.getSelected())
    {
      keyPurpose = KeyPurpose.CA_CERT;
    }
    else
    if (codeSigningCert.getSelected())
    {
      keyPurpose = KeyPurpose.CODE_SIGNING_CERT;
    }
    
    
    //delete matching aliases is other cert exists there
    boolean deleteMatch = false;
    try
    {
      // An existing entry under the same alias is deleted only after the user confirms. The
      // deletion waits until after the password prompt, so cancelling that prompt leaves the
      // entry in place. Store errors are ignored and generation goes ahead.
      Certificate match = store.getCertificate(alias.getText());
      if (match != null)
      {
        int rv = open(this, lex.getText("cert.generate.warning.matchingAlias"), lex.getText("cert.generate.warning.matchingAlias.description", new Object[]{alias.getText()}), BDialog.YES | BDialog.NO, BDialog.WARNING_ICON);
        if (rv == BDialog.NO)
        {
          return;
        }
        deleteMatch = true;
      }
    }  
    catch (Exception e){} //NOPMD
    
    //If we are creating a CA, prompt for private key password
    if (keyPurpose == KeyPurpose.CA_CERT ||
        keyPurpose == KeyPurpose.CODE_SIGNING_CERT)
    {
      // A null result means the password prompt was cancelled. The dialog then closes with
      // canceled still true, so getResult returns null and the matching alias is not deleted.
      pkPassword = BPrivateKeyPasswordDialog.open(this);
      if (pkPassword == null)
      {
        close();
        return;
      }
    }
    if (deleteMatch)
    {
      try
      {
        // The existing entry is removed only now, after every prompt has been confirmed. A failure
        // here is ignored and generation still goes ahead.
        store.deleteEntry(alias.getText());
      }
      catch (Exception e){} //NOPMD
    }
    // This is the only place canceled becomes false, so getResult generates a certificate only
    // after a complete pass through this method.
    canceled = false;
    close();
  }
   
  public void doCancelButtonPressed(BWidgetEvent event)
  {
    close();
  }
    
  public void doSetModified(BWidgetEvent event)
  {
     boolean ok = true;
     
     // The server alternative name is editable only for the server purpose. getResult still reads
     // its text whatever purpose is chosen.
     boolean serverSelected = serverCert.getSelected();
     serverLabel.setEnabled(serverSelected);
     serverAltName.setEnabled(serverSelected);
     serverAltName.setEditable(serverSelected);
     
     try
     {
       if (alias.getText().trim().length() == 0)
       {
         ok=false;
       }
       
       if (cn.getText().trim().length() == 0)
       {
         ok=false;
       }      
     
       if (o.getText().trim().length() == 0)
       {
         ok=false;
       }
       
       String countryCode = c.getText();
       if (!isValidCountryCode(countryCode))
       {
         ok=false;
       }     
   
       // saveValue can throw on a time that cannot be parsed. The catch below then disables OK.
       // Equal start and end times also disable it.
       if (((BAbsTime)ends.saveValue()).getMillis() <=
           ((BAbsTime)starts.saveValue()).getMillis())
       {
         ok = false;
       }
      
     }
     catch (Exception e)
     {
       ok = false;
     }
    okButton.setEnabled(ok);     
  }
  
  /**
   * The code must trim to exactly two characters and match an ISO country code, ignoring case. For
   * example "us" matches "US", and "USA" fails the length test. An unknown pair such as "ZZ" runs
   * through the whole loop, leaving i equal to countries.length.
   */
  private static boolean isValidCountryCode(String countryCode)
  {
    boolean ok = true;
    if (countryCode.trim().length() <=0)
    {
      ok=false;
    }
    else
    if (countryCode.trim().length() != 2)
    {
      ok=false;
    }
    else
    {      
      String[] countries = Locale.getISOCountries();
      int i = 0;
      for(i = 0; i < countries.length; i++)
      {
        if (countryCode.equalsIgnoreCase(countries[i]))
        {
          break;
        }
      }
      if (i == countries.length)
      {
        ok=false;
      }
    }
    return ok;
  }
  
  public BCertsTable.CertGenRequest getResult()
  {
    if (canceled)
    {
      return null;
    }
    
    try
    {
      // Blank name parts are passed as null. The country is tested without trimming, unlike the
      // other parts.
      String dn = CertUtils.assembleDN(
        cn.getText().trim().length() > 0 ? cn.getText() : null,
        ou.getText().trim().length() > 0 ? ou.getText() : null,
        o.getText().trim().length() > 0 ? o.getText() : null,
        l.getText().trim().length() > 0 ? l.getText() : null,
        st.getText().trim().length() > 0 ? st.getText() : null,
        c.getText().length() > 0 ? c.getText() : null);
      // Both subject and issuer are the same DN, which is what makes the certificate self-signed.
      // The password stays null unless the CA or code-signing prompt set it.
      NCertificateParameters certParams = new NCertificateParameters(alias.getText(),
                                                                    dn,
                                                                    dn,
                                                                    new Date(((BAbsTime)starts.saveValue()).getMillis()),
                                                                    new Date(((BAbsTime)ends.saveValue()).getMillis()),
                                                                    keySize,
                                                                    keyPurpose,
                                                                    serverAltName.getText().trim().length() > 0 ? serverAltName.getText() : null,
                                                                    emailAltName.getText().trim().length() > 0 ? emailAltName.getText() : null,
                                                                    pkPassword != null ? pkPassword.getValue() : null);
      // A request id of -1 means the manager did not accept the request, and that is reported as
      // null.
      int requestId = mgr.generateSelfSignedCert(certParams);
      if (requestId == -1)
      {
        return null;
      }
      return new BCertsTable.CertGenRequest(requestId, alias.getText());
    }
    catch (Exception e)
    {
      // Any exception during assembly or generation is printed and reported as null.
      e.printStackTrace();
    }
    return null;
  }
  
  private static Lexicon lex = Lexicon.make("platCrypto");
  private static final BImage logo = BImage.make(lex.get("cert.x32.icon", "module://icons/x32/lock.png"));
  
  private BTextField alias = null;
  private BTextField cn = null;
  private BTextField ou = null;
  private BTextField o = null;
  private BTextField l = null;
  private BTextField st = null;
  private BTextField c = null;
  private BAbsTimeFE starts=null;
  private BAbsTimeFE ends=null;
  private BRadioButton keySize1024 = null;
  private BRadioButton keySize2048 = null;
  private BRadioButton keySize3072 = null;
  private BRadioButton keySize4096 = null;
  private BRadioButton serverCert = null;
  private BRadioButton clientCert = null;
  private BRadioButton caCert = null;
  private BRadioButton codeSigningCert = null;
  private BLabel       serverLabel = null;
  private BTextField   serverAltName = null;
  private BTextField   emailAltName = null;
  private BPassword    pkPassword = null;
  
  private BButton okButton = null;
  private BButton cancelButton = null;
    
  private ICoreCryptoManager mgr = null;
  private ICoreKeyStore store=null;
  
  /**
   * These defaults match the initially selected buttons, 2048 bits and server. canceled starts
   * true so any close other than a completed OK yields null.
   */
  private int keySize = 2048;
  private KeyPurpose keyPurpose = KeyPurpose.SERVER_CERT;
  private boolean canceled = true;

}
