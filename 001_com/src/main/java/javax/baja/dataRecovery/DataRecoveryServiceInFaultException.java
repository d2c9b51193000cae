/*
 * A data recovery exception that can carry a message, a message with a cause, or neither.
 */
package javax.baja.dataRecovery;

/**
 * {@code DataRecoveryServiceInFaultException}
 *
 */
public class DataRecoveryServiceInFaultException
  extends DataRecoveryException
{
  private static final long serialVersionUID = 8655935748631610420L;
  
  public DataRecoveryServiceInFaultException()
  {    
  }

  /**
   * Constructor
   */
  public DataRecoveryServiceInFaultException(String msg)
  {
    super(msg); 
  }

  /**
   * Constructor
   */
  public DataRecoveryServiceInFaultException(String msg, Throwable cause)
  {
    super(msg,cause); 
  }
}
