package javax.baja.sys;

/**
 * Property is a slot that stores a value.
 */
public interface Property
  extends Slot
{
  /**
   * Get the type of the property's default value.
   */
  Type getType();

  /**
   * Get the type of the property's value on the given base.
   */
  Type getType(BObject base);

  /**
   * Get a copy of the default value.
   */
  BValue getDefaultValue();

  /**
   * Return true if the value is equivalent to the default value.
   */
  boolean isEquivalentToDefaultValue(BValue v);

  /**
   * Get the accessor kind for the value's class.
   */
  int getTypeAccess();

  /**
   * Return true if no subclass value can stand in the property.
   */
  boolean isTypeFinal();
}
