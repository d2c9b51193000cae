package javax.baja.sys;

/**
 * LocalizableRuntimeException is the base class for unchecked
 * exceptions with a message looked up in a module's lexicon.
 *
 * @see LocalizableException
 */
public class LocalizableRuntimeException
  extends BajaRuntimeException
  implements Localizable
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make with the lexicon module, key, format arguments and cause.
   */
  public LocalizableRuntimeException(String lexiconModule, String lexiconKey, Object[] lexiconArgs, Throwable cause)
  {
    // The message is formatted once with a null context, so getMessage stays fixed while
    // toString(cx) localizes for each context.
    super(LocalizableException.format(lexiconModule, lexiconKey, lexiconArgs, null), cause);
    this.lexiconModule = lexiconModule;
    this.lexiconKey = lexiconKey;
    // The array is stored as given, so later changes to it show in toString(cx) but not in
    // getMessage.
    this.lexiconArgs = lexiconArgs;
  }

  /**
   * Make with the lexicon module, key and format arguments.
   */
  public LocalizableRuntimeException(String lexiconModule, String lexiconKey, Object[] lexiconArgs)
  {
    this(lexiconModule, lexiconKey, lexiconArgs, null);
  }

  /**
   * Make with the lexicon module and key.
   */
  public LocalizableRuntimeException(String lexiconModule, String lexiconKey)
  {
    // No format arguments are given, so null is passed.
    this(lexiconModule, lexiconKey, null, null);
  }

////////////////////////////////////////////////////////////////
// Localizable
////////////////////////////////////////////////////////////////

  /**
   * The message localized for the context.
   */
  @Override
  public String toString(Context cx)
  {
    // The message is formatted again on every call for the given context.
    return LocalizableException.format(lexiconModule, lexiconKey, lexiconArgs, cx);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String lexiconModule;
  private final String lexiconKey;
  private final Object[] lexiconArgs;
  private static final long serialVersionUID = 1L;
}
