package javax.baja.io;

import java.io.IOException;

/**
 * BajaIOException is an IOException raised by the framework, which
 * usually wraps the exception that caused it.
 */
public class BajaIOException
  extends IOException
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Construct with a message and the cause.
   */
  public BajaIOException(String msg, Throwable cause)
  {
    // The cause is kept, so handlers can reach the original exception through getCause().
    super(msg, cause);
  }

}
