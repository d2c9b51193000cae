/*
 * Compresses a servlet response: every write goes through a GZIPOutputStream layered on the given
 * response stream, while readiness and write listeners go straight to that raw stream, so
 * asynchronous servlet output still sees the real connection.
 */
package com.tridium.web.filters.cache;

import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * GzipServletOutputStream writes a response gzipped.
 */
public class GzipServletOutputStream
  extends ServletOutputStream
{
  /**
   * Gzip what is written to the given stream.
   */
  public GzipServletOutputStream(ServletOutputStream out)
    throws IOException
  {
    this.out = out;
    // Making the GZIPOutputStream writes the gzip header to the response at once, before any data.
    this.gzip = new GZIPOutputStream(out);
  }

  @Override
  public void write(int b)
    throws IOException
  {
    gzip.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len)
    throws IOException
  {
    gzip.write(b, off, len);
  }

  @Override
  public void flush()
    throws IOException
  {
    gzip.flush();
  }

  @Override
  public void close()
    throws IOException
  {
    // Closing finishes the deflater, writes the gzip trailer and closes the response stream.
    gzip.close();
  }

  @Override
  public boolean isReady() { return out.isReady(); }

  @Override
  public void setWriteListener(WriteListener listener) { out.setWriteListener(listener); }

  private final ServletOutputStream out;
  private final GZIPOutputStream gzip;
}
