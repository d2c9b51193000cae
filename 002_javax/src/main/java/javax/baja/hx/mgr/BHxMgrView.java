package javax.baja.hx.mgr;

import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BComponent;
import javax.baja.util.BFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHxMgrView is the hx manager of a folder: the table of its child components,
 * and the command "new" ({@link HxMgrNew}) that adds folders or components to
 * it. The button "New" posts {@code hx.command=new}, which asks for the form;
 * the form posts the command again with the type and the number to add.
 */
@Deprecated
public class BHxMgrView
  extends BHxView
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxMgrView.class);

  /**
   * Write the form of the command "new" when it was asked for, else the table of children.
   */
  @Override
  public void write(HxOp op)
    throws Exception
  {
    MgrOp mop = new MgrOp(makeModel(op), op);
    // The form is shown only while no type has been posted. Once it has, save adds the components
    // and the page is written again with the table.
    if ("new".equals(mop.getFormValue("command")) && mop.getFormValue("type") == null)
    {
      HxMgrNew.invoke(mop);
      return;
    }
    HtmlWriter out = op.getHtmlWriter();
    out.w("<table>\n<tr><th>Name</th><th>Type</th></tr>\n");
    // The target must be a component.
    for (BComponent kid : mop.get().asComponent().getChildComponents())
    {
      out.w("<tr><td>").safe(kid.getName()).w("</td><td>").safe(kid.getType().toString()).w("</td></tr>\n");
    }
    out.w("</table>\n");
    // The button's name is scoped to the operation, so getFormValue("command") reads it back.
    out.w("<button type='submit' name='").w(mop.scope("command")).w("' value='new'>New</button>\n");
  }

  /**
   * Add the components that the form of the command "new" asks for.
   */
  @Override
  public void save(HxOp op)
    throws Exception
  {
    MgrOp mop = new MgrOp(makeModel(op), op);
    if ("new".equals(mop.getFormValue("command")) && mop.getFormValue("type") != null)
    {
      HxMgrNew.save(mop);
    }
  }

  private static HxMgrModel makeModel(HxOp op)
  {
    // A new model for each call, offering folders and plain components.
    return new HxMgrModel(op.get().asComponent(), new Type[] { BFolder.TYPE, BComponent.TYPE });
  }
}
