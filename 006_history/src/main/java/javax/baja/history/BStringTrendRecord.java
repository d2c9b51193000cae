package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A trend record of a string value.
 */
public class BStringTrendRecord
  extends BTrendRecord
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** Slot for the value property */
  public static final Property value = newProperty(0, "", null);
  public String getValue() { return getString(value); }
  public void setValue(String v) { setString(value, v, null); }

////////////////////////////////////////////////////////////////
// Trend
////////////////////////////////////////////////////////////////

  public Property getValueProperty() { return value; }

  protected void doWriteTrend(DataOutput out)
    throws IOException
  {
    out.writeUTF(getValue());
  }

  protected void doReadTrend(DataInput in)
    throws IOException
  {
    setValue(in.readUTF());
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringTrendRecord.class);
}
