/*
 * Loads classes and resources from an external jar whose entries are stored inside a module file,
 * with the module's class loader as parent. loadClass and nload take a per-name lock and check a
 * cache, which also stores NOT_FOUND for misses. On a cache miss, nfind asks the parent module
 * loader first, then reads the translated jar entry, verifies its signature and defines the class
 * here or through the parent, depending on the legacy flag. Resource lookups translate paths
 * through ModuleExtJar, and getResource falls back to system resources.
 */
package com.tridium.sys.module;

import com.tridium.util.jar.ModuleEntry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.SecureClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BModule;
import javax.baja.sys.Sys;

/**
 * Extension to the ModuleClassLoader for external dependencies
 */
public class ModuleExtClassLoader extends SecureClassLoader
{
  /**
   * Cached under names whose lookup failed, so repeated requests return null at once; it is
   * compared by identity.
   */
  static final Object NOT_FOUND = new Object();

  static final Logger log = Logger.getLogger("loader");

  protected ModuleExtJar extJar;

  /**
   * An absent key means the name was never looked up; otherwise the value is a Class or NOT_FOUND.
   */
  private final Map<String, Object> cache = new Hashtable<>();

  private CodeSource codeSource;

  ModuleExtClassLoader(ModuleClassLoader parent, ModuleExtJar extJar, CodeSource codeSource)
  {
    super(parent);
    this.extJar = extJar;
    this.codeSource = codeSource;
  }

  /**
   * When nload yields null, the exception message is prefixed with the module part name when a
   * module exists, e.g. "part:a.B".
   */
  public Class<?> loadClass(String fullyQualifiedName, boolean resolve)
    throws ClassNotFoundException
  {
    Class<?> c = nload(fullyQualifiedName, resolve);
    if (c != null)
    {
      return c;
    }
    String moduleInfo = fullyQualifiedName;
    if (module() != null)
    {
      moduleInfo = module().modulePartName + ":" + fullyQualifiedName;
    }
    throw new ClassNotFoundException(moduleInfo);
  }

  public Class<?> nload(String fullyQualifiedName, boolean resolve)
  {
    // By default the parent's per-name lock is used, so lookups of one name here and in the parent
    // share a monitor; the legacy flag switches to this loader's own lock.
    Object classLoadingLock = moduleClassLoader().getLoadClassLock(fullyQualifiedName);
    if (ModuleClassLoader.legacyExtClassLoader)
    {
      classLoadingLock = getClassLoadingLock(fullyQualifiedName);
    }
    synchronized (classLoadingLock)
    {
      Object o = cache.get(fullyQualifiedName);
      if (o == NOT_FOUND)
      {
        return null;
      }
      Class<?> c = (Class<?>)o;
  
      if (c == null)
      {
        // Passing resolveParent true makes the parent module loader win over this jar for any name
        // it can load.
        c = nfind(fullyQualifiedName, resolve, true);
        if (log.isLoggable(Level.FINE))
        {
          String moduleName = "NOT FOUND";
          if (c != null)
          {
            BModule module = Sys.getModuleForClass(c);
            if (module != null)
            {
              moduleName = module.getModuleName();
            }
            else
            {
              moduleName = "{system}";
            }
          }
          log.fine(module().modulePartName + ":" + fullyQualifiedName + " -> " + moduleName);
        }
        if (c == null)
        {
          // though class lookup is expensive, we will cache
          // the result if it wasn't found to speed up
          // subsequent lookups for this same un-found class
          cache.put(fullyQualifiedName, NOT_FOUND);
          return null;
        }
        // Only hits are cached as classes; resolve is still applied on every call that asks for
        // it.
        cache.put(fullyQualifiedName, c);
      }
  
      if (resolve)
      {
        resolveClass(c);
      }
  
      return c;
    }
  }

  @Override
  public URL getResource(String resourcePath)
  {
    URL url = getResourceImpl(resourcePath);
    if (url != null)
    {
      return url;
    }
    // The system resource is consulted only when this jar has no matching entry.
    return getSystemResource(resourcePath);
  }

  URL getResourceImpl(String resourcePath)
  {
    // first check the entry path in the jar file corresponding to the resource path
    ModuleEntry entry = module().moduleFile.getJarEntry(extJar.getEntryPath(resourcePath));
    if (entry != null)
    {
      return entry.getURL();
    }
    // nowhere else to look.
    return null;
  }

  @Override
  public InputStream getResourceAsStream(String resourcePath)
  {
    try
    {
      URL url = getResource(resourcePath);
      // Missing resources and I/O failures both yield null.
      if (url == null) { return null; }
      URLConnection c = url.openConnection();
      c.connect();
      return c.getInputStream();
    }
    catch (IOException e) { e.printStackTrace(); return null; }
  }

  @Override
  protected Enumeration<URL> findResources(String resourcePath)
    throws IOException
  {
    // At most one URL is returned, from this jar only, without the system fallback that
    // getResource adds.
    Vector<URL> v = new Vector<>();
    URL url = getResourceImpl(resourcePath);
    if (url != null) { v.add(url); }
    return v.elements();
  }

  @Override
  public PermissionCollection getPermissions(CodeSource codesource)
  {
    return moduleClassLoader().getPermissions(codesource);
  }

  Class<?> nfind(final String fullyQualifiedName, boolean resolve, boolean resolveParent)
  {
    if (resolveParent) // allow direct resolution by external class loader without searching in module class loader first
    {
      Class<?> c = moduleClassLoader().nload(fullyQualifiedName, resolve);
      if (c != null)
      {
        return c;
      }
    }
    // For example, "a.b.C" becomes "a/b/C.class", which is then mapped through the jar's entry
    // paths or used unchanged.
    final String entryPath = extJar.getEntryPath(fullyQualifiedName.replace('.', '/') + "." + "class");
    ModuleEntry entry = module().moduleFile.getJarEntry(entryPath);
    if (entry != null)
    {
      try
      {
        // pull the entire class binary into memory
        int sz = (int)entry.getSize();
        InputStream in = entry.getInputStream();
        final byte[] bytes;

        bytes = new byte[sz];

        int count;
        // read may return fewer bytes than asked, so reading repeats until sz bytes are in; a
        // negative count means the stream ended early.
        for (int offset = 0; offset < sz; offset += count)
        {
          count = in.read(bytes, offset, sz - offset);
          if (count < 0) { throw new IOException("Unexpected EOF"); }
        }
        in.close();

        // A failed signature check returns null, which nload then caches as NOT_FOUND.
        if (!moduleClassLoader().verifyJarEntrySignature(entry))
        {
          return null;
        }
        
        // In legacy mode the class is defined by this loader; otherwise the parent defines it.
        if (ModuleClassLoader.legacyExtClassLoader)
        {
          return defineClass(fullyQualifiedName, bytes, 0, bytes.length, codeSource);
        }
        else
        {
          return moduleClassLoader().defineExtClass(fullyQualifiedName, bytes, 0, bytes.length, codeSource);
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
        return null;
      }
    }

    return null;
  }

  protected ModuleClassLoader moduleClassLoader()
  {
    // Relies on the constructor having been given a ModuleClassLoader as parent.
    return (ModuleClassLoader)getParent();
  }

  protected NModule module()
  {
    return moduleClassLoader().module;
  }
}
