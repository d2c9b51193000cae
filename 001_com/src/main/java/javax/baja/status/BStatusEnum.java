package javax.baja.status;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class is a modifiable status BIEnum value with BStatus.
 *
 * @see BEnum
 *
 */
public class BStatusEnum
  extends BStatusValue
  implements BIEnum
{                                                    
/*-
class BStatusEnum
{
  properties
  {
    value : BDynamicEnum = BDynamicEnum.DEFAULT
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
  public static final Property value = newProperty(0, BDynamicEnum.DEFAULT, null);

  /**
   * Get the {@code value} property.
   * @see #value
   */
  public BDynamicEnum getValue() { return (BDynamicEnum)get(value); }

  /**
   * Set the {@code value} property.
   * @see #value
   */
  public void setValue(BDynamicEnum v) { set(value, v, null); }

  //endregion Property "value"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusEnum.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public BStatusEnum(BEnum value, BStatus status)
  {
    // The status is passed to the superclass before the value is set.
    super(status);
    setValue(value);
  }

  public BStatusEnum(BEnum value)
  {
    setValue(value);
  }

  public BStatusEnum()
  {                                         

  }

////////////////////////////////////////////////////////////////
// BIEnum
////////////////////////////////////////////////////////////////

  public BEnum getEnum()
  {
    return getValue();
  }   

  /**
   * The range comes from the current enum value, so these facets change whenever the value
   * changes.
   */
  public final BFacets getEnumFacets()
  {
    return BFacets.make("range", this.getEnum().getRange());
  }

  /**
   * Any BEnum is wrapped as a BDynamicEnum because the value property only holds that type.
   */
  public void setValue(BEnum value)
  {
    setValue(BDynamicEnum.make(value));
  }

////////////////////////////////////////////////////////////////
// BStatusValue
////////////////////////////////////////////////////////////////

  public final BValue getValueValue()
  {
    // The stored BDynamicEnum is returned directly, without copying or wrapping.
    return getValue();
  }

  public final Property getValueProperty()
  {
    return value;
  }

  public String valueToString(Context context)
  {
     return getValue().toString(context);
  }

//////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////

  public BIcon getIcon()
  {
    return icon;
  }

  private final static BIcon icon = BIcon.std("statusEnum.png");
}
