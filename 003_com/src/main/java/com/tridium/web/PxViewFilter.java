package com.tridium.web;

import com.tridium.util.PxUtil;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.BAbstractPxView;
import javax.baja.naming.OrdTarget;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;

/**
 * PxViewFilter filters px views stored as dynamic properties of a
 * component by the permissions on the target: operator px views
 * need operator read, all others need admin read.
 *
 */
public final class PxViewFilter extends AgentFilter
{

  /**
   * Constructor
   * @param target
   */
  public PxViewFilter(OrdTarget target)
  {
    this.target = target;
  }
  
  /**
   * Include if target has sufficient op or admin privilege.
   * @param agent the agent to filter.
   * @return true to include, or false to exclude
   */
  public boolean include(AgentInfo agent)
  {
    // the agents that show a px view (as hx, ...) are filtered as the view
    if (agent instanceof PxUtil.PxAgent) agent = ((PxUtil.PxAgent)agent).getPxView();
    // we are only interested in px views
    if( !(agent instanceof BAbstractPxView) )
      return true;
    
    // only dynamic px views on components are filtered
    BAbstractPxView pxView = (BAbstractPxView)agent;
    BComplex clx = pxView.getParent();
    Property prop = pxView.getPropertyInParent();
    // Agents that are not px views, and px views that are not dynamic properties of a component,
    // are always included.
    if (clx == null || !(clx instanceof BComponent) ||
      prop == null || !prop.isDynamic())
      return true;
    
    // check against target's permissions
    BPermissions permissions = target.getPermissionsForTarget();
    // The flags on the view's own slot decide which permission the target must grant.
    if( Flags.isOperator(clx, prop) )      
      // operator read
      return permissions.has(BPermissions.OPERATOR_READ);          
    else
      // admin read
      return permissions.has(BPermissions.ADMIN_READ);
  }
  
  /**
   * The target is fixed at construction; its permissions are fetched on every include call.
   */
  private OrdTarget target;

}
