/*
 * Builds a driver capacity group from a license feature. It checks the feature, reads its network,
 * device and point limits, and splits its modules value into names. If the check fails, the stack
 * trace is printed and modules stays unset; a missing modules key throws.
 */
package com.tridium.sys.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.sys.BajaRuntimeException;

class SubGroup extends Group {
  static final String PREFIX = "driverCapacity";

  String[] modules;

  SubGroup(Feature f) {
    super(f.getFeatureName());
    try {
      f.check();
      this.networks.limit = parseLimit(f, "network.limit");
      this.devices.limit = parseLimit(f, "device.limit");
      this.points.limit = parseLimit(f, "point.limit");

      String modulesValue = f.get("modules");
      if (modulesValue == null) {
        throw new BajaRuntimeException("Feature '" + f.getFeatureName() + "' " + 
            "does not define the key " + "'modules'" + ".");
      }

      this.modules = extractModules(modulesValue);
    }
    catch (FeatureNotLicensedException e) {
      e.printStackTrace();
    }
  }

  private static String[] extractModules(String modulesValue) {
    List list = new ArrayList();
    // Splits on commas or semicolons, so "a,b;c" gives three names, with surrounding spaces kept.
    StringTokenizer st = new StringTokenizer(modulesValue, ",;");
    while (st.hasMoreTokens()) {
      list.add(st.nextToken());
    }

    return (String[])list.toArray(new String[list.size()]);
  }

  boolean isGlobal()
  {
    return false;
  }
}
