package javax.baja.data;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Type;

/**
 * TypeMismatchException is thrown when a value is not of the type
 * that is expected.
 */
public class TypeMismatchException
  extends BajaRuntimeException
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct with the expected type and the type that was found.
   */
  public TypeMismatchException(Type expected, Type actual)
  {
    // Both types are joined by string concatenation, so a null type prints as "null", as in
    // "Expected X but found null".
    super("Expected " + expected + " but found " + actual);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 1L;
}
