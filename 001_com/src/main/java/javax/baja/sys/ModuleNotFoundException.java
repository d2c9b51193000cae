package javax.baja.sys;

/**
 * This exception is thrown when an attempt to resolve a module based on
 * a name fails.
 */
public class ModuleNotFoundException
  extends ModuleException
{

  /**
   * Keeps the underlying failure as the cause so the resolve error is not lost.
   */
  public ModuleNotFoundException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public ModuleNotFoundException(String msg)
  {
    super(msg);
  }

  /**
   * Returns the message, so callers must pass the bare module name as msg for this to hold.
   */
  public String getModuleName()
  {
    return getMessage();
  }
  
  private static final long serialVersionUID = 2758628404173641577L;
}
