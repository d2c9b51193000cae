package javax.baja.naming;

import javax.baja.file.FilePath;
import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.space.BSpaceScheme;
import javax.baja.sys.BModuleSpace;
import javax.baja.sys.BObject;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModuleScheme is the "module:" scheme: "module://name/path" names
 * a file of a module, "module://name" the module, and "module:" the
 * space of the modules.
 */
public class BModuleScheme
  extends BSpaceScheme
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BModuleScheme()
  {
    super("module");
  }

////////////////////////////////////////////////////////////////
// Scheme
////////////////////////////////////////////////////////////////

  /**
   * Parse the body into a file path.
   */
  public OrdQuery parse(String body)
  {
    return new FilePath(getId(), body);
  }

  /**
   * The space of this scheme is the module space.
   */
  public Type getSpaceType()
  {
    return BModuleSpace.TYPE;
  }

  /**
   * Resolve the module named by the path's authority, then its nav
   * children named by the path's names.
   */
  public OrdTarget resolve(OrdTarget base, OrdQuery query, BSpace space)
  {
    FilePath path = (FilePath)query;
    String name = path.getAuthority();
    if (name == null || name.isEmpty())
      return new OrdTarget(base, space);

    BINavNode node;
    try
    {
      node = Sys.loadModule(name);
    }
    catch (ModuleNotFoundException e)
    {
      throw new UnresolvedException(query.toString(), e);
    }
    String[] names = path.getNames();
    for (int i = 0; i < names.length; ++i)
    {
      node = node.getNavChild(names[i]);
      if (node == null) throw new UnresolvedException(query.toString());
    }
    return new OrdTarget(base, (BObject)node);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** The singleton instance. */
  public static final BModuleScheme INSTANCE = new BModuleScheme();

  public static final Type TYPE = Sys.loadType(BModuleScheme.class);
}
