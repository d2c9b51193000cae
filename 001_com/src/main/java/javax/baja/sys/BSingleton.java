package javax.baja.sys;

/**
 * BSingleton is the abstract base class of types that have exactly
 * one instance, declared in a public static final INSTANCE field.
 */
public abstract class BSingleton
  extends BObject
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor for the INSTANCE of a subclass.
   */
  protected BSingleton()
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * This TYPE describes the abstract BSingleton. getType above returns it unless a subclass
   * overrides getType.
   */
  public static final Type TYPE = Sys.loadType(BSingleton.class);

}
