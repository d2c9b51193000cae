package javax.baja.util;

import javax.baja.sys.Context;
import javax.baja.sys.Localizable;

/**
 * LexiconText names a text by its lexicon module and key; the
 * text is looked up in the lexicon of the language of the context
 * each time it is asked for.
 */
public final class LexiconText
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * Make for the lexicon module and key.
   */
  public static LexiconText make(String module, String key)
  {
    return new LexiconText(module, key);
  }

  /**
   * Make a Localizable which renders the lexicon text of the
   * module and key formatted with the arguments.
   */
  public static Localizable toLocalizable(String module, String key, Object... args)
  {
    LexiconText text = new LexiconText(module, key);
    // The lookup happens on each call, so the text follows the language of the context given at
    // that time.
    return cx -> text.getText(cx, args);
  }

  private LexiconText(String module, String key)
  {
    this.module = module;
    this.key = key;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the text in the language of the context.
   */
  public String getText(Context cx)
  {
    // Lexicon.make falls back to the system language for a null context.
    return Lexicon.make(module, cx).getText(key);
  }

  /**
   * Get the text in the language of the context, formatted
   * with the arguments.
   */
  public String getText(Context cx, Object[] args)
  {
    // Without arguments the text skips MessageFormat, so quotes and braces stay as written.
    if (args == null || args.length == 0) return getText(cx);
    return Lexicon.make(module, cx).getText(key, args);
  }

  @Override
  public String toString()
  {
    // Example: "baja:someKey".
    return module + ':' + key;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * The lexicon module name.
   */
  public final String module;

  /**
   * The lexicon key.
   */
  public final String key;
}
