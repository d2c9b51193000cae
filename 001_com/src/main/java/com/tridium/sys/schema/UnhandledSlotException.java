package com.tridium.sys.schema;

/**
 * UnhandledSlotException is thrown by the default case of a generated
 * slot accessor when the slot index is not one the accessor handles.
 */
public class UnhandledSlotException
  extends RuntimeException
{
  /**
   * Make an exception with no message; the generated code calls this
   * constructor.
   */
  public UnhandledSlotException()
  {
    // Carries no message or cause; the stack trace shows which accessor fell through.
    super();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 1L;
}
