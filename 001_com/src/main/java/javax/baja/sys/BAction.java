package javax.baja.sys;

/**
 * BAction provides the meta data descriptor
 * that associates a component slot with an action.
 *
 */
public abstract class BAction
  extends BStruct
{
  /**
   * Every subclass reports this same TYPE unless it overrides getType.
   */
  public static final Type TYPE = Sys.loadType(BAction.class);

//////////////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////////////

  /**
   * This method returns BAction.TYPE 
   */
  public Type getType() { return TYPE; }

  /**
   * Get the type of the action's argument.
   */
  public abstract Type getParameterType();
  
  /**
   * Get the initial value of the action's parameter.
   */
  public abstract BValue getParameterDefault();    
   
  /**
   * Invoke the action method on the specified target component.
   */
  public abstract BValue  invoke(BComponent target, BValue argument)
    throws Exception;

  /**
   * Get the return type of the action.
   */
  public abstract Type getReturnType();

/////////////////////////////////////////////////////////////////
//  Facets and Ubits
/////////////////////////////////////////////////////////////////

  /**
   * Get the facets definition of the action's parameter type.
   */
  public BFacets getFacets() { return BFacets.NULL; }
  
  /**
   * Get the icon which represents this action.
   */
  public BIcon getIcon() { return icon; }    
  
  /**
   * One icon shared by all actions; a subclass overrides getIcon to show its own.
   */
  private static final BIcon icon = BIcon.std("action.png");
}
