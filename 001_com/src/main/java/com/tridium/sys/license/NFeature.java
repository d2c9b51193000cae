/*
 * Holds one licensed feature: a key built from the vendor and feature names, an expiration in
 * clock milliseconds, and optional string properties. LicenseFile.loadFeature constructs it with
 * the expiration already capped at the file's expiration, then copies each extra attribute into
 * props. The accessors read those props, and check() turns an expired expiration into an
 * exception.
 */
package com.tridium.sys.license;

import java.util.Properties;

import javax.baja.license.Feature;
import javax.baja.license.FeatureLicenseExpiredException;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Clock;

public class NFeature implements Feature
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////  

  NFeature(String vendorName, String featureName, long expiration)
  {
    this.key         = LicenseUtil.toKey(vendorName,featureName);
    this.vendorName  = vendorName;
    this.featureName = featureName;
    this.expiration  = expiration;
  }
  
  
////////////////////////////////////////////////////////////////
// Feature
////////////////////////////////////////////////////////////////  

  public String getVendorName() { return vendorName; }
  public String getFeatureName() { return featureName; }

  public boolean isExpired()
  {
    // The comparison is strict, so a feature is still valid in the very millisecond it expires,
    // and Long.MAX_VALUE never expires.
    return expiration < Clock.millis();
  }
  
  public void check()
    throws FeatureNotLicensedException
  {
    if (isExpired()) throw new FeatureLicenseExpiredException(this.toString());   
  }

  public long getExpiration() { return expiration; }
  public String[] list() { return (String[])props.keySet().toArray(new String[props.size()]); }  
  public String get(String name) { return props.getProperty(name); }    
  public String get(String name, String def) { return props.getProperty(name, def); }

  public boolean getb(String name, boolean def) 
  { 
    String val = props.getProperty(name);
    if (val == null) return def;
    val = TextUtil.toLowerCase(val);
    // Matching ignores case, so "TRUE" gives true, but any other text such as "yes" throws instead
    // of returning the default.
    if (val.equals("true")) return true;
    if (val.equals("false")) return false;
    throw new IllegalStateException("Invalid boolean " + val);
  }

  public int geti(String name, int def) 
  { 
    String val = props.getProperty(name); 
    if (val == null) return def;
    // A value that is present but not numeric throws NumberFormatException instead of returning
    // def.
    return Integer.parseInt(val);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////  

  public String toString()
  {
    String expstr = expiration == Long.MAX_VALUE ? "never" : 
      LicenseUtil.formatDate(expiration);
    if (isExpired()) return key + " [EXPIRED: " + expstr + "]";
    else return key + " [expires: " + expstr + "]";
  }
  
////////////////////////////////////////////////////////////////
// Merge
////////////////////////////////////////////////////////////////

  void merge(NFeature that)
  {
    // Only the later expiration is kept, so 100 and 200 give 200; the properties of that are not
    // merged in.
    this.expiration = Math.max(this.expiration, that.expiration);
  }
  
////////////////////////////////////////////////////////////////
// Fields 
////////////////////////////////////////////////////////////////

  final String key;
  final String vendorName;
  final String featureName;
  long expiration;
  Properties props = noProps;
  /**
   * Shared empty default; loadFeature swaps in a new Properties before the first setProperty, so
   * this one is never written to.
   */
  static Properties noProps = new Properties();
  
}
