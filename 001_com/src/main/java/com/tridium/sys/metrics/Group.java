/*
 * Base for per-feature capacity groups, each carrying limit and usage Count pairs. The feature
 * name alone drives ordering, equality and hashing, so groups with the same name match regardless
 * of subclass or counts.
 */
package com.tridium.sys.metrics;

import javax.baja.license.Feature;
import javax.baja.nre.util.TextUtil;

/**
 * A Group is used to hold network, device and point counts
 * and limits for a license feature.
 */
abstract class Group implements Comparable<Group>
{
  /* package */ Group(String featureName) { this.featureName = featureName; }

  protected static int parseLimit(Feature feature, String key)
  {
    String val = feature.get(key);
    // A missing value or "none" in any case means unlimited. Otherwise the text must be a decimal
    // int, e.g. "500" gives 500, and anything else makes Integer.parseInt throw
    // NumberFormatException.
    int limit = Integer.MAX_VALUE;
    if ((val != null) && (!TextUtil.toLowerCase(val).equals("none")))
      limit = Integer.parseInt(val);
    return limit;
  }

  @Override
  public String toString() { return String.format("[Group %s]", featureName); }

  @Override
  public int compareTo(Group that) { return this.featureName.compareTo(that.featureName); }
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof Group)) return false;
    Group that = (Group) obj;
    return this.featureName.equals(that.featureName);
  }

  @Override
  public int hashCode()
  {
    return featureName.hashCode();
  }

  abstract boolean isGlobal();

  static class Count
  {
    int limit = 0;
    int used = 0;
  }

  final String featureName;
  final Count networks = new Count();
  final Count devices = new Count();
  final Count points = new Count();
}
