/*
 * STAND-IN. This stands in for the exception of a view of the desktop workbench, a host program that
 * is not rebuilt here; nothing is drawn.
 */
package javax.baja.workbench;

/**
 * CannotSaveException tells that a view cannot save what it shows.
 */
public class CannotSaveException
  extends Exception
{
  /**
   * An exception of the message.
   */
  public CannotSaveException(String message)
  {
    super(message);
  }
}
