package javax.baja.history;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;

/**
 * BHistoryConfig is the configuration of a history: its id, the type of its
 * records, the ords of its source and its time zone. A history source holds it
 * as a property and is told of its changes; the history database keeps a copy.
 */
public class BHistoryConfig
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** Slot for the id property */
  public static final Property id = newProperty(0, BHistoryId.DEFAULT, null);
  public BHistoryId getId() { return (BHistoryId) get(id); }
  public void setId(BHistoryId v) { set(id, v, null); }

  /** Slot for the recordType property */
  public static final Property recordType = newProperty(0, BTypeSpec.DEFAULT, null);
  public BTypeSpec getRecordType() { return (BTypeSpec) get(recordType); }
  public void setRecordType(BTypeSpec v) { set(recordType, v, null); }

  /** Slot for the source property */
  public static final Property source = newProperty(0, BOrdList.DEFAULT, null);
  public BOrdList getSource() { return (BOrdList) get(source); }
  public void setSource(BOrdList v) { set(source, v, null); }

  /** Slot for the timeZone property */
  public static final Property timeZone = newProperty(0, BTimeZone.DEFAULT, null);
  public BTimeZone getTimeZone() { return (BTimeZone) get(timeZone); }
  public void setTimeZone(BTimeZone v) { set(timeZone, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryConfig.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BHistoryConfig()
  {
  }

  /**
   * A config of the given history id whose records are of the given type.
   */
  public BHistoryConfig(BHistoryId id, BTypeSpec recordType)
  {
    setId(id);
    setRecordType(recordType);
  }

////////////////////////////////////////////////////////////////
// Config
////////////////////////////////////////////////////////////////

  /**
   * A new empty record of the history's record type.
   */
  public BHistoryRecord makeRecord()
  {
    return (BHistoryRecord) getRecordType().getInstance();
  }

  /**
   * Tells the history source that holds this running config of the change.
   */
  public void changed(Property p, Context cx)
  {
    if (isRunning() && getParent() instanceof BIHistorySource)
      ((BIHistorySource) getParent()).historyConfigChanged(this, p);
  }
}
