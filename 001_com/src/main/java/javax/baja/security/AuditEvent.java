package javax.baja.security;

/**
 * One auditable operation: what was done, on which target and slot, the value before and after,
 * and by which user. Events are handed to the system's {@link Auditor}.
 */
public final class AuditEvent
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make an audit event.
   *
   * @param operation the operation, e.g. "Changed" or "Login"
   * @param target    the path of the object operated on
   * @param slotName  the slot operated on
   * @param oldValue  the text of the value before the operation
   * @param value     the text of the value after the operation
   * @param userName  the name of the user who did it
   */
  public AuditEvent(String operation, String target, String slotName, String oldValue, String value, String userName)
  {
    // Arguments are kept as given, with no null checks, so any getter may return null.
    this.operation = operation;
    this.target = target;
    this.slotName = slotName;
    this.oldValue = oldValue;
    this.value = value;
    this.userName = userName;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The operation.
   */
  public String getOperation() { return operation; }

  /**
   * The path of the object operated on.
   */
  public String getTarget() { return target; }

  /**
   * The slot operated on.
   */
  public String getSlotName() { return slotName; }

  /**
   * The text of the value before the operation.
   */
  public String getOldValue() { return oldValue; }

  /**
   * The text of the value after the operation.
   */
  public String getValue() { return value; }

  /**
   * The name of the user who did the operation.
   */
  public String getUserName() { return userName; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String operation;
  /**
   * All fields are final Strings, so an event cannot change after it is made and handed to an
   * Auditor.
   */
  private final String target;
  private final String slotName;
  private final String oldValue;
  private final String value;
  private final String userName;
}
