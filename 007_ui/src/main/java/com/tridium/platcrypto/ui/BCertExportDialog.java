package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;

import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BPasswordField;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;

/**
 * BCertExportDialog asks what to export of a key store entry: the certificate, the private key,
 * and whether and with which password to encrypt the key. The key mode tells about the key: 0
 * none, 1 readable without a password, 2 needing its password (asked for here, and then the key
 * can be encrypted with that same password).
 */
public class BCertExportDialog
  extends BDialog
{
  /** Slot for the {@code okButtonPressed} action, linked to the OK button. */
  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);
  /** Invoke the {@code okButtonPressed} action. */
  public void okButtonPressed(BWidgetEvent event) { invoke(okButtonPressed, event, null); }

  /** Slot for the {@code cancelButtonPressed} action, linked to the Cancel button. */
  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);
  /** Invoke the {@code cancelButtonPressed} action. */
  public void cancelButtonPressed(BWidgetEvent event) { invoke(cancelButtonPressed, event, null); }

  /** The type of this dialog. */
  @Override
  public Type getType() { return TYPE; }
  /** The type of BCertExportDialog. */
  public static final Type TYPE = Sys.loadType(BCertExportDialog.class);

  /**
   * Ask what to export of the certificate's entry: the answer, or null if the user cancels.
   */
  public static BExportResponse show(BWidget owner, NX509Certificate cert, int keyMode)
  {
    BCertExportDialog dialog = new BCertExportDialog(owner, cert, keyMode);
    dialog.open();
    // result stays null unless OK passes its checks, so cancelling or closing the window gives
    // null.
    return dialog.result;
  }

  /**
   * Used by the type system only.
   */
  public BCertExportDialog()
  {
    // The fields are final and this dialog has no widgets, so they are set to null. It is made
    // only for the type system and is never shown.
    keyMode = 0;
    exportCert = exportKey = encryptKey = reusePassword = null;
    keyPassword = password = confirm = null;
  }

  private BCertExportDialog(BWidget owner, NX509Certificate cert, int keyMode)
  {
    super(owner, lex.getText("cert.export.dialog.title"), true);
    this.keyMode = keyMode;
    BGridPane grid = new BGridPane(2);
    grid.add(null, new BLabel(lex.getText("cert.field.subject")));
    grid.add(null, new BLabel(cert.getSubject()));
    grid.add(null, exportCert = new BCheckBox(lex.getText("cert.export.cert"), true));
    grid.add(null, exportKey = new BCheckBox(lex.getText("cert.export.privateKey"), false));
    grid.add(null, encryptKey = new BCheckBox(lex.getText("cert.export.encrypt"), true));
    grid.add(null, reusePassword = new BCheckBox(lex.getText("cert.export.reusePassword"), false));
    grid.add(null, new BLabel(lex.getText("cert.export.keyPassword")));
    grid.add(null, keyPassword = new BPasswordField("", 30));
    grid.add(null, new BLabel(lex.getText("cert.export.password")));
    grid.add(null, password = new BPasswordField("", 30));
    grid.add(null, new BLabel(lex.getText("cert.export.password.confirm")));
    grid.add(null, confirm = new BPasswordField("", 30));
    // Mode 0 has no key to export. Only mode 2 needs the key's password, and only then can that
    // password be reused.
    exportKey.setEnabled(keyMode != 0);
    keyPassword.setEnabled(keyMode == 2);
    reusePassword.setEnabled(keyMode == 2);
    BButton ok = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    BButton cancel = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));
    grid.add(null, ok);
    grid.add(null, cancel);
    linkTo(null, ok, BButton.actionPerformed, okButtonPressed);
    linkTo(null, cancel, BButton.actionPerformed, cancelButtonPressed);
    setContent(grid);
  }

  /**
   * Take the choices if the passwords they need are given; else tell the user and stay open.
   */
  public void doOkButtonPressed(BWidgetEvent event)
  {
    // The key is exported only if one exists and its box is ticked, even when a disabled box still
    // reads as selected.
    boolean key = keyMode != 0 && exportKey.getSelected();
    boolean reuse = keyMode == 2 && reusePassword.getSelected();
    // A key that needs its password cannot be read without it.
    if (key && keyMode == 2 && keyPassword.getText().length() == 0)
    {
      error(this, getTitle(), lex.getText("cert.export.keyPassword.missing"));
      return;
    }
    // A new password is asked for only when encrypting without reusing the key's own. It must be
    // non-empty and typed the same way twice.
    if (key && encryptKey.getSelected() && !reuse)
    {
      if (password.getText().length() == 0 || !password.getText().equals(confirm.getText()))
      {
        error(this, getTitle(), lex.getText("cert.pkey.password.mismatch"));
        return;
      }
    }
    BExportResponse r = new BExportResponse();
    r.setExportCert(exportCert.getSelected());
    r.setExportPrivateKey(key);
    r.setEncryptPrivateKey(encryptKey.getSelected());
    r.setReusePassword(reuse);
    // Empty fields leave the passwords unset rather than set to an empty password.
    if (keyPassword.getText().length() > 0) r.setPrivateKeyPassword(BPassword.make(keyPassword.getText()));
    if (password.getText().length() > 0) r.setPrivateKeySavedPassword(BPassword.make(password.getText()));
    // Set only after all the checks pass; an error returns earlier and the dialog stays open.
    result = r;
    close();
  }

  /** Close with no answer. */
  public void doCancelButtonPressed(BWidgetEvent event)
  {
    close();
  }

  private static final Lexicon lex = Lexicon.make("platCrypto");

  private final int keyMode;
  private final BCheckBox exportCert;
  private final BCheckBox exportKey;
  private final BCheckBox encryptKey;
  private final BCheckBox reusePassword;
  private final BTextField keyPassword;
  private final BTextField password;
  private final BTextField confirm;
  private BExportResponse result;
}
