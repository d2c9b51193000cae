/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * header of a dialog of its widget toolkit. It keeps its icon and title.
 */
package javax.baja.ui.wizard;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BWizardHeader is the title band of a dialog: an icon, a title and a description.
 */
public class BWizardHeader
  extends BWidget
{
  /**
   * Used by the type system only.
   */
  public BWizardHeader()
  {
    this(null, "", null);
  }

  /**
   * A header of the icon and title.
   */
  public BWizardHeader(BImage icon, String title)
  {
    this(icon, title, null);
  }

  /**
   * A header of the icon, title and description.
   */
  public BWizardHeader(BImage icon, String title, String description)
  {
    // The description is dropped here; the workbench header shows it.
    this.icon = icon;
    this.title = title;
  }

  /**
   * The title.
   */
  public String getTitle()
  {
    return title;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWizardHeader.class);

  private final BImage icon;
  private final String title;
}
