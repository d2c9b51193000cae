package javax.baja.history;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistorySummary tells how many records a history holds and the timestamps
 * of its first and last record (null times when it is empty).
 */
public class BHistorySummary
  extends BStruct
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** Slot for the recordCount property */
  public static final Property recordCount = newProperty(0, 0, null);
  public int getRecordCount() { return getInt(recordCount); }
  public void setRecordCount(int v) { setInt(recordCount, v, null); }

  /** Slot for the firstTimestamp property */
  public static final Property firstTimestamp = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getFirstTimestamp() { return (BAbsTime) get(firstTimestamp); }
  public void setFirstTimestamp(BAbsTime v) { set(firstTimestamp, v, null); }

  /** Slot for the lastTimestamp property */
  public static final Property lastTimestamp = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getLastTimestamp() { return (BAbsTime) get(lastTimestamp); }
  public void setLastTimestamp(BAbsTime v) { set(lastTimestamp, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistorySummary.class);
}
