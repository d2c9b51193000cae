package javax.baja.agent;

import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * AgentInfo describes an agent registered on a type: a view, editor
 * or helper that can be made for objects of that type.
 */
public interface AgentInfo
{

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  /**
   * Get the id of the agent, unique within an agent list.
   */
  String getAgentId();

  /**
   * Get the type of the agent.
   */
  TypeInfo getAgentType();

  /**
   * Get the name of the application the agent belongs to, or null.
   */
  String getAppName();

  /**
   * Get the types the agent is registered on.
   */
  TypeInfo[] getAgentOn();

////////////////////////////////////////////////////////////////
// Presentation
////////////////////////////////////////////////////////////////

  /**
   * Get the localized display name.
   */
  String getDisplayName(Context cx);

  /**
   * Get the icon.
   */
  BIcon getIcon(Context cx);

  /**
   * Get the permissions a user needs on the target to use the agent.
   */
  BPermissions getRequiredPermissions();

////////////////////////////////////////////////////////////////
// Instance
////////////////////////////////////////////////////////////////

  /**
   * Get an instance of the agent.
   */
  BObject getInstance();
}
