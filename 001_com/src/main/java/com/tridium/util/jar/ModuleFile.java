/*
 * Opens a module jar and keeps a second JarFile handle, `zip`, which serves entry lookups and
 * reads. Before each lookup or listing, check() compares the file's modification time with the
 * time recorded when `zip` was opened. If they differ, it reopens `zip` and passes the new handle
 * to every registered ReopenHandler. Opening without verification requires a permission when a
 * security manager is installed. close() releases both handles.
 */
package com.tridium.util.jar;

import com.tridium.nre.security.NiagaraBasicPermission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ModuleFile
  extends JarFile
{  

  /**
   * @param fileName specifies the jar to be opened.
   */
  public ModuleFile( File fileName )
    throws IOException
  {
    this(fileName, true);
  }

  public ModuleFile( File fileName, boolean verify )
    throws IOException
  {
    super(fileName, verify);

    // opening a module without verification requires a permission
    if (!verify)
    {
      // The permission is checked only when verification is off and a security manager exists.
      NiagaraBasicPermission permission = new NiagaraBasicPermission("LOAD_UNVERIFIED_MODULE");
      SecurityManager securityManager = System.getSecurityManager();
      if (securityManager != null)
        securityManager.checkPermission(permission);
    }
  
    this.verify = verify;
    // The check runs after the superclass has already opened the file.
    if (!fileName.exists()) throw new FileNotFoundException(String.valueOf(fileName));
    this.file = fileName;
  
    // This second handle is the one check() replaces; the superclass handle stays as first opened.
    zip = new JarFile(fileName, verify);
  
    this.url = fileName.toURI().toURL();
    openTime = fileName.lastModified();
  }

  public void check()
  {
    // A failed reopen is printed, and `openTime` is left unchanged so the next check tries again.
    if (this.file.lastModified() != openTime)
    try
    {
      System.out.println("WARNING: JarFile.reopen: " + file);
      zip.close();
      zip = new JarFile(file, verify);
      if (reopenHandlers != null)
        reopenHandlers.stream().forEach(r -> r.onReopen(zip));
      openTime = file.lastModified();
    }
    catch (Exception e) { System.out.println("  " + e); }
  }

  @Override
  public void close()
    throws IOException
  {
    // `zip` is null after close, so later lookups cannot reuse it.
    if (zip != null)
      zip.close();
    zip = null;
    super.close();
  }

  public File getFile() { return file; }

  public URL getFileURL()
  {
    return url;
  }

  public Enumeration<JarEntry> entries()
  {
    check();
    return super.entries();
  }

  public ModuleEntry getJarEntry( String name )
  {
    check();
    // Returns null when the name is absent; otherwise it returns a new ModuleEntry on each call.
    JarEntry e = zip.getJarEntry( name );
    if (e!=null)
      return new ModuleEntry( this, e );
    return null;
  }

  public URL getResource( String name )
  {
    ModuleEntry e = getJarEntry( name );
    if (e != null)
      return e.getURL();
    return null;
  }

  public String toString()
  {
    return file.toString();
  }

  public void addReopenHandler( ReopenHandler r )
  {
    // The set is created on first registration; because it is a set, a handler added twice is
    // notified once.
    if ( reopenHandlers == null )
      reopenHandlers = new HashSet<>();

    reopenHandlers.add( r );
  }

  public boolean removeReopenHandler( ReopenHandler r )
  {
    // Returns false when no handler was ever registered or `r` was not in the set.
    return ( reopenHandlers != null && reopenHandlers.remove( r ));
  }

  @FunctionalInterface
  public interface ReopenHandler
  {
    void onReopen( JarFile zip );
  }

  File file;
  public JarFile zip;
  URL url;
  long openTime;
  boolean verify = true;

  private Set<ReopenHandler> reopenHandlers;
}
