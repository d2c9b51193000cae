package javax.baja.status;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is a <i>variable</i> version of a boolean value with
 * status.
 *
 * @see BStatusValue
 */
public class BStatusBoolean
  extends BStatusValue
{
/*-
class BStatusBoolean
{
  properties
  {
    value : boolean = false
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
  public static final Property value = newProperty(0, false, null);

  /**
   * Get the {@code value} property.
   * @see #value
   */
  public boolean getValue() { return getBoolean(value); }

  /**
   * Set the {@code value} property.
   * @see #value
   */
  public void setValue(boolean v) { setBoolean(value, v, null); }

  //endregion Property "value"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusBoolean.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Construct with the default value and status.
   */
  public BStatusBoolean()
  {
  }

////////////////////////////////////////////////////////////////
// BStatusValue
////////////////////////////////////////////////////////////////

  public final BValue getValueValue()
  {
    // Wraps the primitive as a BBoolean so code handling any BStatusValue gets a BValue; a new one
    // is made from the current value on each call.
    return BBoolean.make(getValue());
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
   * Formats through BBoolean so the context decides the text.
   */
  public String valueToString(Context context)
  {
    return BBoolean.make(getValue()).toString(context);
  }
}
