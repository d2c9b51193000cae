/*
 * Shows a dialog with a password field and a confirm field, and hands back the password once it is
 * non-empty and both fields agree. The static open builds the dialog, calls open on it and, when
 * that returns, reads the result field, which only the OK handler sets. Button presses reach the
 * handlers through links to the two actions, whose do-methods run the checks or close the dialog.
 */
package com.tridium.platcrypto.ui;

import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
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
 * BPrivateKeyPasswordDialog asks for the password of a private key, twice.
 */
public class BPrivateKeyPasswordDialog
  extends BDialog
{
  /**
   * Target of the OK button's actionPerformed link; invoking it runs doOkButtonPressed with the
   * button's event.
   */
  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);
  public void okButtonPressed(BWidgetEvent event) { invoke(okButtonPressed, event, null); }

  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);
  public void cancelButtonPressed(BWidgetEvent event) { invoke(cancelButtonPressed, event, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPrivateKeyPasswordDialog.class);

  /**
   * Ask for the password: the password, or null if the user cancels.
   */
  public static BPassword open(BWidget owner)
  {
    BPrivateKeyPasswordDialog dialog = new BPrivateKeyPasswordDialog(owner);
    dialog.open();
    // Null unless doOkButtonPressed accepted a password before the dialog closed.
    return dialog.result;
  }

  /**
   * Used by the type system only.
   */
  public BPrivateKeyPasswordDialog()
  {
    this(null);
  }

  /**
   * A dialog of the owner.
   */
  public BPrivateKeyPasswordDialog(BWidget owner)
  {
    super(owner, lex.getText("cert.pkey.password.title"), true);
    // Two columns, so each label sits left of its field, and OK and Cancel share the last row.
    BGridPane grid = new BGridPane(2);
    grid.add(null, new BLabel(lex.getText("cert.pkey.password")));
    grid.add(null, password = new BPasswordField("", 30));
    grid.add(null, new BLabel(lex.getText("cert.pkey.password.confirm")));
    grid.add(null, confirm = new BPasswordField("", 30));
    BButton ok = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    BButton cancel = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));
    grid.add(null, ok);
    grid.add(null, cancel);
    // Presses go through the actions rather than straight to a method, so the handlers run as
    // doOkButtonPressed and doCancelButtonPressed.
    linkTo(null, ok, BButton.actionPerformed, okButtonPressed);
    linkTo(null, cancel, BButton.actionPerformed, cancelButtonPressed);
    setContent(grid);
  }

  /**
   * Take the password if it is not empty and both fields agree; else tell the user and stay open.
   */
  public void doOkButtonPressed(BWidgetEvent event)
  {
    // Checked before the match test because two empty fields are equal and would otherwise be
    // accepted.
    if (password.getText().length() == 0)
    {
      // Returns without closing, so the dialog stays open for another try and result keeps its old
      // value.
      error(this, lex.getText("cert.pkey.password.title"), lex.getText("cert.pkey.password.empty"));
      return;
    }
    if (!password.getText().equals(confirm.getText()))
    {
      error(this, lex.getText("cert.pkey.password.title"), lex.getText("cert.pkey.password.mismatch"));
      return;
    }
    // This is the only line that sets result. For example, "abc" in both fields yields a password
    // of "abc" and closes the dialog.
    result = BPassword.make(password.getText());
    close();
  }

  public void doCancelButtonPressed(BWidgetEvent event)
  {
    // Leaves result untouched, which is null on a new dialog, so open returns null.
    close();
  }

  private static final Lexicon lex = Lexicon.make("platCrypto");

  private final BTextField password;
  private final BTextField confirm;
  /**
   * Null until a password passes both checks in doOkButtonPressed.
   */
  private BPassword result;
}
