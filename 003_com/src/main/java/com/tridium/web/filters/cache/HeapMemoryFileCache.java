/*
 * Implements FileCache in the heap: each path maps to one byte array in a ConcurrentHashMap that
 * every method shares, so calls from different threads see the same copies.
 */
package com.tridium.web.filters.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.spy.SpyWriter;

/**
 * HeapMemoryFileCache keeps the copies in memory.
 */
public class HeapMemoryFileCache
  implements FileCache
{
  @Override
  public boolean has(String path)
  {
    return files.containsKey(path);
  }

  @Override
  public OutputStream create(String path)
  {
    return new ByteArrayOutputStream()
    {
      @Override
      public void close()
      {
        // The copy is published only on close, replacing any earlier copy of the path; a stream
        // that is never closed adds nothing.
        files.put(path, toByteArray());
      }
    };
  }

  @Override
  public InputStream getInputStream(String path)
    throws FileNotFoundException
  {
    byte[] bytes = files.get(path);
    if (bytes == null) throw new FileNotFoundException(path);
    return new ByteArrayInputStream(bytes);
  }

  @Override
  public void delete(String path)
  {
    files.remove(path);
  }

  @Override
  public void clear()
  {
    files.clear();
  }

  @Override
  public void spy(SpyWriter out)
  {
    long size = 0;
    // Summed in a long: copies of 10, 20 and 5 bytes give Files 3, Bytes 35.
    for (byte[] bytes : files.values()) size += bytes.length;
    out.startProps("Heap memory cache")
      .prop("Files", files.size())
      .prop("Bytes", Long.toString(size))
      .endProps();
  }

  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
}
