/*
 * Base component for categories, holding a status, a fault cause and one shared category icon.
 * Status defaults to disabled and fault cause to the empty string. getStatus is how it meets
 * BIStatus. Its context string is just the display name, and subclasses add their own slots and
 * text.
 */
package javax.baja.category;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbstractCategory is the base type for categories.
 *
 */
@NiagaraType
@NiagaraSlots(
  properties =
  {
    @NiagaraProperty(name = "status", type = "baja:Status", defaultValue = "BStatus.disabled", flags = 3),
    @NiagaraProperty(name = "faultCause", type = "String", defaultValue = "", flags = 3)
  }
)
public abstract class BAbstractCategory extends BComponent implements BIStatus {

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

@Override
  public BStatus getStatus() { return (BStatus)get(status); }
  // Like the other setters here, it passes a null context to set.
  public void setStatus(BStatus v) { set(status,v,null); }

  // The fault cause defaults to the empty string rather than null, so callers can read it without
  // a null check.
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause,v,null); }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

@Override
  public Type getType() { return TYPE; }

// BCategory overrides this to append its index after the display name.
@Override
  public String toString(Context cx)
  {
    return getDisplayName(cx);
  }

////////////////////////////////////////////////////////////////
// BIcon
////////////////////////////////////////////////////////////////

@Override
  public BIcon getIcon() { return icon; }
  // A single static icon instance is returned for every category and subclass.
  protected static final BIcon icon = BIcon.std("category.png");

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  public static final Property status = newProperty(3, BStatus.disabled, null);
  // Both slots use the same flags value, matching the flags declared in the class annotation.
  public static final Property faultCause = newProperty(3, "", null);

  public static final Type TYPE = Sys.loadType(BAbstractCategory.class);
}
