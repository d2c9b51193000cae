/*
 * BSpy wraps a FilePath and a Spy in a BObject so that a spy page can be addressed, categorized
 * and permission-checked like other objects. Instances come only from make. Category masks are
 * looked up in the category service with a "spy:" ord built from the path body. Permissions come
 * from the context's user, or are all when there is none. Reading requires admin read on the
 * target, writing and invoking are refused, and the agent list puts web:SpyServlet first.
 */
package javax.baja.spy;

import javax.baja.agent.AgentList;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.category.BICategorizable;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSpy
 *
 */
public final class BSpy extends BObject implements BICategorizable, BIProtected
{

  ////////////////////////////////////////////////////////////////////////////
  // BORD
  ////////////////////////////////////////////////////////////////////////////

  public static BSpy make(FilePath path, Spy spy)
  {
    // Sole way to create an instance, since the constructor is private; neither argument is
    // checked for null here.
    return new BSpy(path, spy);
  }

  private BSpy(FilePath path, Spy spy)
  {
    this.path = path;
    this.spy  = spy;
  }

////////////////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////////////////

  public FilePath getPath()
  {
    return path;
  }

  public Spy get()
  {
    return spy;
  }

  ////////////////////////////////////////////////////////////////////////////
  // BICategorizable
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Get the CategoryMask for this object.
   */
  public BCategoryMask getCategoryMask()
  {
    // For a path whose body is "threads" the lookup ord is "spy:threads"; the applied-mask method
    // below builds the same ord, so both masks come from one entry.
    return BCategoryService.getService().getCategoryMask(BOrd.make("spy:" + path.getBody()));
  }

  /**
   * Get the applied CategoryMask for this object.
   */
  public BCategoryMask getAppliedCategoryMask()
  {
    return BCategoryService.getService().getAppliedCategoryMask(BOrd.make("spy:" + path.getBody()));
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // BIProtected
  ////////////////////////////////////////////////////////////////////////////
  
  public BPermissions getPermissions(Context cx)
  {
    // With no context, or a context without a user, every permission is granted; otherwise the
    // user decides, which may in turn depend on the category mask above.
    if (cx != null && cx.getUser() != null)
      return cx.getUser().getPermissionsFor(this);
    return BPermissions.all;
  }
  
  public boolean canRead(OrdTarget target)
  {
    // Uses only the target's admin-read permission, not this object's getPermissions.
    return target.getPermissionsForTarget().hasAdminRead();
  }
  
  public boolean canWrite(OrdTarget target)
  {
    // Spy objects are read-only, so write and invoke are always refused.
    return false;
  }
  
  public boolean canInvoke(OrdTarget target)
  {
    return false;
  }

  
////////////////////////////////////////////////////////////////////////////
// Naviagation
////////////////////////////////////////////////////////////////////////////

  public AgentList getAgents(Context cx)
  {
    AgentList a = super.getAgents(cx);
    // toTop moves the servlet agent to the head of the list inherited from BObject.
    a.toTop("web:SpyServlet");
    return a;
  }

////////////////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BSpy.class);
  
////////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////////

  private FilePath path;
  /**
   * Path and spy are set once in the constructor and have no setters.
   */
  private Spy spy;
}
