package javax.baja.hx;

import java.io.IOException;

import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.user.BUser;
import javax.baja.web.WebOp;

/**
 * HxOp is one operation of an hx view: the web operation of the request, under a
 * unique name that scopes the names of the form fields that the view writes, with
 * one HTML writer shared by the operation and the operations made from it (one
 * for each widget of a px view, for example).
 */
public class HxOp
  extends WebOp
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * The root operation of a web operation, named "hx".
   */
  public HxOp(WebOp op)
  {
    this("hx", op, null);
  }

  /**
   * An operation of the given unique name on the request and target of the web
   * operation, made from the parent operation, whose writer, user and language it
   * shares (none for a root operation).
   */
  public HxOp(String name, WebOp op, HxOp parent)
  {
    // The target is that of the given web operation, not the parent's; a root operation has a null
    // parent.
    super(op.getRequest(), op.getResponse(), op.getTarget());
    this.name = name;
    this.parent = parent;
  }

  /**
   * An operation made from this one for another target, under the given unique name.
   */
  public HxOp make(String name, OrdTarget target)
  {
    // The new operation shares the request and response. Its name must differ from those of its
    // siblings, or their scoped form fields would read each other's values.
    return new HxOp(name, new WebOp(getRequest(), getResponse(), target), this);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The object of the target.
   */
  public BObject get()
  {
    return getTarget().get();
  }

  /**
   * The unique name of the operation.
   */
  public String getUniqueName()
  {
    return name;
  }

  /**
   * The name of a form field of this operation: the unique name, a dot, the name.
   */
  public String scope(String name)
  {
    // For the root operation, scope("x") is "hx.x". So its scope("request") is "hx.request", the
    // same field as BHxView.REQUEST.
    return this.name + "." + name;
  }

  /**
   * The value of the form field of this operation of the given name, or null.
   */
  public String getFormValue(String name)
  {
    return getRequest().getParameter(scope(name));
  }

  /**
   * The user of the root operation.
   */
  @Override
  public BUser getUser()
  {
    // User, language and facets always come from the root, however deep the chain of operations.
    return parent != null ? parent.getUser() : super.getUser();
  }

  /**
   * The language of the root operation.
   */
  @Override
  public String getLanguage()
  {
    return parent != null ? parent.getLanguage() : super.getLanguage();
  }

  /**
   * The facets of the root operation.
   */
  @Override
  public BFacets getFacets()
  {
    return parent != null ? parent.getFacets() : super.getFacets();
  }

  /**
   * The HTML writer of the response, shared with the operations made from this one.
   */
  @Override
  public HtmlWriter getHtmlWriter()
    throws IOException
  {
    // Only the root opens the writer, once, when it is first asked for. Operations made from it
    // never open their own.
    if (parent != null) return parent.getHtmlWriter();
    if (out == null) out = super.getHtmlWriter();
    return out;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String name;
  private final HxOp parent;
  private HtmlWriter out;
}
