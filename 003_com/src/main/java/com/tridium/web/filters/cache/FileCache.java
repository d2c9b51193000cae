package com.tridium.web.filters.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.spy.SpyWriter;

/**
 * FileCache keeps copies of served files by request path, for
 * {@link FileCacheFilter}.
 */
public interface FileCache
{
  /**
   * Is a whole copy of the path in the cache?
   */
  boolean has(String path);

  /**
   * Start a copy of the path: what is written to the stream is the copy,
   * which the cache has once the stream is closed.
   */
  OutputStream create(String path)
    throws IOException;

  /**
   * Read the copy of the path.
   */
  InputStream getInputStream(String path)
    throws IOException;

  /**
   * Drop the copy of the path.
   */
  void delete(String path)
    throws IOException;

  /**
   * Drop every copy.
   */
  void clear()
    throws IOException;

  /**
   * Write what the cache holds to a spy page.
   */
  void spy(SpyWriter out)
    throws Exception;
}
