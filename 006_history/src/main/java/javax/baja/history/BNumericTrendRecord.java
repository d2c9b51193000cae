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
 * A trend record of a numeric value, stored as a 4-byte float.
 */
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(name = "value", type = "double", defaultValue = "0")
})
public class BNumericTrendRecord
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
  public static final Property value = newProperty(0, 0d, null);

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

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericTrendRecord.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Trend
////////////////////////////////////////////////////////////////

  public Property getValueProperty() { return value; }

  // BTrendRecord.doWrite calls this after the status, so the value is the record's last 4 bytes.
  protected void doWriteTrend(DataOutput out)
    throws IOException
  {
    // The double is narrowed to a float, so precision past about 7 digits is lost. For example,
    // 0.1 reads back as 0.10000000149011612, and 1e40 reads back as Infinity.
    out.writeFloat((float)getValue());
  }

  protected void doReadTrend(DataInput in)
    throws IOException
  {
    // Widening the float back to double is exact, but what the write narrowed is not restored.
    setValue(in.readFloat());
  }
}
