/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * exception of a view.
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
