package javax.baja.agent;

import javax.baja.naming.OrdTarget;
import javax.baja.security.BPermissions;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * The Base class for Dynamic px file generators.
 * <p>
 * A dynamic px view generates the xml for the px file on the fly.
 */
public abstract class BDynamicPxView extends BAbstractPxView
{
  /**
   * Every subclass has to override getType and declare its own TYPE.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicPxView.class);

/////////////////////////////////////////////////////////////
// Constructors
/////////////////////////////////////////////////////////////

  /**
   * Constructor
   *
   * @param icon Icon
   * @param permissions View permission
   * @param moduleType ModuleTypeSign
   */
  protected BDynamicPxView(BIcon icon, BPermissions permissions, BTypeSpec moduleType)
  {
    super(icon, permissions, moduleType);
  }

  protected BDynamicPxView()
  {
  }

/////////////////////////////////////////////////////////////
// Create px view
/////////////////////////////////////////////////////////////

  /**
   *
   * @param component Component
   * @param cx  Context
   * @return String
   */
  public abstract String generateXml(Object component, Context cx);

/////////////////////////////////////////////////////////////
// Unique id
/////////////////////////////////////////////////////////////

  /**
   *
   * @param ord to unique id
   * @return String
   */
  public String getUniqueId(OrdTarget ord)
  {
    // Two targets with the same ord string get the same id.
    return ord.getOrd().toString();
  }


}
