package javax.baja.dataRecovery;

import javax.baja.sys.BajaRuntimeException;

/**
 * DataRecoveryException is thrown by the data recovery service.  
 * If thrown, should log the exception.  
 * For data recovery service errors related to supported features, they should not be left unaddressed
 * in case a subsequent out of memory error occurs later.
 *
 */
public class DataRecoveryException
  extends BajaRuntimeException
{
  private static final long serialVersionUID = -4366415775105145623L;

  /**
   * Constructor
   */
  public DataRecoveryException(String msg, Throwable cause)
  {
    // Keep the cause so the logged exception shows the underlying failure.
    super(msg, cause); 
  }
  
  public DataRecoveryException(Throwable e)
  {
    super(e); 
  }
  
  public DataRecoveryException(String msg)
  {
    super(msg); 
  }

  /**
   * A no-argument form is kept for subclasses that set no message.
   */
  public DataRecoveryException()
  {    
  }

}
