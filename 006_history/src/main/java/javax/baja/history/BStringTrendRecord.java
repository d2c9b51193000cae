package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A trend record of a string value.
 */
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(name = "value", type = "String", defaultValue = "")
})
public class BStringTrendRecord
  extends BTrendRecord
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "value"
////////////////////////////////////////////////////////////////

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

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringTrendRecord.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Trend
////////////////////////////////////////////////////////////////

  public Property getValueProperty() { return value; }

  protected void doWriteTrend(DataOutput out)
    throws IOException
  {
    // writeUTF writes a 2-byte length, then modified UTF-8. A value over 65535 encoded bytes
    // throws UTFDataFormatException, so the append fails and no bytes reach the file.
    out.writeUTF(getValue());
  }

  protected void doReadTrend(DataInput in)
    throws IOException
  {
    // The length prefix tells readUTF where this value ends and the next record begins.
    setValue(in.readUTF());
  }
}
