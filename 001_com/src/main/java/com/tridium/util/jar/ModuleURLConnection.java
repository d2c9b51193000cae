package com.tridium.util.jar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * ModuleURLConnection reads a module jar entry through its module file,
 * for the URLs that ModuleEntry.getURL makes.
 */
public class ModuleURLConnection
  extends URLConnection
{

  /**
   * Make a connection to the entry for the URL.
   */
  public ModuleURLConnection(URL url, ModuleEntry entry)
  {
    super(url);
    this.entry = entry;
  }

  /**
   * The entry is read from the already open module file.
   */
  @Override
  public void connect()
  {
    // There is nothing to open; setting connected makes URLConnection reject later changes to
    // request settings.
    connected = true;
  }

  /**
   * Open a stream of the entry's bytes.
   */
  @Override
  public InputStream getInputStream()
    throws IOException
  {
    // Marks the connection as connected even when the caller never called connect.
    connect();
    return entry.getInputStream();
  }

  /**
   * The uncompressed size of the entry, or -1 if unknown.
   */
  @Override
  public long getContentLengthLong()
  {
    // A negative size from the entry passes straight through as URLConnection's "unknown" value.
    return entry.getSize();
  }

  private final ModuleEntry entry;
}
