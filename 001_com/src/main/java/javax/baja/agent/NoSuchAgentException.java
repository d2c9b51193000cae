package javax.baja.agent;

import javax.baja.sys.BajaRuntimeException;

/**
 * The NoSuchAgentException is thrown when an agent could not
 * be found by the specified type name signature.
 *
 */
public class NoSuchAgentException
  extends BajaRuntimeException
{

  /**
   * Constructs a NoSuchAgentException with
   * a cause, and a detail message.
   *
   * @param message the detail message.
   * @param cause the cause.
   */
  public NoSuchAgentException(String message, Throwable cause)
  {
    // The cause is kept so the original lookup failure can still be traced.
    super(message, cause);
  }

  /**
   * Constructs an NoSuchAgentException with
   * the specified detail message.
   *
   * @param message the detail message.
   */
  public NoSuchAgentException(String message)
  {
    super(message);
  }

  /**
   * Constructs an NoSuchAgentException with
   * the specified cause.
   *
   * @param cause the cause.
   */
  public NoSuchAgentException(Throwable cause)
  {
    // The message comes from the cause when none is given.
    super(cause);
  }

  /**
   * Constructs a NoSuchAgentException.
   */
  public NoSuchAgentException()
  {
    super();
  }

  /**
   * Fixed so serialized forms stay compatible.
   */
  private static final long serialVersionUID = -4177985394112797810L;
}
