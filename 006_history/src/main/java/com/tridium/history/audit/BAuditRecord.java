package com.tridium.history.audit;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.history.BHistoryRecord;
import javax.baja.security.AuditEvent;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAuditRecord is the history record of one audit event: when it happened,
 * the operation, its target and slot, the value before and after, and the user.
 */
public class BAuditRecord
  extends BHistoryRecord
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** Slot for the operation property */
  public static final Property operation = newProperty(0, "", null);
  public String getOperation() { return getString(operation); }
  public void setOperation(String v) { setString(operation, v, null); }

  /** Slot for the target property */
  public static final Property target = newProperty(0, "", null);
  public String getTarget() { return getString(target); }
  public void setTarget(String v) { setString(target, v, null); }

  /** Slot for the slotName property */
  public static final Property slotName = newProperty(0, "", null);
  public String getSlotName() { return getString(slotName); }
  public void setSlotName(String v) { setString(slotName, v, null); }

  /** Slot for the oldValue property */
  public static final Property oldValue = newProperty(0, "", null);
  public String getOldValue() { return getString(oldValue); }
  public void setOldValue(String v) { setString(oldValue, v, null); }

  /** Slot for the value property */
  public static final Property value = newProperty(0, "", null);
  public String getValue() { return getString(value); }
  public void setValue(String v) { setString(value, v, null); }

  /** Slot for the userName property */
  public static final Property userName = newProperty(0, "", null);
  public String getUserName() { return getString(userName); }
  public void setUserName(String v) { setString(userName, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuditRecord.class);

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  /**
   * A record of the given event, stamped now.
   */
  public static BAuditRecord fromEvent(AuditEvent event)
  {
    BAuditRecord record = new BAuditRecord();
    record.setFromEvent(event);
    return record;
  }

  /**
   * Make this the record of the given event, stamped now; a missing text is empty.
   */
  public void setFromEvent(AuditEvent event)
  {
    setTimestamp(BAbsTime.now());
    setOperation(text(event.getOperation()));
    setTarget(text(event.getTarget()));
    setSlotName(text(event.getSlotName()));
    setOldValue(text(event.getOldValue()));
    setValue(text(event.getValue()));
    setUserName(text(event.getUserName()));
  }

  private static String text(String s)
  {
    return s == null ? "" : s;
  }

////////////////////////////////////////////////////////////////
// History Encoding
////////////////////////////////////////////////////////////////

  protected void doWrite(DataOutput out)
    throws IOException
  {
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
    setOperation(in.readUTF());
    setTarget(in.readUTF());
    setSlotName(in.readUTF());
    setOldValue(in.readUTF());
    setValue(in.readUTF());
    setUserName(in.readUTF());
  }
}
