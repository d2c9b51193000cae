package javax.baja.sys;

import java.util.Set;
import java.util.TreeSet;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.registry.ModuleInfo;
import javax.baja.space.BSpace;
import javax.baja.util.LexiconText;

import com.tridium.sys.module.BModuleNavNode;

/**
 * BModuleSpace is the space of the installed modules, mounted on the
 * local host as "module:".  Its nav children are one node for each
 * module name in the registry; a module is loaded when its node is
 * opened.
 */
public final class BModuleSpace
  extends BSpace
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BModuleSpace()
  {
    super("module", LexiconText.make("baja", "nav.module"));
    // Registering in the constructor mounts the single instance as soon as the class initializes.
    BLocalHost.INSTANCE.addNavChild(this);
    BLocalHost.INSTANCE.mountSpace(this);
  }

  /**
   * Declared before INSTANCE because static fields initialize in text order; otherwise TYPE would
   * still be null while the constructor mounts the space.
   */
  public static final Type TYPE = Sys.loadType(BModuleSpace.class);

  /**
   * The singleton instance.
   */
  public static final BModuleSpace INSTANCE = new BModuleSpace();

////////////////////////////////////////////////////////////////
// Space
////////////////////////////////////////////////////////////////

  @Override
  public BOrd getOrdInSession()
  {
    return BOrd.make("module:");
  }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  @Override
  public boolean hasNavChildren()
  {
    return true;
  }

  /**
   * One node per module name in the registry, sorted by name.
   */
  @Override
  public BINavNode[] getNavChildren()
  {
    // The TreeSet both drops repeated names and sorts them.
    Set<String> names = new TreeSet<>();
    for (ModuleInfo m : Sys.getRegistry().getModules())
      names.add(m.getModuleName());
    BINavNode[] kids = new BINavNode[names.size()];
    int i = 0;
    for (String name : names)
      kids[i++] = new BModuleNavNode(name);
    return kids;
  }

  @Override
  public BINavNode getNavChild(String name)
  {
    try
    {
      // Called only for its exception; the result is discarded.
      Sys.getRegistry().getModules(name);
    }
    catch (ModuleNotFoundException e)
    {
      return null;
    }
    // A new node is made on each call, so two lookups of the same name are not the same object.
    return new BModuleNavNode(name);
  }

  @Override
  public Type getType() { return TYPE; }
}
