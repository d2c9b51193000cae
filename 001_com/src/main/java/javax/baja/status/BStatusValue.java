package javax.baja.status;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatusValue is the base of the structs that hold a value
 * together with its status.
 */
public abstract class BStatusValue
  extends BStruct
  implements BIStatus
{
/*-
class BStatusValue
{
  properties
  {
    status : BStatus = BStatus.DEFAULT
  }
}
-*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "status"

  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(0, BStatus.DEFAULT, null);

  /**
   * Get the {@code status} property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Set the {@code status} property.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

  //endregion Property "status"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Subclasses add their own value property; the three abstract methods below let code handle any
   * of them without knowing the value type.
   */
  public static final Type TYPE = Sys.loadType(BStatusValue.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Construct with the given status.
   */
  protected BStatusValue(BStatus status)
  {
    // The status is set as a property like any other slot; the no-argument constructor skips this
    // and leaves BStatus.DEFAULT.
    setStatus(status);
  }

  /**
   * Construct with the default status.
   */
  protected BStatusValue()
  {
  }

////////////////////////////////////////////////////////////////
// BStatusValue
////////////////////////////////////////////////////////////////

  /**
   * Get the value as a BValue.
   */
  public abstract BValue getValueValue();

  /**
   * Get the property that holds the value.
   */
  public abstract Property getValueProperty();

  /**
   * Format the value for display.
   */
  public abstract String valueToString(Context context);
}
