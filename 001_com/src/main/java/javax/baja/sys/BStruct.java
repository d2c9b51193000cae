package javax.baja.sys;

/**
 * BStruct is the abstract base class of complex values whose slots
 * are all frozen properties, declared as public static final Property
 * fields of the class.
 */
public abstract class BStruct
  extends BComplex
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor for subclasses.
   */
  protected BStruct()
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * This TYPE describes the abstract BStruct. getType above returns it unless a subclass overrides
   * getType.
   */
  public static final Type TYPE = Sys.loadType(BStruct.class);

}
