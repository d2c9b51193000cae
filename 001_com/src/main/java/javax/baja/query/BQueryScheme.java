package javax.baja.query;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrdScheme;
import javax.baja.registry.Registry;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BQueryScheme is the base of the ord schemes whose body is a query
 * run against the target of the ord before it.
 */
public abstract class BQueryScheme
  extends BOrdScheme
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make a query scheme with its id.
   */
  protected BQueryScheme(String id)
  {
    super(id);
  }

////////////////////////////////////////////////////////////////
// Boot
////////////////////////////////////////////////////////////////

  /**
   * Called once the runtime has booted: load the query schemes the
   * registry holds, so that their singletons are made before the
   * first query.  A scheme that fails to load is logged and skipped.
   */
  public static void postInit()
  {
    Registry registry = Sys.getRegistry();
    String[] ids = registry.getOrdSchemes();
    List<String> loaded = new ArrayList<>();
    for (int i = 0; i < ids.length; ++i)
    {
      try
      {
        TypeInfo info = registry.findOrdScheme(ids[i]);
        // All ord schemes are listed, so ids with no type info or whose type is not a query scheme
        // are skipped.
        if (info == null || !info.is(TYPE)) continue;
        // The instance is not kept; the call only makes the type load now rather than at the first
        // query.
        info.getInstance();
        loaded.add(ids[i]);
      }
      catch (Exception e)
      {
        // Each id has its own try, so one failing scheme does not stop the rest from loading.
        log.log(Level.WARNING, "Cannot load query scheme " + ids[i], e);
      }
    }
    // The supplier builds the message only when fine logging is on.
    log.fine(() -> "Query schemes: " + loaded);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BQueryScheme.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final Logger log = Logger.getLogger("sys.query");
}
