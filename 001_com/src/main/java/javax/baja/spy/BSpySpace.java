package javax.baja.spy;

import javax.baja.file.FilePath;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.space.BSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSpySpace is the space of the spy pages of this program, mounted
 * in the local host as "spy:".  A "spy:" path names a page by the
 * names of the directories from {@link Spy#ROOT} down to it.
 */
public final class BSpySpace
  extends BSpace
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BSpySpace()
  {
    // Registering with BLocalHost here means the space is mounted as soon as INSTANCE is created
    // during class initialization; there is no separate mount step.
    super("spy", null);
    BLocalHost.INSTANCE.addNavChild(this);
    BLocalHost.INSTANCE.mountSpace(this);
  }

////////////////////////////////////////////////////////////////
// Resolve
////////////////////////////////////////////////////////////////

  /**
   * Find the spy page of the path, or throw UnresolvedException.
   */
  public BSpy resolveSpy(FilePath path)
  {
    // The walk starts at Spy.ROOT, so a path with no names resolves to the root page.
    Spy spy = Spy.ROOT;
    String[] names = path.getNames();
    for (int i = 0; i < names.length; ++i)
    {
      // Each name must be looked up inside a directory; reaching a page that is not an ISpyDir
      // before the names run out fails the whole path.
      if (!(spy instanceof ISpyDir))
        throw new UnresolvedException("spy:" + path.getBody());
      spy = ((ISpyDir)spy).find(names[i]);
      if (spy == null)
        throw new UnresolvedException("spy:" + path.getBody());
    }
    return BSpy.make(path, spy);
  }

////////////////////////////////////////////////////////////////
// Space
////////////////////////////////////////////////////////////////

  /**
   * The ord of the space in its session, "spy:".
   */
  public BOrd getOrdInSession()
  {
    return ORD;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final BOrd ORD = BOrd.make("spy:");

  /**
   * Keep TYPE and ORD declared above INSTANCE: the constructor hands this space to BLocalHost, and
   * static fields declared after INSTANCE are still null while it runs.
   */
  public static final Type TYPE = Sys.loadType(BSpySpace.class);

  /** The spy space. */
  public static final BSpySpace INSTANCE = new BSpySpace();
}
