package com.tridium.history.audit;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.history.BHistoryRecord;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuditEvent;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAuditRecord is the history record of one audit event: when it happened,
 * the operation, its target and slot, the value before and after, and the user.
 */
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(name = "operation", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "target", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "slotName", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "oldValue", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "value", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "userName", type = "String", defaultValue = "")
})
public class BAuditRecord
  extends BHistoryRecord
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "operation"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code operation} property.
   * @see #getOperation
   * @see #setOperation
   */
  public static final Property operation = newProperty(0, "", null);

  /**
   * Get the {@code operation} property.
   * @see #operation
   */
  public String getOperation() { return getString(operation); }

  /**
   * Set the {@code operation} property.
   * @see #operation
   */
  public void setOperation(String v) { setString(operation, v, null); }

////////////////////////////////////////////////////////////////
// Property "target"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code target} property.
   * @see #getTarget
   * @see #setTarget
   */
  public static final Property target = newProperty(0, "", null);

  /**
   * Get the {@code target} property.
   * @see #target
   */
  public String getTarget() { return getString(target); }

  /**
   * Set the {@code target} property.
   * @see #target
   */
  public void setTarget(String v) { setString(target, v, null); }

////////////////////////////////////////////////////////////////
// Property "slotName"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code slotName} property.
   * @see #getSlotName
   * @see #setSlotName
   */
  public static final Property slotName = newProperty(0, "", null);

  /**
   * Get the {@code slotName} property.
   * @see #slotName
   */
  public String getSlotName() { return getString(slotName); }

  /**
   * Set the {@code slotName} property.
   * @see #slotName
   */
  public void setSlotName(String v) { setString(slotName, v, null); }

////////////////////////////////////////////////////////////////
// Property "oldValue"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code oldValue} property.
   * @see #getOldValue
   * @see #setOldValue
   */
  public static final Property oldValue = newProperty(0, "", null);

  /**
   * Get the {@code oldValue} property.
   * @see #oldValue
   */
  public String getOldValue() { return getString(oldValue); }

  /**
   * Set the {@code oldValue} property.
   * @see #oldValue
   */
  public void setOldValue(String v) { setString(oldValue, v, null); }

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
// Property "userName"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code userName} property.
   * @see #getUserName
   * @see #setUserName
   */
  public static final Property userName = newProperty(0, "", null);

  /**
   * Get the {@code userName} property.
   * @see #userName
   */
  public String getUserName() { return getString(userName); }

  /**
   * Set the {@code userName} property.
   * @see #userName
   */
  public void setUserName(String v) { setString(userName, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  // Type of the audit record, loaded once with the class.
  public static final Type TYPE = Sys.loadType(BAuditRecord.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  /**
   * A record of the given event, stamped now.
   */
  public static BAuditRecord fromEvent(AuditEvent event)
  {
    // A fresh record each call; the event is not kept.
    BAuditRecord record = new BAuditRecord();
    record.setFromEvent(event);
    return record;
  }

  /**
   * Make this the record of the given event, stamped now; a missing text is empty.
   */
  public void setFromEvent(AuditEvent event)
  {
    // The stamp is the time this runs; nothing of the event's own time is read.
    setTimestamp(BAbsTime.now());
    // Null texts become "", since writeUTF throws NullPointerException on null and doWrite writes
    // every field.
    setOperation(text(event.getOperation()));
    setTarget(text(event.getTarget()));
    setSlotName(text(event.getSlotName()));
    setOldValue(text(event.getOldValue()));
    setValue(text(event.getValue()));
    setUserName(text(event.getUserName()));
  }

  private static String text(String s)
  {
    // E.g. null gives "" and "set" stays "set".
    return s == null ? "" : s;
  }

////////////////////////////////////////////////////////////////
// History Encoding
////////////////////////////////////////////////////////////////

  protected void doWrite(DataOutput out)
    throws IOException
  {
    // The order here must match doRead exactly: the encoding carries no names, so reordering or
    // adding a field breaks reading records already written. writeUTF takes at most 65535 bytes of
    // modified UTF-8 per string; a longer value throws UTFDataFormatException.
    out.writeUTF(getOperation());
    out.writeUTF(getTarget());
    out.writeUTF(getSlotName());
    out.writeUTF(getOldValue());
    out.writeUTF(getValue());
    out.writeUTF(getUserName());
  }

  protected void doRead(DataInput in)
    throws IOException
  {
    // Same field order as doWrite.
    setOperation(in.readUTF());
    setTarget(in.readUTF());
    setSlotName(in.readUTF());
    setOldValue(in.readUTF());
    setValue(in.readUTF());
    setUserName(in.readUTF());
  }
}
