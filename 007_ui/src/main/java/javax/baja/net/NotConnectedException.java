package javax.baja.net;

import javax.baja.sys.BajaRuntimeException;

/**
 * NotConnectedException tells that a remote host cannot be reached because the connection to it
 * is closed.
 */
public class NotConnectedException
  extends BajaRuntimeException
{
  /**
   * An exception of the message.
   */
  public NotConnectedException(String message)
  {
    // Only the message is kept; there is no cause.
    super(message);
  }
}
