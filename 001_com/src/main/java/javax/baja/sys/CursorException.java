package javax.baja.sys;

/**
 * Unchecked, so cursor methods can throw it without declaring it.
 */
public class CursorException extends BajaRuntimeException
{
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Constructor with a message and root cause.
   */
  public CursorException(String msg, Throwable cause)
  {
    // The cause is kept for the stack trace.
    super(msg, cause);
  }


  /**
   * Constructor.
   *
   * @param msg  An exception message to associate with the thrown
   *  exception
   */
  public CursorException(String msg)
  {
    super(msg);
  }
  
////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////
  
  private static final long serialVersionUID = -8825506197948502058L;

}
