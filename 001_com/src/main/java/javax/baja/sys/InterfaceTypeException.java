package javax.baja.sys;

/**
 * InterfaceTypeException is thrown if an interface type
 * is illegal or inconsistent.
 */
public class InterfaceTypeException extends BajaRuntimeException
{

/**
 * This constructor takes a detail message string 
 * and creates a <code>InterfaceTypeException</code> 
 * with it.
 *
 * @param message the detail message
 */
public InterfaceTypeException(String message)
{
  // Only a message is passed. The cause is left unset.
  super(message);
}

private static final long serialVersionUID = 919929629311681607L;

}
