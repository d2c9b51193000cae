package javax.baja.sys;

/**
 * InvalidEnumException is thrown when an illegal
 * enum value is used.
 */
public class InvalidEnumException extends BajaRuntimeException
{

/**
 * This constructor takes a detail message string 
 * and creates a <code>InvalidEnumException</code> 
 * with it.
 *
 * @param message the detail message
 */
public InvalidEnumException(String message)
{
  super(message);
}

/**
 * This constructor takes the invalid ordinal value
 * and creates a <code>InvalidEnumException</code> with it.
 *
 * @param ordinal the illegal value
 */
public InvalidEnumException(int ordinal)
{
  // The message is the bare number, for example "7".
  super(String.valueOf(ordinal));
}

private static final long serialVersionUID = 1424027352619939355L;

}
