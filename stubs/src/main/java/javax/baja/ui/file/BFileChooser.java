/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the file
 * chooser of its widget toolkit. No window is shown: show() answers the file ord given beforehand
 * with BDialog.answer(...) (null for Cancel); title, filters, folder and default name are kept.
 */
package javax.baja.ui.file;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

/**
 * BFileChooser asks for a file to open or to save.
 */
public class BFileChooser
  extends BDialog
{
  /**
   * A chooser of a file to open.
   */
  public static BFileChooser makeOpen(BWidget owner)
  {
    return new BFileChooser(owner, false);
  }

  /**
   * A chooser of a file to save.
   */
  public static BFileChooser makeSave(BWidget owner)
  {
    return new BFileChooser(owner, true);
  }

  /**
   * Used by the type system only.
   */
  public BFileChooser()
  {
    this(null, false);
  }

  private BFileChooser(BWidget owner, boolean save)
  {
    super(owner, "", true);
    this.save = save;
  }

  /**
   * Set the title.
   */
  public void setTitle(String title)
  {
    chooserTitle = title;
  }

  /**
   * Add a filter.
   */
  public void addFilter(ExtFileFilter filter)
  {
    filters.add(filter);
  }

  /**
   * Set the folder the chooser starts in.
   */
  public void setCurrentDirectory(BOrd dir)
  {
    currentDirectory = dir;
  }

  /**
   * Set the file name offered for a save.
   */
  public void setDefaultFileName(String name)
  {
    defaultFileName = name;
  }

  /**
   * Ask for the file: the ord of the chosen file, or null if the user cancels.
   */
  public BOrd show()
  {
    shown(chooserTitle, (save ? "save " : "open ") + currentDirectory + " " + filters
      + (defaultFileName == null ? "" : " " + defaultFileName));
    return takeAnswer(BOrd.class, chooserTitle);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileChooser.class);

  private final boolean save;
  private final List<ExtFileFilter> filters = new ArrayList<>();
  private String chooserTitle;
  private BOrd currentDirectory;
  private String defaultFileName;
}
