package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTrendRecord is a history record of one value of a point and its status.
 * Subclasses declare the value property and encode it in doWriteTrend/doReadTrend.
 */
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(name = "status", type = "baja:Status", defaultValue = "BStatus.ok")
})
public abstract class BTrendRecord
  extends BHistoryRecord
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "status"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(0, BStatus.ok, null);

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

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendRecord.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Trend
////////////////////////////////////////////////////////////////

  /**
   * The property that holds the record's value.
   */
  public abstract Property getValueProperty();

  // Final, so subclasses cannot change the layout and encode only their value. A numeric record is
  // 8 + 4 + 4 = 16 bytes.
  protected final void doWrite(DataOutput out)
    throws IOException
  {
    // The status goes as its 4-byte bit set, after the timestamp and before the value.
    out.writeInt(getStatus().getBits());
    doWriteTrend(out);
  }

  protected final void doRead(DataInput in)
    throws IOException
  {
    // The status is read before the value, mirroring doWrite.
    setStatus(BStatus.make(in.readInt()));
    doReadTrend(in);
  }

  /**
   * Write the value.
   */
  protected abstract void doWriteTrend(DataOutput out)
    throws IOException;

  /**
   * Read the value written by doWriteTrend.
   */
  protected abstract void doReadTrend(DataInput in)
    throws IOException;
}
