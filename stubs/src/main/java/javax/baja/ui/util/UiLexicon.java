/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * lexicons of its widget toolkit. Its own texts are the stand-in module's lexicon.
 */
package javax.baja.ui.util;

import javax.baja.util.Lexicon;

/**
 * UiLexicon gives the lexicons of the toolkit.
 */
public final class UiLexicon
{
  private UiLexicon() {}

  /**
   * The lexicon of the toolkit's own texts ("dialog.ok", ...): here the stand-in module's.
   */
  public static Lexicon bajaui()
  {
    return Lexicon.make(UiLexicon.class);
  }
}
