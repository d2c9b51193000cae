package javax.baja.session;

import javax.baja.sys.BajaRuntimeException;

/**
 * CsrfException is thrown when a request's cross-site request
 * forgery token is missing or does not match its session's token.
 */
public class CsrfException
  extends BajaRuntimeException
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Create an exception with a detail message.
   *
   * @param msg the detail message
   */
  public CsrfException(String msg)
  {
    // Only the message is kept and no cause is chained, so the message alone has to say which
    // check failed.
    super(msg);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 1L;
}
