package javax.baja.sys;

/**
 * This exception is thrown when a module is found to be
 * incompatible.
 */
public class ModuleIncompatibleException
  extends ModuleException
{

  /**
   * Carries only a message; the no-arg form below leaves it unset.
   */
  public ModuleIncompatibleException(String msg)
  {
    super(msg);
  }

  public ModuleIncompatibleException()
  {
    super();
  }
  
  private static final long serialVersionUID = 8541617668875038425L;
}
