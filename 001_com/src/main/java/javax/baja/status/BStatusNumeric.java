package javax.baja.status;

import javax.baja.sys.BDouble;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is a <i>variable</i> version of a numeric (double) value with
 * status.
 *
 * @see BStatusValue
 */
public class BStatusNumeric
  extends BStatusValue
{
/*-
class BStatusNumeric
{
  properties
  {
    value : double = 0.0
  }
}
-*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "value"

  /**
   * Slot for the {@code value} property.
   * @see #getValue
   * @see #setValue
   */
  public static final Property value = newProperty(0, 0.0, null);

  /**
   * Get the {@code value} property.
   * @see #value
   */
  public double getValue() { return getDouble(value); }

  /**
   * Set the {@code value} property.
   * @see #value
   */
  public void setValue(double v) { setDouble(value, v, null); }

  //endregion Property "value"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusNumeric.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Construct with the default value and status.
   */
  public BStatusNumeric()
  {
  }

////////////////////////////////////////////////////////////////
// BStatusValue
////////////////////////////////////////////////////////////////

  public final BValue getValueValue()
  {
    // Wraps the primitive as a BDouble so code handling any BStatusValue gets a BValue; a new one
    // is made from the current value on each call.
    return BDouble.make(getValue());
  }

  /**
   * Final: generic code reads and sets the value through this slot, so it must stay the property
   * behind getValue and setValue.
   */
  public final Property getValueProperty()
  {
    return value;
  }

  /**
   * Formats through BDouble so the context's facets decide the text, such as precision or units.
   */
  public String valueToString(Context context)
  {
    return BDouble.make(getValue()).toString(context);
  }
}
