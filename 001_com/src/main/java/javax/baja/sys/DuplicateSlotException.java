package javax.baja.sys;

/**
 * DuplicateSlotException.
 */
public class DuplicateSlotException extends LocalizableRuntimeException
{
  /**
   * Constructor with localizable details.
   */
  public DuplicateSlotException(String module, String key, Object[] args, Throwable cause)
  {
    super(module, key, args, cause);
  }

  /**
   * Constructor with localizable details.
   */
  public DuplicateSlotException(String module, String key, Object[] args)
  {
    // Same as the four-argument form, with no cause.
    super(module, key, args, null);
  }

  /**
   * Constructor with the duplicate slot.
   */
  public DuplicateSlotException(Slot slot)
  {
    // The message uses the baja lexicon key, with the slot name as its only argument and no cause.
    super("baja", "DuplicateSlotException.slot", new Object[] { slot.getName() } );
  }
  private static final long serialVersionUID = -6410356330894153529L;
}
