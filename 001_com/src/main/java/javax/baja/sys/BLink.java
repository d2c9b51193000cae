package javax.baja.sys;

import com.tridium.sys.schema.ComponentSlotMap;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;

/**
 * BLink is a link from a slot of a source component to a slot of
 * the component which holds it (the target).  While active, a knob
 * for it is installed on the source slot, and each change of the
 * source property, invocation of the source action or firing of the
 * source topic is propagated to the target slot.
 */
public class BLink
  extends BRelation
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Name of the slot on the source component.
   */
  public static final Property sourceSlotName = newProperty(0, "", null);
  public String getSourceSlotName() { return getString(sourceSlotName); }
  public void setSourceSlotName(String v) { setString(sourceSlotName, v, null); }

  /**
   * Name of the slot on the target component.
   */
  public static final Property targetSlotName = newProperty(0, "", null);
  public String getTargetSlotName() { return getString(targetSlotName); }
  public void setTargetSlotName(String v) { setString(targetSlotName, v, null); }

  /**
   * A disabled link is not activated and does not propagate.
   */
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make an empty link.
   */
  public BLink()
  {
  }

  /**
   * Make a link from the slot of the component at the source ord.
   */
  public BLink(BOrd source, String sourceSlot, String targetSlot, boolean enabled)
  {
    // A null source leaves sourceOrd at its BOrd.NULL default.
    if (source != null) setSourceOrd(source);
    setSourceSlotName(sourceSlot);
    setTargetSlotName(targetSlot);
    setEnabled(enabled);
  }

  /**
   * Make an enabled link from the slot of the source component,
   * kept as a direct reference.
   */
  public BLink(BComponent source, Slot sourceSlot, Slot targetSlot)
  {
    this(source.getHandleOrd(), sourceSlot.getName(), targetSlot.getName(), true);
    // Set after this(...), so getEndpointComponent returns this component without resolving the
    // ord.
    this.direct = source;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Is the link enabled.
   */
  public boolean isEnabled()
  {
    return getEnabled();
  }

  /**
   * The source component.
   */
  public BComponent getSourceComponent()
  {
    return getEndpointComponent();
  }

  /**
   * The source slot, or null if the source has no such slot.
   */
  public Slot getSourceSlot()
  {
    // Only call when the source resolves. Unlike propagate, this does not check the source
    // component for null.
    return getSourceComponent().getSlot(getSourceSlotName());
  }

  /**
   * The target component: the component which holds the link.
   */
  public BComponent getTargetComponent()
  {
    return getRelationComponent();
  }

  /**
   * The target slot, or null if the target has no such slot.
   */
  public Slot getTargetSlot()
  {
    return getTargetComponent().getSlot(getTargetSlotName());
  }

////////////////////////////////////////////////////////////////
// Activation
////////////////////////////////////////////////////////////////

  /**
   * Is the link's knob installed on the source.
   */
  public boolean isActive()
  {
    return knob != null;
  }

  /**
   * The knob installed on the source while active, else null.
   */
  public Knob getKnob()
  {
    return knob;
  }

  /**
   * Install the knob on the source slot, then give a source
   * property's value to the target.
   *
   * @throws UnresolvedException if the source component or slot
   *   cannot be found.
   */
  public void activate()
  {
    // Calling activate again while the knob is installed does nothing.
    if (knob != null) return;
    BComponent source = getSourceComponent();
    if (source == null) throw new UnresolvedException(String.valueOf(getSourceOrd()));
    Slot slot = source.getSlot(getSourceSlotName());
    if (slot == null) throw new UnresolvedException(getSourceOrd() + " has no slot " + getSourceSlotName());
    // The owner is recorded so deactivate uninstalls from this same component, even if the ord
    // later resolves elsewhere.
    knobOwner = source;
    knob = ((ComponentSlotMap)source.fw(1)).installKnob(this);
    // Only a property has a current value to push at activation. A disabled link still gets its
    // knob but pushes nothing. propagate does not check enabled itself, so its callers must.
    if (slot.isProperty() && isEnabled()) propagate(null);
  }

  /**
   * Remove the knob from the source; a frozen target property
   * goes back to its default value.
   */
  public void deactivate()
  {
    // Calling deactivate on an inactive link does nothing.
    if (knob == null) return;
    ((ComponentSlotMap)knobOwner.fw(1)).uninstallKnob(this);
    // Cleared before the target is told, so isActive is already false during deactivating.
    knob = null;
    knobOwner = null;
    BComponent target = getTargetComponent();
    // The target can be null once the link is no longer a property of a component; then nothing is
    // reset.
    if (target != null) ((ComponentSlotMap)target.fw(1)).deactivating(this);
  }

////////////////////////////////////////////////////////////////
// Propagation
////////////////////////////////////////////////////////////////

  /**
   * Give the source's value to the target slot.  The value is the
   * event argument of a source action or topic, or the current value
   * of a source property when event is null.  A target property is
   * set if the value differs, a target action is invoked with it and
   * a target topic is fired with it.
   */
  public void propagate(BValue event)
  {
    BComponent source = getSourceComponent();
    BComponent target = getTargetComponent();
    // An unresolved component or slot drops the value without any error.
    if (source == null || target == null) return;
    Slot from = source.getSlot(getSourceSlotName());
    Slot to = target.getSlot(getTargetSlotName());
    if (from == null || to == null) return;

    BValue value = event;
    // With no event, only a source property supplies a value. An action or topic source gives null
    // here.
    if (value == null && from.isProperty()) value = source.get(from.asProperty());

    if (to.isProperty())
    {
      // A target property is never set from a null value.
      if (value == null) return;
      Property prop = to.asProperty();
      BValue current = target.get(prop);
      BValue v = convert(value, current);
      // Skipping an equivalent value means setting the same value again does not raise a change on
      // the target.
      if (v == null || v.equivalent(current)) return;
      target.set(prop, v.newCopy(), null);
    }
    else if (to.isAction())
    {
      Action action = to.asAction();
      BValue arg = null;
      // An action with no parameter type is invoked with null, whatever the source value.
      if (value != null && action.getParameterType() != null)
        arg = convert(value, action.getParameterDefault());
      target.invoke(action, (arg == null) ? null : arg.newCopy(), null);
    }
    else if (to.isTopic())
    {
      target.fire(to.asTopic(), (value == null) ? null : value.newCopy(), null);
    }
  }

  /**
   * The value to give the target for the source value; the
   * target's current value is given for conversions.
   */
  BValue convert(BValue from, BValue to)
  {
    // Passes the value through unchanged. Being package-private, it can only be overridden by
    // subclasses in this package.
    return from;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLink.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Knob knob;
  /**
   * The component activate installed the link knob on. This is kept apart from BRelation's
   * relation knob and owner.
   */
  private BComponent knobOwner;
}
