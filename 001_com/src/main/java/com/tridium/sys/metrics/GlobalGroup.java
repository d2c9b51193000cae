/*
 * Builds the capacity group for the "tridium" global-capacity feature: the constructor reads
 * per-category limits and module exclusion lists from the feature's attributes. A missing feature
 * leaves every limit unlimited. A feature that fails its check keeps the zero defaults, and
 * isGlobalEnabled stays false.
 */
package com.tridium.sys.metrics;

import java.util.StringTokenizer;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Sys;

/**
 * GlobalGroup is a Group for the special Global Capacity feature.
 */
class GlobalGroup extends Group
{
  GlobalGroup()
  {
    super(FEATURE_NAME);

    boolean noFeatureException = false;
    try
    {
      // featureName is read here, so this relies on the super call having already stored
      // FEATURE_NAME.
      Feature global = Sys.getLicenseManager().getFeature( "tridium", featureName );
      try
      {
        global.check();

        // parse capacity limits
        networks.limit = parseLimit(global, "network.limit");
        devices.limit = parseLimit(global, "device.limit");
        points.limit = parseLimit(global, "point.limit");
        links.limit = parseLimit(global, "link.limit");
        histories.limit = parseLimit(global, "history.limit");
        schedules.limit = parseLimit(global, "schedule.limit");

        parseModules(global, "excludedNetworks", excludedNetworks);
        parseModules(global, "excludedDevices", excludedDevices);
        parseModules(global, "excludedPoints", excludedPoints);

        // Reached only after the check and all six limit parses succeed, so the flag marks a fully
        // loaded feature.
        isGlobalEnabled = true;
      }
      catch (FeatureNotLicensedException e) { e.printStackTrace(); }
    }
    catch(FeatureNotLicensedException e)
    {
      noFeatureException = true;
    }

    // if feature is not found, set limits to "unlimited"; if it is found
    // but fails the check, the limits stay at zero
    if (noFeatureException)
    {
      networks.limit = Integer.MAX_VALUE;
      devices.limit = Integer.MAX_VALUE;
      points.limit = Integer.MAX_VALUE;
      links.limit = Integer.MAX_VALUE;
      histories.limit = Integer.MAX_VALUE;
      schedules.limit = Integer.MAX_VALUE;
    }
  }

  @Override
  boolean isGlobal() { return true; }


  protected static void parseModules(Feature feature, String key, Array<String> array)
  {
    // A null value or "none" in any letter case leaves the list untouched. Otherwise tokens are
    // appended to what is already there, e.g. "a,b;c" adds a, b and c, and "a,,b" adds only a and
    // b.
    String val = feature.get(key);
    if ((val == null) || TextUtil.toLowerCase(val).equals("none"))
      return;

    StringTokenizer st = new StringTokenizer(val, ",;");
    while (st.hasMoreTokens())
      array.add(st.nextToken());
  }

  boolean isGlobalEnabled = false;
  /**
   * These counts exist only on the global group, beside the network, device and point counts
   * inherited from Group.
   */
  final Count links = new Count();
  final Count histories = new Count();
  final Count schedules = new Count();

  final Array<String> excludedNetworks = new Array<String>(String.class);
  final Array<String> excludedDevices = new Array<String>(String.class);
  final Array<String> excludedPoints = new Array<String>(String.class);

  static final String FEATURE_NAME = "globalCapacity";
}
