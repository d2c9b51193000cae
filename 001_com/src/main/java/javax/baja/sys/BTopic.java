package javax.baja.sys;

/**
 * BTopic is the abstract base class for topics.
 */
public abstract class BTopic
  extends BStruct
{ 
  
  /**
   * @return The type of the event passed to the topic callback
   */  
  public abstract Type getEventType();
  
  /** Facets default to BFacets.NULL */
  public BFacets getFacets() { return BFacets.NULL; }
  
  /**
   * Every topic shares one standard icon unless a subclass overrides getIcon.
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("shapes/circleGold.png");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTopic.class);
  
}
