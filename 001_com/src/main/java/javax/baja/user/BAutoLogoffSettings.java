package javax.baja.user;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The auto-logoff settings of a user: whether an idle session of the user is logged off, and
 * after how long; either the user service's default period or the user's own period.
 */
@NiagaraType
@NiagaraProperties(
{
  // These declared defaults and facets repeat those of the slot definitions below; changing one
  // without the other makes them disagree. The own period, 15 minutes by default and limited to 1
  // minute through 24 hours, applies only when logoff is enabled and useDefaultAutoLogoffPeriod is
  // false.
  @NiagaraProperty(
    name = "autoLogoffEnabled",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "useDefaultAutoLogoffPeriod",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "autoLogoffPeriod",
    type = "BRelTime",
    defaultValue = "BRelTime.makeMinutes(15)",
    facets = @Facet("BFacets.make(BFacets.MIN, BRelTime.makeMinutes(1), BFacets.MAX, BRelTime.makeHours(24))")
  )
})
public class BAutoLogoffSettings
  extends BStruct
{
////////////////////////////////////////////////////////////////
// Property "autoLogoffEnabled"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code autoLogoffEnabled} property: whether idle sessions of the user are
   * logged off.
   */
  public static final Property autoLogoffEnabled = newProperty(0, true, null);

  /**
   * Get the {@code autoLogoffEnabled} property.
   */
  public boolean getAutoLogoffEnabled() { return getBoolean(autoLogoffEnabled); }

  /**
   * Set the {@code autoLogoffEnabled} property.
   */
  public void setAutoLogoffEnabled(boolean v) { setBoolean(autoLogoffEnabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "useDefaultAutoLogoffPeriod"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code useDefaultAutoLogoffPeriod} property: whether the user service's default
   * period applies instead of {@code autoLogoffPeriod}.
   */
  public static final Property useDefaultAutoLogoffPeriod = newProperty(0, true, null);

  /**
   * Get the {@code useDefaultAutoLogoffPeriod} property.
   */
  public boolean getUseDefaultAutoLogoffPeriod() { return getBoolean(useDefaultAutoLogoffPeriod); }

  /**
   * Set the {@code useDefaultAutoLogoffPeriod} property.
   */
  public void setUseDefaultAutoLogoffPeriod(boolean v) { setBoolean(useDefaultAutoLogoffPeriod, v, null); }

////////////////////////////////////////////////////////////////
// Property "autoLogoffPeriod"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code autoLogoffPeriod} property: the user's own idle period, between one
   * minute and a day.
   */
  public static final Property autoLogoffPeriod = newProperty(0, BRelTime.makeMinutes(15),
    BFacets.make(BFacets.MIN, BRelTime.makeMinutes(1), BFacets.MAX, BRelTime.makeHours(24)));

  /**
   * Get the {@code autoLogoffPeriod} property.
   */
  public BRelTime getAutoLogoffPeriod() { return (BRelTime)get(autoLogoffPeriod); }

  /**
   * Set the {@code autoLogoffPeriod} property.
   */
  public void setAutoLogoffPeriod(BRelTime v) { set(autoLogoffPeriod, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  // getType returns this class's type, so a subclass reports BAutoLogoffSettings unless it
  // overrides getType with its own TYPE.
  public static final Type TYPE = Sys.loadType(BAutoLogoffSettings.class);
}
