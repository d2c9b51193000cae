package javax.baja.agent;

import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BAbstractPxView is the base of Px views. A view is a component,
 * usually a dynamic property of the component it shows, and is its
 * own agent: the agent id is the view's name.
 */
public abstract class BAbstractPxView
  extends BComponent
  implements AgentInfo
{

////////////////////////////////////////////////////////////////
// Property "icon"
////////////////////////////////////////////////////////////////

  public static final Property icon = newProperty(0, BIcon.std("object.png"), null);

  /**
   * Setter for <code>icon</code> property.
   * @see #icon
   */
  public void setIcon(BIcon v) { set(icon, v, null); }

////////////////////////////////////////////////////////////////
// Property "requiredPermissions"
////////////////////////////////////////////////////////////////

  public static final Property requiredPermissions = newProperty(0, BPermissions.operatorRead, null);

  /**
   * Getter for <code>requiredPermissions</code> property.
   * @see #requiredPermissions
   */
  public BPermissions getRequiredPermissions() { return (BPermissions)get(requiredPermissions); }

  /**
   * Setter for <code>requiredPermissions</code> property.
   * @see #requiredPermissions
   */
  public void setRequiredPermissions(BPermissions v) { set(requiredPermissions, v, null); }

////////////////////////////////////////////////////////////////
// Property "moduleType"
////////////////////////////////////////////////////////////////

  public static final Property moduleType = newProperty(0, BTypeSpec.NULL, null);

  /**
   * Getter for <code>moduleType</code> property.
   * @see #moduleType
   */
  public BTypeSpec getModuleType() { return (BTypeSpec)get(moduleType); }

  /**
   * Setter for <code>moduleType</code> property.
   * @see #moduleType
   */
  public void setModuleType(BTypeSpec v) { set(moduleType, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * getAgentType reports getType(), so a subclass reports its own type only if it overrides
   * getType.
   */
  public static final Type TYPE = Sys.loadType(BAbstractPxView.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make a view with the given icon, permissions and module type.
   */
  protected BAbstractPxView(BIcon icon, BPermissions permissions, BTypeSpec moduleType)
  {
    // These replace the declared defaults: the object.png icon, operatorRead permissions and
    // BTypeSpec.NULL.
    setIcon(icon);
    setRequiredPermissions(permissions);
    setModuleType(moduleType);
  }

  /**
   * Make a view with the default property values.
   */
  protected BAbstractPxView()
  {
  }

////////////////////////////////////////////////////////////////
// AgentInfo
////////////////////////////////////////////////////////////////

  /**
   * The agent id is the view's name in its parent.
   */
  public String getAgentId() { return getName(); }

  /**
   * The agent type is the view's own type.
   */
  public TypeInfo getAgentType() { return getType().getTypeInfo(); }

  /**
   * A view belongs to no application: answers null.
   */
  public String getAppName() { return null; }

  /**
   * A view is registered on no type but held by the component it shows:
   * answers an empty array.
   */
  public TypeInfo[] getAgentOn() { return new TypeInfo[0]; }

  /**
   * The view's icon property.
   */
  public BIcon getIcon(Context cx) { return getIcon(); }

  /**
   * The view is its own agent instance.
   */
  public BObject getInstance() { return this; }
}
