package javax.baja.agent;

import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * An agent representing a Px view.
 *
 */
public class BPxView extends BAbstractPxView
{

//////////////////////////////////////////////////////////////////////
// Property "pxFile"
//////////////////////////////////////////////////////////////////////

  public static final Property pxFile = newProperty(0, BOrd.NULL, BFacets.make("targetType", "file:PxFile"));

  /**
   * Getter for <code>pxFile</code> property.
   * @see #pxFile
   */
  public BOrd getPxFile() { return (BOrd)get(pxFile); }

  /**
   * Setter for <code>pxFile</code> property.
   * @see #pxFile
   */
  public void setPxFile(BOrd v) { set(pxFile, v, null); }

  /**
   * Instances are registered under this TYPE.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxView.class);

  /**
   * Ctor.
   *
   * @param icon Icon
   * @param file Px file path ord.
   * @param permissions View permission
   * @param moduleType ModuleTypeSign
   */
  public BPxView(BIcon icon, BOrd file, BPermissions permissions, BTypeSpec moduleType)
  {
    super(icon, permissions, moduleType);
    // pxFile is set after the superclass constructor has run.
    setPxFile(file);
  }

  public BPxView(BOrd file)
  {
    // Icon, permissions and module type keep the superclass defaults.
    setPxFile(file);
  }

  /**
   * Leaves pxFile as BOrd.NULL.
   */
  public BPxView()
  {
  }
}
