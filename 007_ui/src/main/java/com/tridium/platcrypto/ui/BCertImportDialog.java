package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.io.ICoreTrustStore;

import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;

/**
 * BCertImportDialog shows a certificate being imported and asks for the alias to store it under.
 */
public class BCertImportDialog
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
  /** The type of BCertImportDialog. */
  public static final Type TYPE = Sys.loadType(BCertImportDialog.class);

  /**
   * Ask for the alias of the certificate, offering the given one; exists tells that the store
   * holds the certificate already under that alias. The alias, or null if the user cancels.
   */
  public static String prompt(BWidget owner, NX509Certificate cert, String alias, ICoreTrustStore store, boolean exists)
  {
    // The dialog is modal, so open() returns only after OK or Cancel has closed it, and result can
    // be read at that point.
    BCertImportDialog dialog = new BCertImportDialog(owner, cert, alias, store, exists);
    dialog.open();
    return dialog.result;
  }

  /**
   * Used by the type system only.
   */
  public BCertImportDialog()
  {
    // The final field must be assigned. A dialog built this way has no content and no text field.
    alias = null;
  }

  private BCertImportDialog(BWidget owner, NX509Certificate cert, String alias, ICoreTrustStore store, boolean exists)
  {
    // The true argument makes the dialog modal, and prompt depends on that to read its result
    // after open().
    super(owner, lex.getText("cert.import.dialog.title"), true);
    // The grid has two columns and fills row by row, so each label sits beside the value added
    // right after it.
    BGridPane grid = new BGridPane(2);
    grid.add(null, new BLabel(lex.getText("cert.field.subject")));
    grid.add(null, new BLabel(cert.getSubject()));
    grid.add(null, new BLabel(lex.getText("cert.field.issuedBy")));
    grid.add(null, new BLabel(cert.getIssuer()));
    grid.add(null, new BLabel(lex.getText("cert.field.notAfter")));
    grid.add(null, new BLabel(String.valueOf(cert.getNotAfter())));
    grid.add(null, new BLabel(lex.getText("cert.field.alias")));
    // The field starts with the offered alias and is also kept for reading when OK is pressed.
    grid.add(null, this.alias = new BTextField(alias, 30));
    if (exists)
    {
      // This empty label fills the label column so that the note lines up under the alias field.
      grid.add(null, new BLabel(""));
      grid.add(null, new BLabel(lex.getText("cert.import.exists")));
    }
    BButton ok = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    BButton cancel = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));
    grid.add(null, ok);
    grid.add(null, cancel);
    linkTo(null, ok, BButton.actionPerformed, okButtonPressed);
    linkTo(null, cancel, BButton.actionPerformed, cancelButtonPressed);
    setContent(grid);
  }

  /** Take the alias given and close. */
  public void doOkButtonPressed(BWidgetEvent event)
  {
    // A blank or empty alias is returned as it is; callers must check it.
    result = alias.getText();
    close();
  }

  /** Close with no alias. */
  public void doCancelButtonPressed(BWidgetEvent event)
  {
    close();
  }

  private static final Lexicon lex = Lexicon.make("platCrypto");

  private final BTextField alias;
  /**
   * This stays null unless OK is pressed, so cancelling or closing the dialog makes prompt return
   * null.
   */
  private String result;
}
