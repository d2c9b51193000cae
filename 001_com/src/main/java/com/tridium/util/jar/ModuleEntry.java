/*
 * Exposes one entry of a ModuleFile as a JarEntry whose bytes come from that file's `zip` handle
 * rather than from the JarFile it extends. Callers can stream the entry, read it fully into an
 * array, or get a `jar:` URL whose connections are served by ModuleURLConnection over this entry.
 * Certificates, attributes and code signers come from the wrapped JarEntry.
 */
package com.tridium.util.jar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.AccessController;
import java.security.CodeSigner;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModuleEntry
  extends JarEntry
{

  public ModuleEntry( ModuleFile moduleFile, JarEntry entry )
  {
    // Only the name passes to the superclass, so size and time are copied next for getSize() and
    // getTime().
    super( entry.getName() );
    this.moduleFile = moduleFile;
    this.entry = entry;
    setSize( entry.getSize() );
    setTime( entry.getTime() );
  }

  public InputStream getInputStream()
    throws IOException
  {
    try
    {
      // Reads through `moduleFile.zip`, which ModuleFile.check() may have replaced after the file
      // changed on disk.
      return moduleFile.zip.getInputStream( entry );
    }
    catch ( SecurityException e )
    {
      // A SecurityException here is logged to the "loader" logger and ends the whole process with
      // status -7.
      Logger.getLogger( "loader" ).log( Level.SEVERE, e.getLocalizedMessage() );
      System.exit( -7 );
      return null;
    }
  }

  public byte[] read()
    throws IOException
  {
    int len = (int)getSize();
    byte[] b = new byte[len];
    int n = 0;
    try ( InputStream in = getInputStream() )
    {
      while (n < len)
      {
        // A single read may return fewer bytes than asked, so the loop fills the rest: for 10
        // bytes, reads of 4 and then 6 end with n at 10.
        int count = in.read( b, n, len - n );
        if (count < 0)
          throw new IOException( "Unexpected EOF" );
        n += count;
      }
    }
    return b;
  }

  public URL getURL()
  {
    final String fileurl = moduleFile.url + "!/" + getName();

    // Building a URL with a custom stream handler needs permission under a security manager, so
    // the constructor runs privileged.
    return AccessController.doPrivileged( new PrivilegedAction< URL >()
    {
      @Override
      public URL run()
      {
        try
        {
          return new URL( "jar", "", -1, fileurl, new URLStreamHandler()
          {
            @Override
            protected URLConnection openConnection( URL u )
              throws IOException
            {
              return new ModuleURLConnection( u, ModuleEntry.this );
            }
          } );
        }
        catch ( MalformedURLException e )
        {
          e.printStackTrace();
          return null;
        }
      }
    } );
  }
  
  @Override
  public Certificate[] getCertificates()
  {
    return entry.getCertificates();
  }

  @Override
  public Attributes getAttributes()
    throws IOException
  {
    return entry.getAttributes();
  }

  @Override
  public CodeSigner[] getCodeSigners()
  {
    return entry.getCodeSigners();
  }

  final ModuleFile moduleFile;
  final JarEntry entry;
}
