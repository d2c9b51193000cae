/*
 * Renders one property sheet with host, station, time, memory and Java and OS details. Every value
 * is read at write time except the boot time and boot ticks, which are static fields captured when
 * the class initializes. The station section appears only when a station is running. Java system
 * properties are read inside privileged actions.
 */
package com.tridium.sys.spy;

import com.tridium.sys.Nre;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.TimeZone;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;

/**
 * SysInfoSpy shows system, station, time, memory and platform information.
 *
 */
public class SysInfoSpy extends Spy
{
  @Override
  public void write( SpyWriter out ) throws IOException
  {
    // compute system stats
    long t = Runtime.getRuntime().totalMemory() / 1024;
    long f = Runtime.getRuntime().freeMemory() / 1024;
    String host = Sys.getHostName();

    // start
    out.startProps("System Overview");

    // overview
    out.prop( "hostname",         host );
    out.prop( "hostModel",        Nre.getHostModel() );
    out.prop( "baja.vendor",      Sys.getBajaModule().getVendor( RuntimeProfile.rt ) );
    out.prop( "baja.vendorVersion", Sys.getBajaVersion() );
    out.prop( "commandLine",        Nre.commandLine );
    out.prop( "niagara.home",       Sys.getNiagaraHome() );
    out.prop( "niagara.user.home",  Sys.getNiagaraUserHome() );

    // station
    if (Sys.getStation() != null)
    {
      BStation station = Sys.getStation();
      out.trTitle( "Station", 2 );
      out.prop( "station.name",     station.getStationName() );
      out.prop( "station.home",     Sys.getStationHome() );
      out.prop( "atSteadyState",    Sys.atSteadyState() );
      // The empty-string prefix turns the count into a String for prop.
      out.prop( "componentCount",   "" + station.getComponentSpace().getComponentCount() );
      BFacets sysInfo = station.getSysInfo();

      // sysInfo
      String[] names = sysInfo.list();
      // The sysInfo section is left out when the station has no such facets.
      if ( names.length > 0 )
      {
        out.trTitle( "Station - sysInfo", 2 );
        for( int i = 0; i < names.length; i++ )
          out.prop( names[i], sysInfo.get( names[i] ) );
      }
    }

    // time
    out.trTitle( "Time", 2 );
    out.prop( "currentTime",      Clock.time() );
    out.prop( "currentTicks",     "" + Clock.ticks() );
    // Boot values are captured when this class loads, so upTime counts from that moment.
    out.prop( "bootTime",         bootTime );
    out.prop( "bootTicks",        "" + bootTicks );
    // The tick difference since class load is formatted as a relative time.
    out.prop( "upTime",           BRelTime.toString( Clock.ticks()-bootTicks ) );

    // performance
    out.trTitle( "Performance", 2 );
    out.prop( "totalMemory",      t+"kb" );
    out.prop( "freeMemory",       f+"kb" );
    // Used memory is derived as total minus free; for example 262144kb total and 100000kb free
    // give 162144kb.
    out.prop( "usedMemory",       (t-f)+"kb" );

    // platform
    out.trTitle( "Platform", 2 );
    // Each read runs in a privileged action, so under a security manager the check uses this
    // class's permissions rather than those of its callers.
    out.prop( "java.version",
        AccessController.doPrivileged(new PrivilegedAction<String>()
        {
          public String run() { return System.getProperty("java.version"); }
        }));
    out.prop( "java.vendor",
        AccessController.doPrivileged(new PrivilegedAction<String>()
        {
          public String run() { return System.getProperty("java.vendor"); }
        }));
    out.prop( "java.vm.name",
        AccessController.doPrivileged(new PrivilegedAction<String>()
        {
          public String run() { return System.getProperty("java.vm.name"); }
        }));
    out.prop( "java.vm.version",
        AccessController.doPrivileged(new PrivilegedAction<String>()
        {
          public String run() { return System.getProperty("java.vm.version"); }
        }));
    out.prop( "classpath",
        AccessController.doPrivileged(new PrivilegedAction<String>()
        {
          public String run() { return System.getProperty("java.class.path"); }
        }));
    out.prop( "java.home",
        AccessController.doPrivileged(new PrivilegedAction<String>()
        {
          public String run() { return System.getProperty("java.home"); }
        }));
    out.prop( "os.name",
        AccessController.doPrivileged(new PrivilegedAction<String>()
        {
          public String run() { return System.getProperty("os.name"); }
        }));
    out.prop( "os.version",
        AccessController.doPrivileged(new PrivilegedAction<String>()
        {
          public String run() { return System.getProperty("os.version"); }
        }));
    out.prop( "os.arch",
        AccessController.doPrivileged(new PrivilegedAction<String>()
        {
          public String run() { return System.getProperty("os.arch"); }
        }));
    // This is the raw system property, shown in addition to the Sys.getNiagaraHome value in the
    // overview section.
    out.prop( "niagara.home",
        AccessController.doPrivileged(new PrivilegedAction<String>()
        {
          public String run() { return System.getProperty("niagara.home"); }
        }));
    out.prop( "nre.hostid",       Nre.getHostId() );
    out.prop( "nre.vmUuid",       Nre.vmUuid );
    out.prop( "language",         Sys.getLanguage() );
    out.prop( "locale",           Locale.getDefault() );
    out.prop( "timezone",         TimeZone.getDefault().getID() );

    // done!
    out.endProps();
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private static BAbsTime bootTime = Clock.time();
  private static long bootTicks = Clock.ticks();
}
