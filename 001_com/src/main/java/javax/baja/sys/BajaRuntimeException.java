package javax.baja.sys;

/**
 * BajaRuntimeException is the base class of the unchecked exceptions
 * of the framework. It carries an optional detail message and an
 * optional cause.
 */
public class BajaRuntimeException extends RuntimeException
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
  public BajaRuntimeException(String msg, Throwable cause)
  {
    // A null cause is allowed; getCause then answers null.
    super(msg, cause);
  }

  /**
   * Create an exception that wraps a cause; the detail message
   * is taken from the cause.
   *
   * @param cause the wrapped throwable, or null
   */
  public BajaRuntimeException(Throwable cause)
  {
    // Throwable sets the message to cause.toString(), or to null when the cause is null.
    super(cause);
  }

  /**
   * Create an exception with a detail message and no cause.
   *
   * @param msg the detail message
   */
  public BajaRuntimeException(String msg)
  {
    // The cause is left unset, so initCause may still be called once later.
    super(msg);
  }

  /**
   * Create an exception with neither a message nor a cause.
   */
  public BajaRuntimeException()
  {
    // The message and the cause are both null.
    super();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 1L;
}
