/*
 * Builds and handles the "New" command form for a manager view. invoke writes a form offering the
 * model's new types and a count. save reads the posted choice back and adds that many new
 * instances under the operation's component. The option values are indexes into getNewTypes, so
 * both calls rely on the model returning the same types in the same order.
 */
package javax.baja.hx.mgr;

import javax.baja.io.HtmlWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

@Deprecated
class HxMgrNew
{  

  public static void invoke(MgrOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    
    out.w("<input type='hidden' name='").w(op.scope("command"));
    out.w("' value='new'/>");
    
    // CAP header
    out.w("<div class='controlAux-bg' style='padding:5px; ");
    out.w("font-weight:bold; border-bottom:1px solid black;'>");
    out.w("New");
    out.w("</div>");
    
    // CAP body
    out.w("<div class='control-bg' style='padding:10px;'>");

    // content
    out.w("<table align='center'>");
    
    // types
    out.w(" <tr>");
    out.w("  <td><b>Type to Add</b> </td>");
    out.w("  <td>");
    out.w("   <select name='").w(op.scope("type")).w("'>");
    Type[] newTypes = op.getModel().getNewTypes();
    for(int i=0; i<newTypes.length; ++i)
      out.w("<option value='").w(i).w("'>").safe(newTypes[i].getDisplayName(op)).w("</option>");
    out.w("   </select>");
    out.w("  </td>");
    out.w(" </tr>");
    
    // num
    out.w(" <tr>");
    out.w("  <td><b>Number to Add</b> </td>");
    out.w("  <td><input name='").w(op.scope("num"));
    out.w("' type='text' size='5' value='1' /></td>");
    out.w(" </tr>");

    out.w("</table>");
    
    // cap buttons
    out.w("<div style='text-align:center; padding-top:10px;'>");
    out.w(" <input type='submit' class='button' value='Ok' />");
    out.w(" <input type='button' class='button' value='Cancel' ");
    out.w(" onclick='mgr.cancelCommand(event);' />");
    out.w("</div>");
    
    // end CAP body
    out.w("</div>");
  }

  public static void save(MgrOp op) throws Exception
  {
    BComponent c = op.get().asComponent();
    Type[] newTypes = op.getModel().getNewTypes();
    // Non-numeric input makes parseInt throw; with three types, index 3 fails the range check.
    int index = Integer.parseInt(op.getFormValue("type"));
    if (index < 0 || index >= newTypes.length)
      throw new IllegalArgumentException("Invalid type index: " + index);
    // With num 0 or negative the loop body never runs, so nothing is added.
    int num = Integer.parseInt(op.getFormValue("num"));
    for(int i=0; i<num; ++i)
    {
      BComponent val = op.getModel().newInstance(newTypes[index]);
      c.add(null, val, op);
    }
  }
}
