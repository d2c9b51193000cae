package com.tridium.sys.net;

import com.tridium.nre.platform.PlatformUtil;
import com.tridium.nre.util.IPAddressUtil;
import com.tridium.nre.util.InterfaceNetworkSettings;
import com.tridium.sys.Nre;

import java.io.File;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

///////////////////////////////////////////////////////////////////////////////
// NetworkInterfaceManager
///////////////////////////////////////////////////////////////////////////////

/**
 * Responsible for monitoring network interface changes and
 * refreshing network interfaces as they change.
 */
public class NetworkInterfaceManager
{
  /**
   * Caches the default local host addresses, with no hint and with a null hint, and registers the
   * summary spy page.
   */
  public void postInit()
  {
    // Lookup the default local host addresses so they're
    // cached.
    IPAddressUtil.getLocalHost();
    IPAddressUtil.getLocalHost(null);

    // Add the spy handler that shows a summary of
    // the network interfaces and local host settings.
    Nre.spySysManagers.add("networkInterfaceManager",
                           new SummaryPage());
  }

  /**
   * Polls the trigger file's modification time and refreshes the local host cache when it changes.
   * Returns true only when a refresh ran. Any error is logged and reported as false.
   */
  public boolean checkNetworkInterfaces()
  {
    boolean networkInterfacesRefreshed = false;

    try
    {
      try
      {
        // See if the network interface event file has changed,
        // if so, we've encountered an event and need to refresh
        // the platform network interfaces
        networkInterfacesRefreshed =
          AccessController.doPrivileged(
            new PrivilegedExceptionAction<Boolean>()
            {
              public Boolean run()
              {
                boolean networkEventEncountered = false;

                // Grab the current value of the network event
                // trigger file.
                long lastModified =
                  NETWORK_INTERFACE_EVENT_FILE.lastModified();

                // If it's changed then a network event has been encountered.
                if(lastModified != networkInterfaceEventLastModified)
                {
                  // Force refresh of the Niagara network interfaces
                  // unless the trigger file has just been removed
                  if(networkInterfaceEventLastModified == 0
                    || lastModified != 0)
                  {
                    log.info("Network interface event encountered, refreshing local network interfaces...");
                    // Clear the cache before the lookups so both getLocalHost calls resolve again
                    // instead of returning stale cached values.
                    IPAddressUtil.clearLocalHostCache();
                    IPAddressUtil.getLocalHost();
                    IPAddressUtil.getLocalHost(null);
                    networkEventEncountered = true;
                    log.info("Network interface refresh complete");
                  }

                  // Update the saved last modified timestamp on the trigger file.
                  networkInterfaceEventLastModified = lastModified;
                }

                return networkEventEncountered;
              }
            });
      }
      catch(PrivilegedActionException e)
      {
        // Unwrap so the checked cause thrown by the action is the one logged below, not the
        // wrapper.
        throw e.getException();
      }
    }
    catch(Throwable t)
    {
      log.log(Level.SEVERE,
              "Error occurred checking for network interface changes",
              t);
    }

    // Stays false on failure, because the assignment above only happens when doPrivileged returns
    // normally.
    return networkInterfacesRefreshed;
  }

  /**
   * Spy page with host settings, cached Niagara interfaces and every JVM interface, addressed ones
   * first. It also links to a manual refresh.
   */
  public class SummaryPage
    extends SpyDir
  {
    public Spy find(String name)
    {
      // The refresh page is served only when the request name carries a valid CSRF token. Without
      // one it falls through to the normal lookup.
      if(SpyWriter.verifyNameAndCsrfToken(name, "refresh"))
        return new RefreshInterfacesPage();
      else
        return super.find(name);
    }

    public void write(SpyWriter out)
      throws Exception
    {
      // Write out main local host information.
      out.startProps("Network Interface Manager");
      out.prop("Hostname",
         IPAddressUtil.getHostName());
      out.prop("Niagara IPv6 Enabled",
         AccessController.doPrivileged(
           new PrivilegedAction<Boolean>()
           {
             public Boolean run()
             {
               return Boolean.getBoolean("niagara.ipv6Enabled");
             }
           }));
      out.prop("Default IPv4 Address",
        IPAddressUtil.getLocalHost(false));
      out.prop("Default IPv6 Address",
        IPAddressUtil.getLocalHost(true));
      out.prop("Default Address Without Hint",
        IPAddressUtil.getLocalHost());
      out.prop("Default Address With null Hint",
        IPAddressUtil.getLocalHost(null));
      out.prop("Local host with IPv4 Hint",
        IPAddressUtil.getLocalHost(IPAddressUtil.getLocalHost(false)));
      out.prop("Local host with IPv6 Hint",
        IPAddressUtil.getLocalHost(IPAddressUtil.getLocalHost(true)));
      // Shows the epoch when the trigger file has never existed, because the saved time is then 0.
      out.prop("Last Network Interface Event",
        new Date(networkInterfaceEventLastModified));
      // The link carries a CSRF token, matching the check in find.
      out.prop("<a href='" + out.href(SpyWriter.addCsrfToken("refresh")) +
        "'>Refresh Network Interfaces",
        "");
      out.endProps();

      // Display Niagara network interfaces
      out.startTable(true);
      out.trTitle("Niagara Network Interfaces", 2);
      for(InterfaceNetworkSettings interfaceNetworkSettings : IPAddressUtil.getLocalHostInterfaces())
      {
        out.tr("Address", interfaceNetworkSettings.getInetAddress() + "/" + interfaceNetworkSettings.getInterfaceAddress().getNetworkPrefixLength());
      }
      out.endTable();
      out.w("<br>");

      // Display addressed interfaces
      // from the JVM
      Enumeration<NetworkInterface> networkInterfaces =
        NetworkInterface.getNetworkInterfaces();

      // This pass lists only interfaces that have addresses. A second enumeration below lists the
      // rest, so each interface appears exactly once.
      while(networkInterfaces.hasMoreElements())
      {
        NetworkInterface ni =
          networkInterfaces.nextElement();

        // Skip unaddressed interfaces
        if(ni.getInterfaceAddresses().isEmpty())
          continue;

        out.startTable(true);
        out.trTitle("Java Network Interface \"" + ni.getName() + "\" (Addressed)", 2);
        out.tr("Display Name", ni.getDisplayName());
        out.tr("Index", ni.getIndex());

        out.tr("Hardware Address", TextUtil.toUpperCase(
          ByteArrayUtil.toHexString(ni.getHardwareAddress())));

        out.tr("MTU", ni.getMTU());

        for(InterfaceAddress interfaceAddress : ni.getInterfaceAddresses())
        {
          out.tr("Address", interfaceAddress.getAddress() +
            "/" + interfaceAddress.getNetworkPrefixLength());
        }

        out.endTable();
      }
      out.w("<br>");

      // Display unaddressed
      // interfaces from the JVM
      networkInterfaces =
        NetworkInterface.getNetworkInterfaces();

      while(networkInterfaces.hasMoreElements())
      {
        NetworkInterface ni =
          networkInterfaces.nextElement();

        // Skip addressed interfaces
        if(!ni.getInterfaceAddresses().isEmpty())
          continue;

        out.startTable(true);
        out.trTitle("Java Network Interface \"" + ni.getName() + "\" (No Address)", 2);
        out.tr("Display Name", ni.getDisplayName());
        out.tr("Index", ni.getIndex());

        out.tr("Hardware Address", TextUtil.toUpperCase(
          ByteArrayUtil.toHexString(ni.getHardwareAddress())));

        out.tr("MTU", ni.getMTU());
        out.endTable();
      }
    }

    /**
     * Does the same clear-then-reload sequence as checkNetworkInterfaces, but on demand. It does
     * not touch the saved trigger-file timestamp.
     */
    public class RefreshInterfacesPage
      extends Spy
    {
      public void write(SpyWriter out)
        throws Exception
      {
        log.info("Manual network interface refresh request encountered, refreshing local network interfaces...");
        IPAddressUtil.clearLocalHostCache();
        IPAddressUtil.getLocalHost();
        IPAddressUtil.getLocalHost(null);
        log.info("Network interface refresh complete");

        out.w("Network interfaces refreshed");
      }
    }
  }

  // The name of the file to put a trigger into to detect
  // Network Interface "Events"
  private static File NETWORK_INTERFACE_EVENT_FILE =
    AccessController.doPrivileged(
      new PrivilegedAction<File>()
      {
        public File run()
        {
          return new File(PlatformUtil.getPlatformProvider().getTempDirPath() +
                          File.separatorChar + "niagara_network_interface_event");
        }
      });

  // Last modified time of the trigger file that
  // signals a change in network interfaces.
  private static long networkInterfaceEventLastModified =
    NETWORK_INTERFACE_EVENT_FILE.lastModified();

  /**
   * Static state, so every instance shares one trigger timestamp. Setting it at class load means a
   * trigger file that already exists does not cause a refresh on the first check.
   */
  static Logger log = Logger.getLogger("sys.net");
}
