/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the view
 * base class. It keeps the value it was loaded with and its content.
 */
package javax.baja.workbench.view;

import javax.baja.agent.BIAgent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.workbench.CannotSaveException;

/**
 * BWbView shows (and may edit) one object; it is an agent of the types it shows.
 */
public class BWbView
  extends BWidget
  implements BIAgent
{
  /**
   * Set the content.
   */
  public void setContent(BWidget content)
  {
    if (get("content") != null) remove("content");
    add("content", content);
  }

  /**
   * The content.
   */
  public BWidget getContent()
  {
    return (BWidget)get("content");
  }

  /**
   * Show the value, as the workbench does when the user opens it.
   */
  public void loadValue(BObject value, Context cx)
    throws Exception
  {
    doLoadValue(value, cx);
  }

  /**
   * Save the value, as the workbench does when the user saves.
   */
  public BObject saveValue(Context cx)
    throws Exception
  {
    return doSaveValue(current, cx);
  }

  /**
   * Show the value; a subclass fills its widgets in.
   */
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    current = value;
  }

  /**
   * Save the value; this view has nothing to save and answers the value.
   */
  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException, Exception
  {
    return value;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbView.class);

  private BObject current;
}
