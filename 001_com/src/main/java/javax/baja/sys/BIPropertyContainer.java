package javax.baja.sys;

/**
 * BIPropertyContainer is an object whose values are held in property
 * slots that can be looked up by name, added, removed, renamed and
 * reordered.
 */
public interface BIPropertyContainer
  extends BInterface
{

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  /**
   * Make sure the slots are loaded; answers this object.
   */
  BObject loadSlots();

  /**
   * Lease the container so that its dynamic slots are loaded and kept
   * up to date for a while.
   */
  void lease();

  /**
   * Get the slot with the given name, or null.
   */
  Slot getSlot(String name);

  /**
   * Get the property with the given name, or null.
   */
  Property getProperty(String name);

  /**
   * Get a cursor over all the slots.
   */
  SlotCursor<Slot> getSlots();

  /**
   * Get the dynamic properties.
   */
  Property[] getDynamicPropertiesArray();

////////////////////////////////////////////////////////////////
// Values
////////////////////////////////////////////////////////////////

  /**
   * Get the value of the property.
   */
  BValue get(Property property);

  /**
   * Get the value of the named property, or null.
   */
  BValue get(String name);

  /**
   * Set the value of the property.
   */
  void set(Property property, BValue value, Context cx);

  /**
   * Set the value of the named property.
   */
  void set(String name, BValue value);

////////////////////////////////////////////////////////////////
// Dynamic properties
////////////////////////////////////////////////////////////////

  /**
   * Add a dynamic property; answers the new property.
   */
  Property add(String name, BValue value, int flags, BFacets facets, Context cx);

  /**
   * Remove the named dynamic property.
   */
  void remove(String name, Context cx);

  /**
   * Remove the dynamic property.
   */
  void remove(Property property, Context cx);

  /**
   * Remove all the dynamic properties.
   */
  void removeAll(Context cx);

  /**
   * Rename the dynamic property.
   */
  void rename(Property property, String newName, Context cx);

  /**
   * Reorder the dynamic properties into the given order.
   */
  void reorder(Property[] properties, Context cx);

  /**
   * Move the dynamic property to the top.
   */
  void reorderToTop(Property property, Context cx);

  /**
   * Move the dynamic property to the bottom.
   */
  void reorderToBottom(Property property, Context cx);

////////////////////////////////////////////////////////////////
// Flags and facets
////////////////////////////////////////////////////////////////

  /**
   * Get the flags of the slot.
   */
  int getFlags(Slot slot);

  /**
   * Set the flags of the slot.
   */
  void setFlags(Slot slot, int flags, Context cx);

  /**
   * Set the facets of the slot.
   */
  void setFacets(Slot slot, BFacets facets, Context cx);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIPropertyContainer.class);
}
