package javax.baja.sys;

/**
 * Slot is a named member of a complex: a property, an action or a topic.
 */
public interface Slot
{

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  /**
   * Get the slot name, unique within its complex.
   */
  String getName();

  /**
   * Get the type that declares this slot, or null for a dynamic slot.
   */
  Type getDeclaringType();

  /**
   * Get the display name from the declaring module's lexicon, else the unescaped name.
   */
  String getDefaultDisplayName(Context cx);

  /**
   * Get the flags the slot was declared with.
   */
  int getDefaultFlags();

  /**
   * Get the facets of this slot.
   */
  BFacets getFacets();

  /**
   * Return true if this slot is declared by its type.
   */
  boolean isFrozen();

  /**
   * Return true if this slot was added at runtime.
   */
  boolean isDynamic();

////////////////////////////////////////////////////////////////
// Kind
////////////////////////////////////////////////////////////////

  /**
   * Return true if this slot is a property.
   */
  default boolean isProperty() { return this instanceof Property; }

  /**
   * Return true if this slot is an action.
   */
  boolean isAction();

  /**
   * Return true if this slot is a topic.
   */
  boolean isTopic();

  /**
   * Get this slot as a property; ClassCastException if it is none.
   */
  default Property asProperty() { return (Property)this; }

  /**
   * Get this slot as an action; ClassCastException if it is none.
   */
  default Action asAction() { return (Action)this; }

  /**
   * Get this slot as a topic; ClassCastException if it is none.
   */
  Topic asTopic();

}
