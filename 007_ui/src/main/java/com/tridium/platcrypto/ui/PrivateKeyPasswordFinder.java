/*
 * Asks the user for a private key password through a Workbench password dialog that is anchored to
 * the given widget.
 */
package com.tridium.platcrypto.ui;

import com.tridium.workbench.util.BPasswordPromptDialog;

import javax.baja.security.BPassword;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * Password finder dialog for Workbench
 */
public class PrivateKeyPasswordFinder 
{
  public PrivateKeyPasswordFinder(BWidget owner)
  {
    this.owner = owner;
  }

  public char[] getPassword()
  {
    BPassword response = BPasswordPromptDialog.open(owner, lex.get("pem.prompt.password.title"),
        lex.get("pem.prompt.password.description"));

    // A null response gives a null result, so callers must handle the case where no password comes
    // back.
    if (response == null)
    {
      return null;
    }

    // Copies the password text into a new char array for the caller.
    char[] pass = response.getValue().toCharArray();
    return pass;
  }
  
  /**
   * The package lexicon
   */
  protected static Lexicon lex = Lexicon.make("platCrypto");

  private BWidget owner;
}
