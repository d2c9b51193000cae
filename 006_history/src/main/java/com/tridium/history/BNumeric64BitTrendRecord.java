/*
 * Numeric trend record whose value is stored as a full 64-bit double in the history encoding.
 */
package com.tridium.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.history.BNumericTrendRecord;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNumeric64BitTrendRecord
  extends BNumericTrendRecord
{

////////////////////////////////////////////////////////////////
// History Encoding
////////////////////////////////////////////////////////////////

  protected void doReadTrend(DataInput in) throws IOException
  {
    // Must mirror doWriteTrend: exactly eight bytes, read as an IEEE 754 double, or stored records
    // will decode misaligned.
    setValue(in.readDouble());
  }
  
  protected void doWriteTrend(DataOutput out) throws IOException
  {
    out.writeDouble(getValue());
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BNumeric64BitTrendRecord.class);
  private static final long serialVersionUID = 7937317089710443954L;
}
