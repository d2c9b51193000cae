package javax.baja.hx;

import javax.baja.io.HtmlWriter;
import javax.baja.session.SessionUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.baja.web.CsrfUtil;
import javax.baja.web.WebOp;

/**
 * BHxView is a view of an ord target in a browser, written as HTML on the
 * server: an agent that the web service's ord servlet gives the target to.
 * <p>
 * A GET is answered with the page of the view ({@link #write(HxOp)}) in a form
 * that posts back to the same ord; the page asks for its updates every poll
 * period ({@link HxUtil#getPollFreq()}) with a POST of the field
 * {@code hx.request=update} ({@link #update(HxOp)}) and puts each element of the
 * answer in the place of the page's element of the same id; a POST of
 * {@code hx.request=event} is an input event of the browser
 * ({@link #process(HxOp)}); any other POST is the form of the view
 * ({@link #save(HxOp)}), after which the page is written again.
 */
public abstract class BHxView
  extends BWebServlet
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxView.class);

////////////////////////////////////////////////////////////////
// Servlet
////////////////////////////////////////////////////////////////

  /**
   * Answer a request of the browser as the class comment says.
   */
  @Override
  public void service(WebOp webOp)
    throws Exception
  {
    // One root operation, named "hx", whose writer every operation made from it shares.
    HxOp op = new HxOp(webOp);
    String request = webOp.getRequest().getParameter(REQUEST);
    boolean post = "POST".equals(webOp.getRequest().getMethod());
    webOp.setContentType("text/html; charset=utf-8");
    // Only a POST is an update or an event; a GET is always given the whole page, whatever its
    // hx.request field says.
    if (post && "update".equals(request))
    {
      update(op);
    }
    else if (post && "event".equals(request))
    {
      process(op);
    }
    else
    {
      // The form is saved before the page is written, so the page shows the state after the save.
      if (post) save(op);
      writePage(op);
    }
    // Everything that the operations wrote went to the one shared writer; this flushes it to the
    // response.
    op.getHtmlWriter().flush();
  }

////////////////////////////////////////////////////////////////
// View
////////////////////////////////////////////////////////////////

  /**
   * Write the view to the browser, with the HTML writer of the operation
   * ({@link HxOp#getHtmlWriter()}).
   */
  public abstract void write(HxOp op)
    throws Exception;

  /**
   * Write the live updates of the view: elements whose ids are those of the
   * elements of the page that they replace.
   */
  public void update(HxOp op)
    throws Exception
  {
  }

  /**
   * Handle an input event that the browser posted.
   */
  public void process(HxOp op)
    throws Exception
  {
  }

  /**
   * Save the form that the browser posted.
   */
  public void save(HxOp op)
    throws Exception
  {
  }

////////////////////////////////////////////////////////////////
// Page
////////////////////////////////////////////////////////////////

  private void writePage(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // The ord is escaped, since its text goes into the HTML.
    out.w("<!DOCTYPE html>\n<html><head><title>").safe(op.getOrd().toString()).w("</title></head><body>\n");
    out.w("<form id='hx' method='post'>\n");
    // The token sits inside the form, so every poll, which posts the whole form, carries it as
    // well as the current values of the inputs.
    out.w("<input type='hidden' name='").w(CsrfUtil.CSRF_PARAM).w("' ")
       .attr("value", SessionUtil.getCurrentNiagaraSuperSession().getCsrfToken()).w("/>\n");
    write(op);
    out.w("\n</form>\n");
    out.w("<script>\n")
       .w("setInterval(function() {\n")
       .w("  var f = new FormData(document.getElementById('hx')); f.set('").w(REQUEST).w("', 'update');\n")
       .w("  fetch(location.href, { method: 'POST', body: new URLSearchParams(f) }).then(function(r) { return r.text(); }).then(function(t) {\n")
       .w("    var d = document.createElement('div'); d.innerHTML = t;\n")
       .w("    d.querySelectorAll('[id]').forEach(function(e) { var o = document.getElementById(e.id); if (o) o.replaceWith(e); });\n")
       .w("  });\n")
       .w("}, ").w(HxUtil.getPollFreq()).w(");\n")
       .w("</script>\n");
    out.w("</body></html>\n");
  }

  /** The request field that says what a POST asks for: "update" or "event". */
  public static final String REQUEST = "hx.request";
}
