package javax.baja.sys;

/**
 * ServiceNotFoundException is thrown when no service of the specified
 * type exists.
 */
public class ServiceNotFoundException
  extends BajaRuntimeException
{
  /**
   * Wraps the failure that prevented locating the service as the cause.
   */
  public ServiceNotFoundException(String message, Throwable cause)
  { 
    super(message, cause); 
  }

  public ServiceNotFoundException(String message)
  { 
    super(message); 
  }

  public ServiceNotFoundException() { super(); }
  
  private static final long serialVersionUID = 9083586097717496241L;
}
