package javax.baja.sys;

import com.tridium.sys.module.BModuleTypesContainer;
import com.tridium.sys.module.NModule;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.baja.file.BFileSpace;
import javax.baja.file.FilePath;
import javax.baja.file.zip.BZipSpace;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.ModuleInfo;
import javax.baja.space.BSpace;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

/**
 * BModule is a loaded module: the runtime profile parts of one module
 * name, merged.  It is the space of the module's files, mounted under
 * the module space with the ord "module://name", and its nav children
 * are the module's types and the files of its parts.
 */
public final class BModule
  extends BSpace
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make an empty module; the module manager adds its parts.
   */
  public BModule()
  {
    super("module", null);
  }

  /**
   * Merge a loaded part of this module.
   */
  public synchronized void addModulePart(NModule part)
  {
    // Compares by identity, so adding the same part twice is ignored.
    for (NModule p : parts)
      if (p == part) return;
    parts.add(part);
    // Dropping the cached file spaces makes files() rebuild them with the new part's jar.
    files = null;
  }

////////////////////////////////////////////////////////////////
// Static utilities
////////////////////////////////////////////////////////////////

  /**
   * Get the vendor version of the module which defines the class,
   * or Version.ZERO if no module does.
   */
  public static Version getClassVersion(Class<?> cls)
  {
    BModule module = Sys.getModuleForClass(cls);
    if (module == null) return Version.ZERO;
    // part(null) throws IllegalStateException when the module has no parts.
    return module.part(null).getVendorVersion();
  }

  /**
   * Is the file space the files of a module.
   */
  public static boolean isModuleFileSpace(BFileSpace space)
  {
    // Only zip spaces that report an owning module count.
    return (space instanceof BZipSpace) && ((BZipSpace)space).getModule().isPresent();
  }

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  /**
   * Get the module name, such as "baja".
   */
  public String getModuleName()
  {
    // Identity comes from the rt part if present, else the first part added.
    return part(null).getModuleName();
  }

  /**
   * Get the preferred symbol used in encoded documents, or null.
   */
  public String getPreferredSymbol()
  {
    return part(null).getPreferredSymbol();
  }

  /**
   * Get the vendor of the module part of the runtime profile.
   */
  public String getVendor(RuntimeProfile profile)
  {
    return part(profile).getVendor();
  }

  /**
   * Get the registry's information about the module part of the
   * runtime profile.
   */
  public ModuleInfo getModuleInfo(RuntimeProfile profile)
  {
    // Looked up in the registry by name, independent of which parts are loaded.
    return Sys.getRegistry().getModule(getModuleName(), profile);
  }

  /**
   * Does every part of the module lack a jar (a synthesized module).
   */
  public boolean isTransient()
  {
    // A module with no parts counts as transient.
    for (NModule p : parts())
      if (!p.isTransient()) return false;
    return true;
  }

////////////////////////////////////////////////////////////////
// Classes, types and lexicons
////////////////////////////////////////////////////////////////

  /**
   * Load a class from the first part which defines it.
   */
  public Class<?> loadClass(String className)
    throws ClassNotFoundException
  {
    // Iterates a snapshot so class loading runs without holding the lock. The first part added
    // that defines the class wins.
    for (NModule p : parts())
    {
      try
      {
        return p.loadClass(className);
      }
      catch (ClassNotFoundException e)
      {
        // try the next part
      }
    }
    // Also thrown when there are no parts.
    throw new ClassNotFoundException(className);
  }

  /**
   * Get the module's lexicon in the system language.
   */
  @Override
  public Lexicon getLexicon()
  {
    return part(null).getLexicon();
  }

  /**
   * Get the module's lexicon in the given language.
   */
  public Lexicon getLexicon(String language)
  {
    return part(null).getLexicon(language);
  }

////////////////////////////////////////////////////////////////
// Space
////////////////////////////////////////////////////////////////

  /**
   * The ord of the module within its session: "module://name".
   */
  @Override
  public BOrd getOrdInSession()
  {
    return BOrd.make("module://" + getModuleName());
  }

  /**
   * The file path of the root of the module's files.
   */
  public FilePath getRootFilePath()
  {
    return new FilePath("module", "//" + getModuleName() + "/");
  }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  @Override
  public String getNavName()
  {
    return getModuleName();
  }

  @Override
  public String getNavDescription(Context cx)
  {
    return part(null).getDescription();
  }

  @Override
  public BINavNode getNavParent()
  {
    return BModuleSpace.INSTANCE;
  }

  @Override
  public boolean hasNavChildren()
  {
    return true;
  }

  /**
   * The "types" node, then the files at the root of each part.
   */
  @Override
  public BINavNode[] getNavChildren()
  {
    List<BINavNode> kids = new ArrayList<>();
    // The types node always comes first, then the root files of each jar part in part order.
    kids.add(BModuleTypesContainer.get(this));
    for (BZipSpace space : files())
      for (BINavNode kid : space.getNavChildren())
        kids.add(kid);
    return kids.toArray(new BINavNode[kids.size()]);
  }

  @Override
  public BINavNode getNavChild(String name)
  {
    // Rebuilds all children on each call. When several parts have a root file of the same name,
    // the first one wins.
    for (BINavNode kid : getNavChildren())
      if (kid.getNavName().equals(name)) return kid;
    return null;
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  /**
   * 405 answers the module's parts as an NModule[].
   */
  @Override
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    if (id == 405) return parts();
    return super.fw(id, a, b, c, d);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModule.class);

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private synchronized NModule[] parts()
  {
    // Returns a copy, so callers iterate without holding the lock and never see a later
    // addModulePart.
    return parts.toArray(new NModule[parts.size()]);
  }

  /**
   * The part of the given runtime profile; with null, the "rt"
   * part if present, else the first part.
   */
  private synchronized NModule part(RuntimeProfile profile)
  {
    // Every identity accessor goes through here, so a module with no parts fails on its first use.
    if (parts.isEmpty()) throw new IllegalStateException("Module has no parts");
    NModule first = parts.get(0);
    for (NModule p : parts)
    {
      if (profile != null && p.getRuntimeProfile() == profile) return p;
      // With several rt parts the last one wins. Example: parts [ux, rt] with a null profile give
      // rt.
      if (p.getRuntimeProfile() == RuntimeProfile.rt) first = p;
    }
    // A requested profile that no part has is an error, never a fallback to another part.
    if (profile != null) throw new ModuleNotFoundException(first.getModuleName() + " (" + profile + ")");
    return first;
  }

  /**
   * The file spaces of the parts which have a jar, made on demand.
   */
  private synchronized List<BZipSpace> files()
  {
    // Built once and kept until addModulePart clears it.
    if (files == null)
    {
      files = new ArrayList<>();
      for (NModule p : parts)
      {
        ZipFile zip = p.getZipFile();
        // A part without a zip file adds no file space.
        if (zip != null) files.add(new BZipSpace(this, zip));
      }
    }
    return files;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("module.png");

  private final List<NModule> parts = new ArrayList<>();
  private List<BZipSpace> files;
}
