/*
 * A spy directory with three utility pages: garbage collection, thread dump and JMX statistics.
 * The two pages that act on a visit are linked with a CSRF token: write adds the token to their
 * links, and find maps a name carrying a valid token back to the plain child name. The JMX page
 * only reads statistics and is linked by its plain name.
 */
package com.tridium.sys.spy;

import com.tridium.sys.Nre;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

/**
 * UtilSpy lists utility pages: garbage collection, thread dump and JMX info.
 *
 */
public class UtilSpy extends SpyDir
{
  public UtilSpy()
  {
    add( "gc", new GC());
    add( "forceThreadDump", new ForceThreadDump());
    add( "JMX Info", new JmxInfo() );
  }

  @Override
  public Spy find(String name)
  {
    // A name that carries "gc" with a valid token resolves to the plain "gc" child.
    if (SpyWriter.verifyNameAndCsrfToken( name, "gc" ))
      return super.find( "gc" );

    if (SpyWriter.verifyNameAndCsrfToken( name, "forceThreadDump" ))
      return super.find( "forceThreadDump" );

    return super.find( name );
  }

  @Override
  public void write( SpyWriter out ) throws Exception
  {
    out.w( "<ul>" );
    String[] names = list();
    for(int i=0; i<names.length; ++i)
    {
      String ref = names[i];
      if (ref.equals("gc") || ref.equals("forceThreadDump"))
      {
        // Only the two acting pages get a tokenized link, which matches the checks in find.
        ref = SpyWriter.addCsrfToken( ref );
      }
      // Goes through the overridden find, so tokenized names still resolve; a page with no title
      // is labelled by its plain name.
      String title = find(ref).getTitle();
      if (title == null) title = names[i];
      out.w("<li>").a(ref, title).w("</li>\n");
    }
    out.w("</ul>");
    out.println("<hr>");
  }

  /**
   * JMX Info
   */
  static class JmxInfo extends Spy
  {

    /**
     * Values are shown in KB by integer division; a max of -1 (undefined, per MemoryUsage) shows
     * as 0.
     */
    private void row( SpyWriter out, String type, MemoryUsage u )
    {
      out.w("<tr>");
      out.w("<td align='left' nowrap='true'>").w(type).w("</td>");
      out.w("<td align='right' nowrap='true'>").w(u.getInit()/1024L).w("</td>");
      out.w("<td align='right' nowrap='true'>").w(u.getUsed()/1024L).w("</td>");
      out.w("<td align='right' nowrap='true'>").w(u.getCommitted()/1024L).w("</td>");
      out.w("<td align='right' nowrap='true'>").w(u.getMax()/1024L).w("</td>");
      out.w("</tr>\n");
    }

    @Override
    public void write( SpyWriter out ) throws Exception
    {
      out.startProps( "JMX Thread Info" );
      final ThreadMXBean mxb = ManagementFactory.getThreadMXBean();
      out.prop( "peak thread count", mxb.getPeakThreadCount() );
      out.prop( "current thread count", mxb.getThreadCount() );
      // The long counts are converted to String explicitly before they are passed to prop.
      out.prop( "total started thread count", Long.toString( mxb.getTotalStartedThreadCount() ) );
      out.endProps();

      out.startProps( "JMX Class Loading Info" );
      final ClassLoadingMXBean cls = ManagementFactory.getClassLoadingMXBean();
      out.prop( "loaded class count", cls.getLoadedClassCount() );
      out.prop( "total loaded class count", Long.toString( cls.getTotalLoadedClassCount() ) );
      out.prop( "unloaded class count", Long.toString( cls.getUnloadedClassCount() ) );
      out.endProps();

      // Each memory pool gets its own table with current and peak rows; an exception for one pool
      // is ignored, so the remaining pools still render.
      for (MemoryPoolMXBean mb : ManagementFactory.getMemoryPoolMXBeans())
      {
        try
        {
          MemoryUsage u = mb.getUsage();
          MemoryUsage us = mb.getPeakUsage();

          out.startTable(true);
          out.trTitle( mb.getName() + " (KB)", 5);
          out.w("<tr>");
          out.thTitle("Type");
          out.thTitle("init");
          out.thTitle("used");
          out.thTitle("committed");
          out.thTitle("max");
          out.w("</tr>");
          row( out, "current", u );
          row( out, "peak", us );
          out.endTable();
        }
        catch (Exception e) { }
      }
    }
  }

  static class ForceThreadDump extends Spy
  {
    @Override
    public void write( SpyWriter out ) throws Exception
    {
      // The page text only confirms that the dump was requested and does not contain the dump.
      Nre.dumpThreads();

      out.println( "The thread dump has been performed.  Access to the dump" );
      out.println( "cannot be provided via the spy utility since it is done" );
      out.println( "by native code.  Try using the Platform Manager." );
    }
  }

  static class GC extends Spy
  {
    @Override
    public void write( SpyWriter out ) throws Exception
    {
      // Readings are taken before and after System.gc(), which the JVM treats only as a request.
      long t1 = Runtime.getRuntime().totalMemory() / 1024;
      long f1 = Runtime.getRuntime().freeMemory() / 1024;
      System.gc();
      long t2 = Runtime.getRuntime().totalMemory() / 1024;
      long f2 = Runtime.getRuntime().freeMemory() / 1024;
      out.startProps( "Force Garbage Collection" );
      out.trTitle( "Before GC", 2);
      out.prop( "totalMemory", t1+"kb" );
      out.prop( "freeMemory",  f1+"kb" );
      out.prop( "usedMemory",  (t1-f1)+"kb" );
      out.trTitle( "After GC", 2);
      out.prop( "totalMemory", t2+"kb" );
      out.prop( "freeMemory",  f2+"kb" );
      out.prop( "usedMemory",  (t2-f2)+"kb" );
      out.trTitle( "Freed", 2);
      // Freed is used-before minus used-after; for example 150000kb used before and 90000kb used
      // after give 60000kb. It can be negative if allocation happens during the call.
      out.prop( "freed",  ((t1-f1) - (t2-f2))+"kb" );
      out.endProps();
    }
  }
}
