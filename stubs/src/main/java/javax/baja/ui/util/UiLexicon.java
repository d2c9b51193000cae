/*
 * STAND-IN. This stands in for the lexicons of the widget toolkit of the desktop workbench, a host
 * program that is not rebuilt here; nothing is drawn..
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
