package com.tridium.web.filters.cache;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * ServletOutputStreamWrapper writes a response and a copy of it: a failure
 * of the copy is handed to the error handler and ends the copy, while the
 * response goes on.
 */
public class ServletOutputStreamWrapper
  extends ServletOutputStream
{
  /**
   * Wrap a response stream.
   *
   * @param out the response
   * @param copy where the copy is written
   * @param onError told of a failure of the copy
   */
  public ServletOutputStreamWrapper(ServletOutputStream out, OutputStream copy, Consumer<Throwable> onError)
  {
    this.out = out;
    this.copy = copy;
    this.onError = onError;
  }

  @Override
  public void write(int b)
    throws IOException
  {
    // The response is written first. Its failure throws before the copy is touched, while a
    // failure of the copy never stops the response.
    out.write(b);
    if (copy != null)
    {
      try { copy.write(b); }
      catch (IOException e) { fail(e); }
    }
  }

  @Override
  public void write(byte[] b, int off, int len)
    throws IOException
  {
    out.write(b, off, len);
    if (copy != null)
    {
      try { copy.write(b, off, len); }
      catch (IOException e) { fail(e); }
    }
  }

  @Override
  public void flush()
    throws IOException
  {
    // Only the response is flushed; the copy is not.
    out.flush();
  }

  @Override
  public void close()
    throws IOException
  {
    // The copy is closed before the response, since closing is what hands it to the cache. A
    // failed copy close still lets the response close.
    if (copy != null)
    {
      try { copy.close(); }
      catch (IOException e) { fail(e); }
    }
    out.close();
  }

  @Override
  public boolean isReady() { return out.isReady(); }

  @Override
  public void setWriteListener(WriteListener listener) { out.setWriteListener(listener); }

  private void fail(Throwable e)
  {
    // Cleared before the handler runs, so later writes skip the copy and only the first failure is
    // reported.
    copy = null;
    onError.accept(e);
  }

  private final ServletOutputStream out;
  private final Consumer<Throwable> onError;
  /**
   * Not final because it is dropped on the first failure.
   */
  private OutputStream copy;
}
