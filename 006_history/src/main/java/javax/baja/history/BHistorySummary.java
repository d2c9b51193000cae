package javax.baja.history;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistorySummary tells the timestamps of the first and last record of a
 * history (null times when it is empty).
 */
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(name = "firstTimestamp", type = "baja:AbsTime", defaultValue = "BAbsTime.NULL"),
  @NiagaraProperty(name = "lastTimestamp", type = "baja:AbsTime", defaultValue = "BAbsTime.NULL")
})
public class BHistorySummary
  extends BStruct
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "firstTimestamp"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code firstTimestamp} property.
   * @see #getFirstTimestamp
   * @see #setFirstTimestamp
   */
  public static final Property firstTimestamp = newProperty(0, BAbsTime.NULL, null);

  /**
   * Get the {@code firstTimestamp} property.
   * @see #firstTimestamp
   */
  public BAbsTime getFirstTimestamp() { return (BAbsTime)get(firstTimestamp); }

  /**
   * Set the {@code firstTimestamp} property.
   * @see #firstTimestamp
   */
  public void setFirstTimestamp(BAbsTime v) { set(firstTimestamp, v, null); }

////////////////////////////////////////////////////////////////
// Property "lastTimestamp"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code lastTimestamp} property.
   * @see #getLastTimestamp
   * @see #setLastTimestamp
   */
  public static final Property lastTimestamp = newProperty(0, BAbsTime.NULL, null);

  /**
   * Get the {@code lastTimestamp} property.
   * @see #lastTimestamp
   */
  public BAbsTime getLastTimestamp() { return (BAbsTime)get(lastTimestamp); }

  /**
   * Set the {@code lastTimestamp} property.
   * @see #lastTimestamp
   */
  public void setLastTimestamp(BAbsTime v) { set(lastTimestamp, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  // Both timestamps default to BAbsTime.NULL. A summary of an empty history keeps these null
  // times, because nothing sets them. A summary holds only the first and last timestamps, with no
  // record count.
  public static final Type TYPE = Sys.loadType(BHistorySummary.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
