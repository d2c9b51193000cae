package javax.baja.role;

import javax.baja.security.BPermissionsMap;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRole provides the functionality required to manage and communicate
 * role changes.
 *
 */
public class BRole extends BAbstractRole {

/*+ ------------------------------------------------------------------------
 +  BAj Property Definitions
 + ------------------------------------------------------------------------ */
  
  /**
   * Slot for the <code>enabled</code> property.
   * The enabled property defines whether the role
   * is enabled or disabled.  By default, enabled is set to true. 
   * 
   */
  public static final Property enabled = newProperty(0, true, null);
  /**
   * Get the <code>enabled</code> property.
   * 
   * @see BRole#enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }
  /**
   * Set the <code>enabled</code> property.
   * @see BRole#enabled
   */
  public void setEnabled(boolean newValue) { 
    setBoolean(enabled, newValue, null); 
  }  
  
  /**
   * Slot for the <code>permissions</code> property.
   * The permissions property defines the permissions 
   * related to the role's functionality. If permissions 
   * are granted then the user with the role will have 
   * the permissions.
   * <p>
   * Default value is <code>BPermissionsMap.DEFAULT</code>.
   * 
   */
  public static final Property permissions = newProperty(0, BPermissionsMap.DEFAULT, null);
  /**
   * Get the <code>permissions</code> property.     
   * @see BRole#permissions
   */
  public BPermissionsMap getPermissions() { return (BPermissionsMap)get(permissions); }
  /**
   * Set the <code>permissions</code> property.
   * @see BRole#permissions
   */
  public void setPermissions(BPermissionsMap newValue) { 
    set(permissions, newValue, null); 
  }   
  
  ////////////////////////////////////////////////////////////////
  // Identity
  ////////////////////////////////////////////////////////////////
  public static final Type TYPE = Sys.loadType(BRole.class);
  public Type getType() { return TYPE; }
  
  /**
   * Implements the getRoleIdentifier method of BIRole,
   * returning the component name as the role match string.
   * 
   */
  public String getRoleIdentifier() {    
    // The component name is the identifier, so renaming the slot changes the role's identity and
    // its sort position.
    return getName(); 
  }

  
  /**
   * Overriden from BComponent.
   * <p>
   * 
   * If this role is running, then notify the role service of the change.
   **/
  public void changed(Property property, Context context) { 
    // Changes made before the component is running, such as while loading, are not reported to the
    // role service.
    if (isRunning()) {
      // A role held anywhere other than directly under a BRoleService changes silently.
      if (getParent() instanceof BRoleService) {
	((BRoleService)getParent()).changedRole(this, context);
      } 
    }
  }

  } // end class
