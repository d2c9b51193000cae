/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the px
 * include widget of its widget toolkit. It shows the widget tree of another px file, which sync
 * reads.
 */
package javax.baja.ui.px;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BPxInclude includes the px file of its ord.
 */
public class BPxInclude
  extends BWidget
{

////////////////////////////////////////////////////////////////
// Property "ord"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>ord</code> property: the px file included.
   * @see #getOrd
   * @see #setOrd
   */
  public static final Property ord = newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>ord</code> property.
   * @see #ord
   */
  public BOrd getOrd() { return (BOrd)get(ord); }

  /**
   * Set the <code>ord</code> property.
   * @see #ord
   */
  public void setOrd(BOrd v) { set(ord, v, null); }

////////////////////////////////////////////////////////////////
// Include
////////////////////////////////////////////////////////////////

  /**
   * Read the included px file into the root widget, relative to this widget.
   */
  public void sync()
  {
    try
    {
      root = getOrd().isNull() ? null : new PxDecoder((BIFile)getOrd().get(this), null).decodeDocument();
    }
    catch (Exception e)
    {
      root = null;
    }
  }

  /**
   * The root widget of the included px file, or null before sync or when it cannot be read.
   */
  public BWidget getRootWidget()
  {
    return root;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxInclude.class);

  private BWidget root;
}
