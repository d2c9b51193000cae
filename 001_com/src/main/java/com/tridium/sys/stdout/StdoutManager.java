/*
 * Replaces System.out and System.err with a stream that passes every byte to the original standard
 * error and also copies it into an 8 KB ring buffer. pos marks the next slot to write, which is
 * also the oldest byte once the buffer has wrapped; getBuffer returns the contents oldest first,
 * and SpyPage prints them HTML-encoded with zero bytes dropped.
 */
package com.tridium.sys.stdout;

import java.io.PrintStream;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;

import org.owasp.encoder.Encode;

/**
 * StdoutManager provides redirected stdout and stderr.
 */
public class StdoutManager extends PrintStream
{
  public StdoutManager()
  {
    super(System.err);
    // The original stderr is kept before the swaps below, so writes here go to it and never loop
    // back into this stream.
    out = System.err;
    System.setOut(this);
    System.setErr(this);
  }

// Interceptor
  public final void flush()
  {
    out.flush();
  }

// Interceptor
  public final void write(int b)
  {
    out.write(b);
    synchronized (buffer)
    {
      buffer[pos] = (byte)(b & 0xFF);
      pos = (pos + 1) % buffer.length;
    }
  }

// Interceptor
  public final void write(byte b[])
  {
    write(b, 0, b.length);
  }

// Interceptor
  public final void write(byte b[], int offset, int len)
  {
    out.write(b, offset, len);

    synchronized (buffer)
    {
      // Only the last buffer.length bytes can survive, so for len 10000 the copy starts 1808 bytes
      // in and takes 8192.
      if (len > buffer.length)
      {
        offset = offset + len - buffer.length;
        len = buffer.length;
      }

      int copy1 = Math.min(len, buffer.length-pos);
      if (copy1 == len)
      {
        System.arraycopy(b, offset, buffer, pos, copy1);
        pos = (pos + len) % buffer.length;
      }
      else
      {
        // Wrapping case: with pos 8000 and len 500, 192 bytes fill the tail, 308 go to the front,
        // and pos becomes 308.
        int copy2 = len - copy1;
        System.arraycopy(b, offset, buffer, pos, copy1);
        System.arraycopy(b, offset+copy1, buffer, 0, copy2);
        pos = copy2;
      }
  }
  }

  public void directPrintln(String s) { out.println(s); }
  public void directPrint(String s)   { out.print(s); }
  public void directFlush()           { out.flush(); }

  public void postInit() {}

  public byte[] getBuffer()
  {
    synchronized (buffer)
    {
      byte[] b = new byte[buffer.length];
      // Rotates at pos so the oldest byte comes first in the copy.
      System.arraycopy(buffer, pos, b, 0, buffer.length - pos);
      System.arraycopy(buffer, 0, b, buffer.length - pos, pos);
      return b;
    }
  }

  public int x = 10;
  public final PrintStream out;
  private byte[] buffer = new byte[8*1024];
  private int pos;

// SpyPage
  public class SpyPage extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      // print out station name and time
      if (Sys.getStation() != null) out.w("<b>Station</b> ").w(Sys.getStation().getStationName()).w(" | ");
      out.w("<b>Time</b> ").w(Clock.time());
      out.w("<hr>\n");

      // print out buffer HTML-encoded
      out.w("<pre>\n");
      byte[] buffer = getBuffer();
      StringBuffer s = new StringBuffer();
      for(int i=0; i<buffer.length; i++)
      {
        byte b = buffer[i];
        if (b != 0) // ignore the null we use to pad unused buffer space
          s.append((char)b);
      }
      Encode.forHtml(out, s.toString());
      out.w("</pre>\n");
    }
  }

}
