/*
 * Static helpers give runtime code thread dumps, host details, environment variables and local
 * network addresses. Each platform provider call, environment read and property read runs inside
 * AccessController.doPrivileged, so it runs under this library's own permissions rather than its
 * callers'. The network methods delegate to IPAddressUtil, and the no-argument getLocalHost picks
 * its flag from the niagara.ipv6Enabled system property.
 */
package com.tridium.sys;

import com.tridium.nre.platform.PlatformUtil;
import com.tridium.nre.util.IPAddressUtil;

import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 *  NreLib is a service container for misc services provided by
 *  the runtime
 */
public
class NreLib
{

////////////////////////////////////////////////////////////////
// Java Services
////////////////////////////////////////////////////////////////

  /**
   * Dump current list of active threads and their stacks.
   */
  public static void dumpThreads()
  {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                PlatformUtil.getPlatformProvider().dumpThreads();
                // The action returns null only because PrivilegedAction must produce a value.
                return null;
            }
    });
  }

////////////////////////////////////////////////////////////////
// Runtime Services
////////////////////////////////////////////////////////////////

  /**
   * Get the unique id of this Niagara host from the platform provider.
   */
  public static String getHostId()
  {
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                // getHostId, getHostModel and getHostProduct each ask the current platform
                // provider at call time.
                return PlatformUtil.getPlatformProvider().getHostId();
            }
    });
  }

  /**
   * Get the host model from the platform provider.
   */
  public static String getHostModel()
  {
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return PlatformUtil.getPlatformProvider().getHostModel();
            }
    });
  }

  /**
   * Return the host product.
   */
  public static String getHostProduct()
  {
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return PlatformUtil.getPlatformProvider().getHostProduct();
            }
    });
  }

////////////////////////////////////////////////////////////////
// Sys Services
////////////////////////////////////////////////////////////////

  /**
   * Do a <code>System.getenv</code>.
   */
  public static String getenv(String name)
  {
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                 // Per System.getenv, the result is null when the variable is not defined.
                 return System.getenv(name);
            }
            
        });
  }

////////////////////////////////////////////////////////////////
// Network Services
////////////////////////////////////////////////////////////////

  public static InetAddress getLocalHost()
  {
    return getLocalHost(AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            @Override
            public Boolean run() {
                // Boolean.getBoolean is true only when the property exists and equals "true"
                // ignoring case, so an unset property passes false.
                return Boolean.getBoolean("niagara.ipv6Enabled");
            }
            
        }));
  }
  
  public static InetAddress getLocalHost(boolean ipv6Enabled)
  {
    return IPAddressUtil.getLocalHost(ipv6Enabled);
  }

  public static String getHostName()
  {
    return IPAddressUtil.getHostName();
  }
  
  public static InetAddress getLocalHost(InetAddress dest)
  {
    // Delegates straight to IPAddressUtil with the given destination address.
    return IPAddressUtil.getLocalHost(dest);
  }

}
