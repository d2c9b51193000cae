package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A trend record of a numeric value, stored as a 4-byte float.
 */
public class BNumericTrendRecord
  extends BTrendRecord
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** Slot for the value property */
  public static final Property value = newProperty(0, 0d, null);
  public double getValue() { return getDouble(value); }
  public void setValue(double v) { setDouble(value, v, null); }

////////////////////////////////////////////////////////////////
// Trend
////////////////////////////////////////////////////////////////

  public Property getValueProperty() { return value; }

  protected void doWriteTrend(DataOutput out)
    throws IOException
  {
    out.writeFloat((float)getValue());
  }

  protected void doReadTrend(DataInput in)
    throws IOException
  {
    setValue(in.readFloat());
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericTrendRecord.class);
}
