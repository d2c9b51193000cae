package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryRecord is one timestamped record of a history. A database stores it
 * with write() and reads it back with read(): the timestamp, then the fields of
 * the record's type (doWrite/doRead).
 */
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(name = "timestamp", type = "baja:AbsTime", defaultValue = "BAbsTime.DEFAULT")
})
public abstract class BHistoryRecord
  extends BStruct
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "timestamp"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code timestamp} property.
   * @see #getTimestamp
   * @see #setTimestamp
   */
  public static final Property timestamp = newProperty(0, BAbsTime.DEFAULT, null);

  /**
   * Get the {@code timestamp} property.
   * @see #timestamp
   */
  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }

  /**
   * Set the {@code timestamp} property.
   * @see #timestamp
   */
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryRecord.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// History Encoding
////////////////////////////////////////////////////////////////

  /**
   * Write the record: its timestamp, then its own fields.
   */
  public final void write(DataOutput out)
    throws IOException
  {
    // The timestamp always comes first, as an 8-byte count of milliseconds, so every record's
    // bytes start the same way whatever its type. read() takes these same 8 bytes back before
    // doRead.
    out.writeLong(getTimestamp().getMillis());
    // Fields go after the timestamp. doRead must take them in the same order, or each field is
    // read from the wrong bytes.
    doWrite(out);
  }

  /**
   * Read the record written by write().
   */
  public final BHistoryRecord read(DataInput in)
    throws IOException
  {
    // At the end of the stream, readLong throws EOFException before any field is read. The
    // database takes this as the end of the records.
    setTimestamp(BAbsTime.make(in.readLong()));
    doRead(in);
    // Returning this lets a caller make a record and fill it in one expression.
    return this;
  }

  /**
   * Write the fields of the record's type.
   */
  protected abstract void doWrite(DataOutput out)
    throws IOException;

  /**
   * Read the fields written by doWrite.
   */
  protected abstract void doRead(DataInput in)
    throws IOException;
}
