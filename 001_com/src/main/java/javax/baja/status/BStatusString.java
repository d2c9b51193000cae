package javax.baja.status;

import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is a <i>variable</i> version of a string value with
 * status.
 *
 * @see BStatusValue
 */
public class BStatusString
  extends BStatusValue
{                                                    
/*-
class BStatusString
{
  properties
  {
    value : String = ""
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
  public static final Property value = newProperty(0, "", null);

  /**
   * Get the {@code value} property.
   * @see #value
   */
  public String getValue() { return getString(value); }

  /**
   * Set the {@code value} property.
   * @see #value
   */
  public void setValue(String v) { setString(value, v, null); }

  //endregion Property "value"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusString.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public BStatusString(String value, BStatus status)
  {
    // The status is passed to the superclass before the value is set.
    super(status);
    setValue(value);
  }

  public BStatusString(String value)
  {
    setValue(value);
  }

  public BStatusString()
  {                                         

  }

////////////////////////////////////////////////////////////////
// BStatusValue
////////////////////////////////////////////////////////////////

  public final BValue getValueValue()
  {
    // The plain String property is wrapped in a BString on each call, because callers expect a
    // BValue.
    return BString.make(getValue());
  }

  public final Property getValueProperty()
  {
    return value;
  }

  public String valueToString(Context context)
  {
     // The raw string is returned as is; the context is not used.
     return getValue();
  }

//////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////

  public BIcon getIcon()
  {
    return icon;
  }

  private final static BIcon icon = BIcon.std("statusString.png");
}
