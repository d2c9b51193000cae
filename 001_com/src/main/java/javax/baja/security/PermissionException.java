package javax.baja.security;

import javax.baja.sys.BajaRuntimeException;

/**
 * This exception is thrown when permissions are not
 * correct to invoke a method.
 */
public class PermissionException
    extends BajaRuntimeException
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public PermissionException(String message)
  {
    // The message is passed through unchanged to BajaRuntimeException.
    super(message);
  }

  /**
   * Constructor.
   */
  public PermissionException()
  {
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 7352904031690798717L;
  
}
