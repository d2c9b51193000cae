package javax.baja.user;

import java.util.Map;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A user prototype: the default values of user properties for the users made from it. Each
 * {@link BUserPrototypeProperty} child gives the value of the user property of the same name.
 */
@NiagaraType
public class BUserPrototype
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Prototype
////////////////////////////////////////////////////////////////

  /**
   * Set the user's properties from this prototype and from the given attributes. An attribute
   * given for a user property wins. Otherwise the prototype's value is set, unless the property
   * is overridable and the user already had this prototype, in which case the user's own value
   * stays. Values whose type does not fit the user property are skipped.
   *
   * @param user             the user to update
   * @param attributes       values by user property name, e.g. from an identity provider
   * @param prototypeChanged true when the user did not have this prototype before
   */
  public void updateUserFromPrototype(BUser user, Map<String, BValue> attributes, boolean prototypeChanged)
  {
    for (BUserPrototypeProperty p : getChildren(BUserPrototypeProperty.class))
    {
      String name = p.getName();
      // An attribute for this name is set in the second loop, so the prototype value is not set
      // here only to be replaced.
      if (attributes.containsKey(name)) continue;
      // An overridable property takes the prototype value only when the prototype is newly given;
      // after that the user's own value stays.
      if (p.getOverridable() && !prototypeChanged) continue;
      BValue value = p.getPrototypeValue();
      if (value != null)
      {
        // A copy is set, not the prototype's own child value.
        setUserProperty(user, name, value.newCopy());
      }
    }

    // Attributes run after the prototype values. Null values are skipped, so an attribute never
    // clears a property.
    for (Map.Entry<String, BValue> e : attributes.entrySet())
    {
      if (e.getValue() != null)
      {
        setUserProperty(user, e.getKey(), e.getValue());
      }
    }
  }

  /**
   * Set the named frozen or dynamic property of the user when the value's type fits it.
   */
  private static void setUserProperty(BUser user, String name, BValue value)
  {
    Property property = user.getProperty(name);
    if (property == null) return;
    // A value whose type is neither the property's type nor a subtype of it is skipped without
    // notice.
    if (!value.getType().is(property.getType())) return;
    user.set(property, value);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserPrototype.class);
}
