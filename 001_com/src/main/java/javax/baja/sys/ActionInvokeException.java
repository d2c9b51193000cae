package javax.baja.sys;

/**
 * ActionInvokeException is thrown when a failure 
 * occurs invoking an action.
 * 
 */
public class ActionInvokeException extends BajaRuntimeException
{
  public ActionInvokeException(String msg, Throwable ex)
  {
    super(msg, ex);
  }

  public ActionInvokeException(Throwable ex)
  {
    super(ex);
  }  

  private Throwable ex;
  /**
   * Kept fixed so serialized forms of this exception stay readable between builds.
   */
  private static final long serialVersionUID = 7612673616514548123L;
}
