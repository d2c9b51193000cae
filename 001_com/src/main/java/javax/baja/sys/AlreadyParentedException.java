package javax.baja.sys;

/**
 * AlreadyParentedException is thrown if a component is 
 * added to a container and that component already has
 * a parent.
 *
 */
public class AlreadyParentedException extends BajaRuntimeException
{  
  public AlreadyParentedException(String msg)
  {
    super(msg);
  }
  
  public AlreadyParentedException()
  {
    super();
  }
  
  /**
   * Kept fixed so serialized forms of this exception stay readable.
   */
  private static final long serialVersionUID = -6347594421049553310L;
}
