package javax.baja.history;

import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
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
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(name = "id", type = "history:HistoryId", defaultValue = "BHistoryId.DEFAULT"),
  @NiagaraProperty(name = "recordType", type = "baja:TypeSpec", defaultValue = "BTypeSpec.DEFAULT"),
  @NiagaraProperty(name = "source", type = "baja:OrdList", defaultValue = "BOrdList.DEFAULT"),
  @NiagaraProperty(name = "timeZone", type = "baja:TimeZone", defaultValue = "BTimeZone.DEFAULT")
})
public class BHistoryConfig
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "id"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code id} property.
   * @see #getId
   * @see #setId
   */
  public static final Property id = newProperty(0, BHistoryId.DEFAULT, null);

  /**
   * Get the {@code id} property.
   * @see #id
   */
  public BHistoryId getId() { return (BHistoryId)get(id); }

  /**
   * Set the {@code id} property.
   * @see #id
   */
  public void setId(BHistoryId v) { set(id, v, null); }

////////////////////////////////////////////////////////////////
// Property "recordType"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code recordType} property.
   * @see #getRecordType
   * @see #setRecordType
   */
  public static final Property recordType = newProperty(0, BTypeSpec.DEFAULT, null);

  /**
   * Get the {@code recordType} property.
   * @see #recordType
   */
  public BTypeSpec getRecordType() { return (BTypeSpec)get(recordType); }

  /**
   * Set the {@code recordType} property.
   * @see #recordType
   */
  public void setRecordType(BTypeSpec v) { set(recordType, v, null); }

////////////////////////////////////////////////////////////////
// Property "source"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code source} property.
   * @see #getSource
   * @see #setSource
   */
  public static final Property source = newProperty(0, BOrdList.DEFAULT, null);

  /**
   * Get the {@code source} property.
   * @see #source
   */
  public BOrdList getSource() { return (BOrdList)get(source); }

  /**
   * Set the {@code source} property.
   * @see #source
   */
  public void setSource(BOrdList v) { set(source, v, null); }

////////////////////////////////////////////////////////////////
// Property "timeZone"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code timeZone} property.
   * @see #getTimeZone
   * @see #setTimeZone
   */
  public static final Property timeZone = newProperty(0, BTimeZone.DEFAULT, null);

  /**
   * Get the {@code timeZone} property.
   * @see #timeZone
   */
  public BTimeZone getTimeZone() { return (BTimeZone)get(timeZone); }

  /**
   * Set the {@code timeZone} property.
   * @see #timeZone
   */
  public void setTimeZone(BTimeZone v) { set(timeZone, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  // Type of the config, loaded once with the class.
  public static final Type TYPE = Sys.loadType(BHistoryConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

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
    // Set through the generated setters with no context, like any other property change.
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
    // The cast throws ClassCastException when the record type's instance is not a BHistoryRecord.
    return (BHistoryRecord) getRecordType().getInstance();
  }

  /**
   * Tells the history source that holds this running config of the change.
   */
  public void changed(Property p, Context cx)
  {
    // Only a running config whose parent is a BIHistorySource reports; a detached config, or one
    // under any other parent, changes without telling anyone. p names the changed property.
    if (isRunning() && getParent() instanceof BIHistorySource)
      ((BIHistorySource) getParent()).historyConfigChanged(this, p);
  }
}
