/*
 * A data recovery exception that can be built with or without a message but never takes a cause.
 */
package javax.baja.dataRecovery;

public class DataRecoveryInvalidKeyException
  extends DataRecoveryException
{
  private static final long serialVersionUID = 112779862971403396L;

  public DataRecoveryInvalidKeyException()
  {    
  }

  /**
   * Constructor
   */
  public DataRecoveryInvalidKeyException(String msg)
  {
    super(msg); 
  }
}
