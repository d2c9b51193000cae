package javax.baja.sys;

/**
 * BajaException is the base class of the checked exceptions of the
 * framework. It carries a detail message and an optional cause.
 */
public class BajaException extends Exception
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Create an exception with a detail message and a cause.
   *
   * @param msg the detail message
   * @param cause the wrapped throwable, or null
   */
  public BajaException(String msg, Throwable cause)
  {
    // A null cause is allowed; getCause then answers null.
    super(msg, cause);
  }

  /**
   * Create an exception with a detail message and no cause.
   *
   * @param msg the detail message
   */
  public BajaException(String msg)
  {
    // The cause is left unset, so initCause may still be called once later.
    super(msg);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 1L;
}
