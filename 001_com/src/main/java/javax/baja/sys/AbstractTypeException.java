package javax.baja.sys;

/**
 * AbstractTypeException is thrown when an
 * attempt to instantiate an abstract type is made.
 *
 */
public class AbstractTypeException  extends BajaRuntimeException
{
  public AbstractTypeException(String message)
  {
    super(message);
  }  
  
  /**
   * Kept fixed so serialized forms of this exception stay readable.
   */
  private static final long serialVersionUID = -83642913332765803L;
}
