/*
 * Queries the licenses of the inherited set: the host id comes from the first license, or null
 * when the set is empty, and vendor lookup returns the first case-insensitive match, or null.
 */
package com.tridium.sys.license.dom;

import java.util.Iterator;

/**
 * License set whose licenses belong to a single host.
 */
public class HostLicenseSet extends LicenseSet
{
////////////////////////////////////////////////////////////////
//Access
////////////////////////////////////////////////////////////////

public String getHostId()
    throws Exception
{
  Iterator it = iterator();
  if (it.hasNext())
  {
    VendorLicense first = (VendorLicense) it.next();
    return first.getHostId();
  }
  return null;
}

public VendorLicense getVendorLicense(String vendor)
    throws Exception
{
  for (Iterator it = iterator(); it.hasNext();)
  {
    VendorLicense license = (VendorLicense) it.next();
    if (vendor.equalsIgnoreCase(license.getVendor()))
      return license;
  }
  return null;
}

public VendorLicense getTridiumLicense()
    throws Exception
{
  return getVendorLicense("tridium");
}

public Feature.Brand getBrandFeature()
    throws Exception
{
  // Expects a tridium license in the set, since getTridiumLicense returns null when there is none.
  return getTridiumLicense().getBrandFeature();
}

}
