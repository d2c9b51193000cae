package javax.baja.sys;

/**
 * BIObject is the root of every object of the object model, classes
 * and interfaces alike.
 */
public interface BIObject
{
////////////////////////////////////////////////////////////////
// BIObject
////////////////////////////////////////////////////////////////

  /**
   * Get the type of this object.
   */
  Type getType();

  /**
   * Get this object as the given class or interface.
   */
  <T extends BIObject> T as(Class<T> of);

  /**
   * Get a string for this object in the given context.
   */
  String toString(Context cx);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIObject.class);
}
