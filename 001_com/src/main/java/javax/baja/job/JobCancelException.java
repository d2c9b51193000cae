/*
 * Reports a job cancellation as a BajaRuntimeException, built from a message, an underlying cause
 * or nothing, each passed straight to the matching superclass constructor.
 */
package javax.baja.job;

import javax.baja.sys.BajaRuntimeException;

/**
 * JobCancelException signals that a job has been canceled.
 *
 */
public class JobCancelException extends BajaRuntimeException
{
  public JobCancelException(String msg)
  {
    super(msg);
  }
  
  public JobCancelException(Throwable cause)
  {
    super(cause);
  }
  
  public JobCancelException()
  {
    super();
  }
  
  private static final long serialVersionUID = -1417626799310471539L;
}
