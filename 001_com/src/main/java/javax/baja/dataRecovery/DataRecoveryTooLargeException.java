/*
 * A data recovery exception that records the size that was attempted and the limit it went past,
 * in public fields the catcher can read.
 */
package javax.baja.dataRecovery;

/**
 * DataRecoveryTooLargeException is thrown if the recovery data exceeds 
 * resource limitations. 
 *
 */
public class DataRecoveryTooLargeException
  extends DataRecoveryException
{
  private static final long serialVersionUID = -2673461627794133767L;

  /**
   * This form leaves the message unset; use the three-argument form to supply one.
   */
  public DataRecoveryTooLargeException(int attemptedSize, int maxSize)
  {
    this.attemptedSize = attemptedSize;
    this.maxSize = maxSize; 
  }

  public DataRecoveryTooLargeException(int attemptedSize, int maxSize, String msg)
  {
    super(msg);
    this.attemptedSize = attemptedSize;
    this.maxSize = maxSize; 
  }
  
  public int attemptedSize = 0;
  public int maxSize = 0; 
}
