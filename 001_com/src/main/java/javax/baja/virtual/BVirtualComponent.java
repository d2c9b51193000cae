package javax.baja.virtual;

import javax.baja.agent.AgentList;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.TagDictionaryService;

/**
 * BVirtualComponent is the base class for
 * virtual components.
 *
 */
public class BVirtualComponent
  extends BComponent
{
  public static final Type TYPE = Sys.loadType(BVirtualComponent.class);  

  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// Public API
////////////////////////////////////////////////////////////////

  /**
   * Return true if this component may be automatically removed.
   */
  public boolean performAutoRemoval()
  {
    return true;
  }
  
  /**
   * Get the clock ticks of the last
   * time this component was active.
   */
  public final long getLastActiveTicks()
  {
    return lastActiveTicks;
  }
  
  /**
   * Set the last active ticks for this virtual.
   * 
   * @param ticks - active ticks.
   */
  public final void setLastActiveTicks(long ticks)
  {
    lastActiveTicks = ticks;
  }

  /**
   * Get the virtual gateway.
   */
  public final BVirtualGateway getVirtualGateway()
  {
    BComponentSpace space = this.getComponentSpace();
    if (space == null) return null;
    BINavNode parent = space.getNavParent();
    // The gateway is only found as the nav parent of the space; any other parent yields null.
    if (parent instanceof BVirtualGateway) return (BVirtualGateway)parent;
    return null;
  }

  /**
   * The ord used to identify the component for purposes of categorization.
   */
  public BOrd getCategorizableOrd()
  {
    BOrd navOrd = getNavOrd();
    if (navOrd != null) return navOrd.relativizeToSession();
    return null;
  }

  /**
   * Only virtual components and vectors may be children.
   */
  public boolean isChildLegal(BComponent kid)
  {
    return kid instanceof BVirtualComponent ||
           kid instanceof BVector; 
  }
    
  public boolean isParentLegal(BComponent parent)
  { 
    return parent instanceof BVirtualComponent;
  }  
  
  /**
   * The Nav ord of a virtual component is the nav ord
   * of its space (or the absolute ord when there is no
   * virtual gateway) plus the virtual path of the component.
   */
  public final BOrd getNavOrd()
  {
    BComponentSpace space = getComponentSpace();
    if (space == null) return null;

    // Without a gateway the space's absolute ord is the base, otherwise its nav ord.
    BOrd base = (getVirtualGateway() == null)
              ? space.getAbsoluteOrd()
              : space.getNavOrd();
    if (base == null) return null;

    SlotPath p1 = getSlotPath();
    if (p1 == null) return null;

    // The slot path is converted to virtual path form before being appended to the base.
    return BOrd.make(base, VirtualPath.convertFromSlotPath(p1)).normalize();
  }

  /**
   * Tag dictionary use the tag dictionary of the virtual gateway.
   */
  public TagDictionaryService getTagDictionaryService()
  {
    BVirtualGateway gw = getVirtualGateway();
    if (gw != null) return gw.getTagDictionaryService();
    return super.getTagDictionaryService();
  }

  /**
   * CategoryMask is determined using the first hit from the following:
   * <ol><li>From the CategoryService (the local one if running, otherwise
   *     the one found through the virtual gateway).</li>
   *     <li>From the virtual gateway's mask.</li>
   *     <li>From the super implementation.</li></ol>
   */
  public BCategoryMask getAppliedCategoryMask()
  {    
    // first try our category service
    BOrd ord = getCategorizableOrd();
    if (ord != null &&  !ord.isNull())
    {
      BCategoryService service = null;
      // When running, or with no gateway, the local service is used; otherwise the service is
      // resolved through the gateway's absolute ord.
      if (isRunning() || getVirtualGateway() == null)
        service = BCategoryService.getService();
      else
      {
        BVirtualGateway parent = getVirtualGateway();
        BOrd serviceOrd = BOrd.make(parent.getAbsoluteOrd(), "service:baja:CategoryService");
        service = (BCategoryService)serviceOrd.get();
        // Leased for a depth of one before its ord map is read.
        service.lease(1);
      }
      // A null mask from the service falls through to the gateway mask and then to super.
      BCategoryMask mask = 
        service.getOrdMap().getAppliedCategoryMask(ord.relativizeToSession());
      if (mask != null) return mask;
    }

    // otherwise fallback to our gateway's mask
    BVirtualGateway parent = getVirtualGateway();
    if (parent != null) return parent.getAppliedCategoryMask();

    // finally fallback to super's
    return super.getAppliedCategoryMask();
  }

  /**
   * This method provides an implementation when the component's category mask
   * should not be stored locally. In such cases, the applied mask should be
   * stored in the BCategoryService and accessed through its OrdCategoryMap.
   */
  public BCategoryMask getCategoryMask()
  {
    BOrd ord = getCategorizableOrd();
    if (ord != null && !ord.isNull())
    {
      BCategoryService service = null;
      if (isRunning() || getVirtualGateway() == null)
        service = BCategoryService.getService();
      else
      {
        BVirtualGateway parent = getVirtualGateway();
        BOrd serviceOrd = BOrd.make(parent.getAbsoluteOrd(), "service:baja:CategoryService");
        service = (BCategoryService)serviceOrd.get();
        service.lease(1);
      }

      BCategoryMask mask =
        service.getOrdMap().getCategoryMask(ord.relativizeToSession());

      if (mask != null) return mask;
    }
    // With no categorizable ord or no mapped mask the result is the NULL mask, not the super
    // implementation.
    return BCategoryMask.NULL;
  }
    
////////////////////////////////////////////////////////////////
// Agent
////////////////////////////////////////////////////////////////
  
  public javax.baja.agent.AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    // These editor agents are taken off every virtual component's agent list.
    list.remove("pxEditor:PxEditor");
    list.remove("wiresheet:WireSheet");
    list.remove("workbench:LinkSheet");
    return list;
  }

  /**
   * Get the icon to use to represent this object.
   */
  public BIcon getIcon() 
  { 
    // An "icon" slot holding a BIcon overrides the default ghost-badged icon.
    BValue iconValue = get("icon");
    if (iconValue instanceof BIcon) return (BIcon)iconValue;
    
    return icon;  
  } 
  private static final BIcon icon =
    BIcon.make(BIcon.std("object.png"), BIcon.std("badges/ghost.png"));

////////////////////////////////////////////////////////////////
// Debugging
////////////////////////////////////////////////////////////////
  
  /**
   * Debugging for the virtual component.
   */
  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps();
    out.trTitle("VirtualComponent", 2);
    
    out.prop("performAutoRemoval", performAutoRemoval());
    out.prop("lastActiveTicks", getLastActiveTicks() +
        " (" + BAbsTime.make(getLastActiveTicks()).encodeToString() + ")");
    out.prop("categorizableOrd", getCategorizableOrd());

    out.endProps();
    
    super.spy(out);
  }


////////////////////////////////////////////////////////////////
// Internal Framework
////////////////////////////////////////////////////////////////
  
  /**
   * Updates the active ticks and forwards lifecycle
   * events to the component space.
   */
  public Object fw(int id, Object a, Object b, Object c, Object d) 
  {     
    switch(id)
    { 
      // Ids 11, 12 and 18 mark the component active; 17 and 18 are forwarded to the space as 117
      // and 118 before super handles the event.
      case 11:
        updateTicks();
        break;
      case 12:
        updateTicks();
        break;
      case 17:
        updateSpace(117);
        break;
      case 18:
        updateTicks();
        updateSpace(118);
        break;
    }

    return super.fw(id, a, b, c, d);
  }   
  
  /**
   * Record the current clock ticks as the last active time.
   */
  void updateTicks()
  {
    setLastActiveTicks(Clock.ticks());
  }

  /**
   * Update the space if we have one.
   */
  private void updateSpace(int eventId)
  {
    BComponentSpace space = this.getComponentSpace();
    if (space == null) return;
    // The component itself is passed as the first argument of the forwarded event.
    space.fw(eventId, this, null, null, null);
  }

  /**
   * Starts at Long.MAX_VALUE until the first activity event records real ticks.
   */
  long lastActiveTicks = Long.MAX_VALUE;
}
