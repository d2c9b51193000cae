package javax.baja.sys;

/**
 * BatchSetException is thrown when some of the properties of a
 * batch set could not be set.  The sets that succeeded are kept.
 * The message names the complex and each failed property with its
 * cause; the first cause is the exception's cause and the others
 * are attached as suppressed exceptions.
 */
public class BatchSetException
  extends BajaRuntimeException
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make for the complex whose properties failed, with the failed
   * properties, the values given for them and the causes, index by index.
   */
  public BatchSetException(BComplex complex, Property[] props, BValue[] values, Throwable[] causes)
  {
    // props, values and causes must line up index by index; message reads values[i] and causes[i]
    // for every property. With no causes, the cause is null. message is static because it runs
    // before the instance exists.
    super(message(complex, props, values, causes), (causes.length > 0) ? causes[0] : null);
    // Indexing starts at 1 because causes[0] is already the cause.
    for (int i = 1; i < causes.length; ++i)
      addSuppressed(causes[i]);
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private static String message(BComplex complex, Property[] props, BValue[] values, Throwable[] causes)
  {
    // For a property x given 5, the text continues with " x=5 (" followed by the cause and ")".
    StringBuilder s = new StringBuilder("Cannot set on ").append(complex.getType()).append(':');
    for (int i = 0; i < props.length; ++i)
      s.append(' ').append(props[i].getName()).append('=').append(values[i])
       .append(" (").append(causes[i]).append(')');
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 1L;
}
