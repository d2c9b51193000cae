package javax.baja.sys;

/**
 * NotRunningException indicates that an operation has been attempted
 * on a component requiring that the component is running.
 */
public class NotRunningException extends BajaRuntimeException
{

  public NotRunningException(String message)
  { 
    super(message); 
  }

  /**
   * No message; callers supplying none get a null message.
   */
  public NotRunningException() { super(); }
  
  private static final long serialVersionUID = -4389542909623698217L;
}
