/*
 * Keeps running counts of networks, devices, proxy points, links, histories and schedules, and
 * compares each count with its licensed limit. There is one global group, plus one sub-group for
 * each licensed driverCapacity feature, looked up through a map from module name to group. Callers
 * use the public increment methods, which update the live groups under a shared lock. A daemon
 * Recount thread rebuilds all counts in private buckets every five minutes and then copies the
 * totals into the live groups under that same lock. MetricSpy and writeToResourceReport present
 * the resulting figures.
 */
package com.tridium.sys.metrics;

import com.tridium.sys.resource.ResourceReport;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.data.DataTypes;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.security.BICredentials;
import javax.baja.security.BPassword;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNotification;
import javax.baja.util.BTypeSpec;

/**
 * Tracks capacity licensing usage of networks, devices, points, links,
 * histories and schedules against their licensed limits.
 */
public final class Metrics {
  /**
   * Holds the lock for the whole page, so a Recount publish cannot land halfway and every table
   * shows the same snapshot.
   */
  public static class MetricSpy extends Spy {
    @Override
    public void write(SpyWriter out) {
      synchronized (lock) {
        writeRecountTable(out);

        writeGroup(out, global);

        for (Iterator it = subGroups.iterator(); it.hasNext();) {
          SubGroup sub = (SubGroup)it.next();
          writeGroup(out, sub);
        } 
      } 
    }

    /**
     * The global group lists its excluded module names. A sub-group's title drops the prefix from
     * its feature name, so a feature named driverCapacityFoo is shown as Foo.
     */
    private static void writeGroup(SpyWriter out, Group group) {
      out.startTable(true);

      if (group.isGlobal()) {
        out.trTitle("Global Capacity", 3);

        if (!((GlobalGroup)group).excludedNetworks.isEmpty())
          out.trTitle("Excluded Networks: " + ((GlobalGroup)group).excludedNetworks.toString(), 3);

        if (!((GlobalGroup)group).excludedDevices.isEmpty())
          out.trTitle("Excluded Devices: " + ((GlobalGroup)group).excludedDevices.toString(), 3);

        if (!((GlobalGroup)group).excludedPoints.isEmpty())
          out.trTitle("Excluded Points: " + ((GlobalGroup)group).excludedPoints.toString(), 3);

      } else {
        String name = group.featureName.substring(SubGroup.PREFIX.length());

        out.trTitle("Driver Capacity: " + name, 3);


        // The list prints as "[a, b]", and the substring strips the brackets to leave "a, b".
        String s = Arrays.asList(((SubGroup)group).modules).toString();
        String modules = s.substring(1, s.length() - 1);

        out.trTitle("Modules: " + modules, 3);
      } 

      out.w("<tr>");
      out.w("<th>Type</th>");
      out.w("<th>Limit</th>");
      out.w("<th>Used</th>");
      out.w("</tr>\n");

      writeRow(out, "Networks", group.networks);
      writeRow(out, "Devices", group.devices);
      writeRow(out, "Points", group.points);

      if (group.isGlobal()) {
        writeRow(out, "Links", ((GlobalGroup)group).links);

        // Shows the larger of the two figures. With 90 histories used and a historyExtCount of 95
        // (which also counts extensions refused for capacity), the Used column shows 95.
        if (global.histories.used > historyExtCount)
        {
          writeRow(out, "Histories", ((GlobalGroup)group).histories);
        }
        else
        {
          writeRow(out, "Histories", Metrics.getDisplayLimit(((GlobalGroup)group).histories), DF.format(historyExtCount));
        }

        writeRow(out, "Schedules", ((GlobalGroup)group).schedules);
      } 

      out.endTable();

      out.w("<p/><p/>");
    }

    /**
     * Routes through getDisplayLimit, so an unlimited count shows as "none" instead of a huge
     * number.
     */
    private static void writeRow(SpyWriter out, String name, Group.Count count) {
      writeRow(out, name, getDisplayLimit(count), getDisplayUsed(count));
    }

    private static void writeRow(SpyWriter out, String name, String limit, String used) {
      out.w("<tr>");
      out.w("<td align='left' nowrap='true'>").w(name).w("</td>");
      out.w("<td align='right' nowrap='true'>").w(limit).w("</td>");
      out.w("<td align='right' nowrap='true'>").w(used).w("</td>");
      out.w("</tr>\n");
    }

    /**
     * Shows "never" in each cell until the recount thread first succeeds or fails.
     */
    private static void writeRecountTable(SpyWriter out) {
      out.startTable(true);

      out.trTitle("Recount", 3);

      out.w("<tr>");
      out.w("<td>recountLastRun</td>");
      out.w("<td>").w(recountLastRun).w("</td>");
      out.w("</tr>\n");

      out.w("<tr>");
      out.w("<td>recountLastFail</td>");
      out.w("<td>").w(recountLastFail).w("</td>");
      out.w("</tr>\n");

      out.w("<tr>");
      out.w("<td>recountLastFailReason</td>");
      out.w("<td>").w(recountLastFailReason).w("</td>");
      out.w("</tr>\n");

      out.endTable();

      out.w("<p/><p/>");
    }
  }

  /**
   * Rebuilds every count from scratch on a timer by walking the whole station tree. This corrects
   * any drift in the incrementally maintained live counts.
   */
  public static final class Recount extends Thread {
    /**
     * 300000 ms is five minutes; the sleep in run uses the same literal.
     */
    private static final int INTERVAL = 300000;

    /**
     * These are resolved once in run; if a type cannot be resolved, its field stays null.
     */
    private static Type networkType;
    private static Type deviceType;
    private static Type pointType;

    /**
     * Cursor over the properties of the node being walked; nodeStack holds the parents' cursors,
     * so the walk can resume after a subtree.
     */
    private SlotCursor<Property> current;

    private BComplex root;

    private boolean componentOnly;

    private Stack<SlotCursor<Property>> nodeStack;

    /**
     * A private bucket, so the live counts stay valid while a pass is still in progress.
     */
    private GlobalGroup globalBucket;
    /**
     * Filled once in run from the license features, separately from the live subGroups, so the
     * walk's increments never touch live sub-group counts.
     */
    private static final Set<SubGroup> subGroupsBucket = new TreeSet<SubGroup>();
    private static final Map<String, Group> moduleGroupsBucket = new HashMap<String, Group>();

    public Recount() {
      super("Nre:Metrics.Recount");
      setDaemon(true);
      setPriority(getPriority() - 1);
    }

    public void run() {
      // With no global limits and no driver sub-groups there is nothing to count, so the thread
      // ends at once.
      if (!Metrics.isUsingCapacityLicensing()) {
        return;
      }

      try {
        deviceType = BTypeSpec.make("driver", "Device").getResolvedType();
      } 
      catch (Exception ignore) {}

      try {
        networkType = BTypeSpec.make("driver", "DeviceNetwork").getResolvedType();
      } 
      catch (Exception ignore) {}

      try {
        pointType = BTypeSpec.make("driver", "ProxyExt").getResolvedType();
      } 
      catch (Exception ignore) {}

      Metrics.ensureScheduleTypeLoaded();

      globalBucket = new GlobalGroup();

      Metrics.loadSubGroups(subGroupsBucket, moduleGroupsBucket);

      // An unlimited link limit means links are not worth counting, so the walk follows only
      // component properties and the live link count is never overwritten.
      componentOnly = (globalBucket.links.limit == Integer.MAX_VALUE);

      while (true) {
        try {
          // Sleeps first, so the first recount happens five minutes after the thread starts.
          Thread.sleep(300000L);

          root = Sys.getStation();
          current = null;

          // Counts restart from zero each pass because count() rebuilds them entirely.
          globalBucket.networks.used = 0;
          globalBucket.devices.used = 0;
          globalBucket.points.used = 0;
          globalBucket.histories.used = 0;
          globalBucket.links.used = 0;
          globalBucket.schedules.used = 0;

          for (SubGroup sub : subGroupsBucket) {
            sub.networks.used = 0;
            sub.devices.used = 0;
            sub.points.used = 0;
          } 

          count();

          Metrics.recountLastRun = BAbsTime.make().toString();

        } catch (Exception e) {
          Metrics.recountLastFail = BAbsTime.make().toString();
          Metrics.recountLastFailReason = e.toString();
        } 
      } 
    }

    /**
     * Reads the first cell of the first row as an int, which is what a count(*) query produces; an
     * empty result gives 0.
     */
    private static int extractCount(BITable table)
    {
      int result = 0;
      TableCursor cursor = table.cursor();

      if (cursor.next())
      {
        Object object = cursor.cell(table.getColumns().get(0));

        result = DataTypes.otoi(object);
      }

      return result;
    }

    /**
     * Walks the tree, then queries the history counts, and only then publishes everything at once.
     * In the format strings, %% becomes a literal %, so the LIKE matches any fault cause that
     * contains HISTORY_FAULT_CAUSE.
     */
    private void count() {

      while (nextImpl()) {
        BObject obj = get();

        // Password and credential values are skipped, not type-checked.
        if ((obj instanceof BPassword) || (obj instanceof BICredentials)) {
          continue;
        }
        checkMatch(obj);
      } 

      // Query history database for total history count
      int historyCount = extractCount(BOrd.make("history:|bql:select count(*) from sys.histories").get().as(BITable.class));

      // Query station for HistoryExt fault count
      int historyExtFaultCount = extractCount(BOrd.make(String.format("station:|slot:/|bql:select count(*) from history:HistoryExt where status.isFault AND faultCause like '%%%s%%'", HISTORY_FAULT_CAUSE)).get().as(BITable.class));

      // Query station for HistoryImport fault count
      int historyImportFaultCount = extractCount(BOrd.make(String.format("station:|slot:/|bql:select count(*) from driver:HistoryImport where status.isFault and faultCause like '%%%s%%'", HISTORY_FAULT_CAUSE)).get().as(BITable.class));

      // Store the results
      globalBucket.histories.used = historyCount;
      // Adds histories refused for capacity to the real total: 100 histories, 3 faulted extensions
      // and 2 faulted imports give 105.
      historyExtCount = historyCount + historyExtFaultCount + historyImportFaultCount;


      // Copying under the lock lets readers see the old totals or the new ones, never a mix.
      synchronized (lock) {
        global.networks.used = globalBucket.networks.used;
        global.devices.used = globalBucket.devices.used;
        global.points.used = globalBucket.points.used;
        if (!componentOnly) {
          global.links.used = globalBucket.links.used;
        }
        global.schedules.used = globalBucket.schedules.used;
        global.histories.used = globalBucket.histories.used;

        for (SubGroup g : subGroupsBucket) {
          // loadSubGroups maps every module of a feature to the same group, so the first module is
          // enough to find the live counterpart.
          Group group =
            (Group)Metrics.moduleGroups.get(g.modules[0]);

          group.networks.used = g.networks.used;
          group.devices.used = g.devices.used;
          group.points.used = g.points.used;
        } 
      } 
    }

    /**
     * The first match wins, checked in the order network, device, point, schedule, link.
     */
    private void checkMatch(BObject obj) {
      if (obj.getType().is(networkType)) {
        Metrics.incrementNetwork((BComplex)obj, globalBucket, moduleGroupsBucket);

      } else if (obj.getType().is(deviceType)) {
        Metrics.incrementDevice((BComplex)obj, globalBucket, moduleGroupsBucket);

      } else if (obj.getType().is(pointType)) {
        Metrics.incrementPoint((BComplex)obj, globalBucket, moduleGroupsBucket);

      } else if (obj.getType().is(Metrics.scheduleType)) {
        Metrics.incrementSchedule((BComplex)obj, globalBucket);

      } else if (obj instanceof BLink) {
        globalBucket.links.used++;
      } 
    }

    // Depth-first walk of the station tree, one property per call
    private boolean nextImpl() {
      // The first call starts on the root's properties; a non-complex root yields nothing.
      if (current == null) {
        if (root.isComplex()) {
          current = root.asComplex().getProperties();

          if (componentOnly) {
            return current.nextComponent();
          }

          return current.next();
        } 

        return false;
      } 

      SlotCursor cursor = null;
      boolean found = false;

      // Descends into the current value when it can hold properties (components only in
      // componentOnly mode).
      if (componentOnly ? current.get().isComponent() : current.get().isComplex()) {

        cursor = ((BComplex)current.get()).getProperties();

        if (componentOnly)
          found = cursor.nextComponent();
        else {
          found = cursor.next();
        }
      } 

      // Pushes the parent only when the child has at least one property, so empty containers leave
      // the stack unchanged.
      if (found) {
        if (nodeStack == null) {
          nodeStack = new Stack<SlotCursor<Property>>();
        }

        nodeStack.push(current);

        current = (SlotCursor<Property>)cursor;

        return true;
      } 

      // Otherwise moves to the next sibling, popping to parent cursors as each level runs out. For
      // a root holding A{x} and B, calls yield A, x, B, then false.
      while (true) {
        if (componentOnly ? !current.nextComponent() : !current.next()) {

          if (nodeStack != null && !nodeStack.empty()) {
            current = (SlotCursor<Property>)nodeStack.pop();
            continue;
          } 
          return false;
        } 

        return true;
      } 
    }

    private BObject get() {
      return current.get();
    }
  }


  /**
   * Groups thousands, so 1234567 prints as 1,234,567.
   */
  private static final DecimalFormat DF = new DecimalFormat("###,###,###");

  /**
   * Guards the live global and sub-group counts across increment callers, the Recount publish and
   * the spy.
   */
  private static final Object lock = new Object();

  private static Type scheduleType;
  private static String recountLastRun = "never";
  private static String recountLastFail = "never";
  private static String recountLastFailReason = "";

  /**
   * The live counts read by the getters, the spy and the report.
   */
  private static final GlobalGroup global = new GlobalGroup();
  private static final Set<SubGroup> subGroups = new TreeSet<SubGroup>();
  private static final Map<String, Group> moduleGroups = new HashMap<String, Group>();

  /**
   * Written only by Recount; the spy and the report compare it with the live history count.
   */
  private static int historyExtCount = 0;
  public static final String HISTORY_FAULT_CAUSE = "Exceeded Global Capacity history limit.";


  /**
   * History names that are not counted when they belong to the local station.
   */
  private static final Set<String> excludedHistories =
    Collections.unmodifiableSet(
      new HashSet<String>(
        Arrays.asList(new String[] { "LogHistory", "AuditHistory" })));

  static {
    // Sub-groups come from the license manager when the class loads.
    loadSubGroups(subGroups, moduleGroups);
  }

  public static String incrementNetwork(BComplex device) {
    synchronized (lock) {
      return incrementNetwork(device, global, moduleGroups);
    } 
  }

  /**
   * A module on the exclusion list is skipped in the global count but is still counted in its
   * sub-group. The result is null when within limits, otherwise the name of the exceeded feature,
   * or "global,sub" when both are exceeded. For example, global limit 10 with used reaching 11 and
   * sub-group 3 of 5 returns the global feature name.
   */
  private static String incrementNetwork(BComplex device, GlobalGroup globalBucket, Map<String, Group> moduleGroupsBucket) {
    boolean globalExcluded = false;

    if (globalBucket.excludedNetworks.contains(device.
          getType().
          getModule().
          getModuleName())) {

      globalExcluded = true;
    } else {
      globalBucket.networks.used++;
    } 
    Group group = findSubGroup(device, moduleGroupsBucket);

    if (group == null) {
      return ((globalExcluded == false) && (globalBucket.networks.used > globalBucket.networks.limit)) ?
        globalBucket.featureName : null;
    }

    group.networks.used++;

    if (globalBucket.networks.used > globalBucket.networks.limit) {


      return (group.networks.used > group.networks.limit) ?
        (globalBucket.featureName + "," + group.featureName) : globalBucket.featureName;
    }

    return (group.networks.used > group.networks.limit) ?
      group.featureName : null;
  }

  /**
   * This getter and the others like it return -1 when global capacity licensing is not enabled.
   */
  public static int getGlobalNetworksLimit()
  {
    if (global.isGlobalEnabled)
    {
      return global.networks.limit;
    }
    return -1;
  }

  public static int getGlobalNetworksUsed()
  {
    if (global.isGlobalEnabled)
    {
      return global.networks.used;
    }
    return -1;
  }

  public static String incrementDevice(BComplex device) {
    synchronized (lock) {
      return incrementDevice(device, global, moduleGroups);
    } 
  }

  /**
   * Follows the same rules and return values as incrementNetwork, applied to devices.
   */
  private static String incrementDevice(BComplex device, GlobalGroup globalBucket, Map<String, Group> moduleGroupsBucket) {
    boolean globalExcluded = false;

    if (globalBucket.excludedDevices.contains(device.
          getType().
          getModule().
          getModuleName())) {

      globalExcluded = true;
    } else {
      globalBucket.devices.used++;
    }

    Group group = findSubGroup(device, moduleGroupsBucket);

    if (group == null) {
      return ((globalExcluded == false) && (globalBucket.devices.used > globalBucket.devices.limit)) ?
        globalBucket.featureName : null;
    }

    group.devices.used++;

    if (globalBucket.devices.used > globalBucket.devices.limit) {


      return (group.devices.used > group.devices.limit) ?
        (globalBucket.featureName + "," + group.featureName) : globalBucket.featureName;
    }

    return (group.devices.used > group.devices.limit) ?
      group.featureName : null;
  }

  public static int getGlobalDevicesLimit()
  {
    if (global.isGlobalEnabled)
    {
      return global.devices.limit;
    }
    return -1;
  }

  public static int getGlobalDevicesUsed()
  {
    if (global.isGlobalEnabled)
    {
      return global.devices.used;
    }
    return -1;
  }

  public static String incrementPoint(BComplex point) {
    synchronized (lock) {
      return incrementPoint(point, global, moduleGroups);
    } 
  }

  /**
   * Follows the same rules and return values as incrementNetwork, applied to points.
   */
  private static String incrementPoint(BComplex point, GlobalGroup globalBucket, Map<String, Group> moduleGroupsBucket) {
    boolean globalExcluded = false;

    if (globalBucket.excludedPoints.contains(point.
          getType().
          getModule().
          getModuleName())) {

      globalExcluded = true;
    } else {
      globalBucket.points.used++;
    }
    Group group = findSubGroup(point, moduleGroupsBucket);

    if (group == null) {
      return ((globalExcluded == false) && (globalBucket.points.used > globalBucket.points.limit)) ?
        globalBucket.featureName : null;
    }

    group.points.used++;

    if (globalBucket.points.used > globalBucket.points.limit) {


      return (group.points.used > group.points.limit) ?
        (globalBucket.featureName + "," + group.featureName) : globalBucket.featureName;
    }

    return (group.points.used > group.points.limit) ?
      group.featureName : null;
  }

  public static int getGlobalPointsLimit()
  {
    if (global.isGlobalEnabled)
    {
      return global.points.limit;
    }
    return -1;
  }

  public static int getGlobalPointsUsed()
  {
    if (global.isGlobalEnabled)
    {
      return global.points.used;
    }
    return -1;
  }

  /**
   * The notification is raised once, when the count first reaches limit + 1 (the 501st link for a
   * limit of 500), and only while a station exists. Any failure to raise it is ignored. The result
   * turns false once the limit is passed.
   */
  public static boolean incrementLink() {
    synchronized (lock) {
      global.links.used++;

      if ((global.links.used == global.links.limit + 1) && (Sys.getStation() != null)) {
        try {
          BNotification n = new BNotification();
          n.add("title", BString.make("Capacity Licensing"));
          n.add("message", BString.make("Exceeded Link Limit"));
          n.raise(true);
        }
        catch (Exception iGnore) {}
      }

      return global.links.used <= global.links.limit;
    } 
  }

  public static int getGlobalLinksLimit()
  {
    if (global.isGlobalEnabled)
    {
      return global.links.limit;
    }
    return -1;
  }

  public static int getGlobalLinksUsed()
  {
    if (global.isGlobalEnabled)
    {
      return global.links.used;
    }
    return -1;
  }

  public static boolean incrementHistory(String stationName, String name) {
    synchronized (lock) {
      // With both names given: with no station running, nothing is counted; the local station's
      // LogHistory and AuditHistory are also not counted. Null names are always counted.
      if ((stationName != null) && (name != null)) if (Sys.getStation() == null) {
          return true;
        }
        else if ((stationName.equals(Sys.getStation().getStationName())) && 
          (excludedHistories.contains(name))) {
          return true;
        }
      global.histories.used += 1;
      return global.histories.used <= global.histories.limit;
      
    } 
  }

  public static int getGlobalHistoriesLimit()
  {
    if (global.isGlobalEnabled)
    {
      return global.histories.limit;
    }
    return -1;
  }

  public static int getGlobalHistoriesUsed()
  {
    if (global.isGlobalEnabled)
    {
      return global.histories.used;
    }
    return -1;
  }

  public static boolean incrementSchedule(BComplex schedule) {
    return incrementSchedule(schedule, global);
  }

  /**
   * Only IMetricResource schedules count, and a schedule held in a frozen property of a
   * CompositeSchedule is skipped. The lock covers only the increment; from Recount, globalBucket
   * is its private bucket.
   */
  private static boolean incrementSchedule(BComplex schedule, GlobalGroup globalBucket) {
    Property p = schedule.getPropertyInParent();

    ensureScheduleTypeLoaded();

    if (!(schedule instanceof IMetricResource)) {
      return true;
    }

    if ((schedule.getParent() != null) && schedule.getParent().getType().is(scheduleType) && p.isFrozen())
    {
      return true;
    }

    synchronized (lock) {
      globalBucket.schedules.used++;
      return globalBucket.schedules.used <= globalBucket.schedules.limit;
    } 
  }

  /**
   * Resolved lazily; if resolution fails, the field stays null and the next call tries again.
   */
  private static void ensureScheduleTypeLoaded() {
    if (scheduleType == null) {
      try {
        scheduleType = BTypeSpec.make("schedule", "CompositeSchedule").getResolvedType();
      } 
      catch (Exception e) {}
    }
  }

  public static int getGlobalSchedulesLimit()
  {
    if (global.isGlobalEnabled)
    {
      return global.schedules.limit;
    }
    return -1;
  }

  public static int getGlobalSchedulesUsed()
  {
    if (global.isGlobalEnabled)
    {
      return global.schedules.used;
    }
    return -1;
  }

  /**
   * True when global limits apply or at least one driver sub-group was loaded.
   */
  public static boolean isUsingCapacityLicensing() {
    synchronized (lock) {
      return (global.isGlobalEnabled || !moduleGroups.isEmpty());
    } 
  }

  /**
   * Writes only the sections that apply, and adds recount status only when at least one section
   * was written.
   */
  public static void writeToResourceReport(ResourceReport report) {
    boolean state = false;

    if (global.isGlobalEnabled) {
      state = true;

      report.put("globalCapacity.networks",
          String.format("%s (Limit: %s)", new Object[] { getDisplayUsed(global.networks),
            getDisplayLimit(global.networks) }));
      report.put("globalCapacity.devices",
          String.format("%s (Limit: %s)", new Object[] { getDisplayUsed(global.devices),
            getDisplayLimit(global.devices) }));
      report.put("globalCapacity.points",
          String.format("%s (Limit: %s)", new Object[] { getDisplayUsed(global.points),
            getDisplayLimit(global.points) }));
      report.put("globalCapacity.links",
          String.format("%s (Limit: %s)", new Object[] { getDisplayUsed(global.links),
            getDisplayLimit(global.links) }));

      // Uses the same larger-figure rule as the spy's history row.
      if (global.histories.used > historyExtCount)
      {
        report.put("globalCapacity.histories", "" + getDisplayUsed(global.histories) + " (Limit: " + getDisplayLimit(global.histories) + ")");
      }
      else
      {
        report.put("globalCapacity.histories", "" + DF.format(historyExtCount) + " (Limit: " + getDisplayLimit(global.histories) + ")");
      }
      report.put("globalCapacity.schedules",
          String.format("%s (Limit: %s)", new Object[] { getDisplayUsed(global.schedules),
            getDisplayLimit(global.schedules) }));
    }

    if (!moduleGroups.isEmpty()) {
      state = true;

      for (SubGroup group : subGroups) {
        report.put(
            String.format("%s.networks", new Object[] { group.featureName }), 
            String.format("%s (Limit: %s)", new Object[] { getDisplayUsed(group.networks), 
              getDisplayLimit(group.networks) }));
        report.put(
            String.format("%s.devices", new Object[] { group.featureName }), 
            String.format("%s (Limit: %s)", new Object[] { getDisplayUsed(group.devices), 
              getDisplayLimit(group.devices) }));
        report.put(
            String.format("%s.points", new Object[] { group.featureName }), 
            String.format("%s (Limit: %s)", new Object[] { getDisplayUsed(group.points), 
              getDisplayLimit(group.points) }));
      } 
    }


    if (state) {
      report.put("capacityLicensing.recountLastRun", recountLastRun);
      report.put("capacityLicensing.recountLastFail", recountLastFail);
      report.put("capacityLicensing.recountLastFailReason", recountLastFailReason);
    }
  }

  /**
   * Returns null when the object's license key matches no loaded module, meaning it has no driver
   * limit.
   */
  private static Group findSubGroup(BComplex device, Map<String, Group> moduleGroupsBucket) {
    return (Group)moduleGroupsBucket.get(BISubLicenseable.getLicenseKey(device, null));
  }

  private static String getDisplayUsed(Group.Count count) {
    return DF.format(count.used);
  }

  /**
   * Integer.MAX_VALUE means unlimited and displays as "none".
   */
  private static String getDisplayLimit(Group.Count count) {
    return (count.limit == Integer.MAX_VALUE) ? 
      "none" : 
      DF.format(count.limit);
  }

  /**
   * Vendor and prefix are compared case-insensitively. Each listed module maps to its group; if
   * two features list the same module, the later one replaces the earlier.
   */
  private static void loadSubGroups(Set<SubGroup> subGroupsBucket, Map<String, Group> moduleGroupsBucket) {
    for (Feature f : Sys.getLicenseManager().getFeatures()) {
      if (
          f.getVendorName().toLowerCase().equals("tridium") && 
          f.getFeatureName().toLowerCase().startsWith("driverCapacity".toLowerCase()))
      {


        SubGroup sub = new SubGroup(f);
        subGroupsBucket.add(sub);

        for (int i = 0; i < sub.modules.length; i++) {
          moduleGroupsBucket.put(sub.modules[i], sub);
        }
      } 
    } 
  }

  /**
   * Returns "never" when global capacity is off, even if sub-groups exist.
   */
  public static String getLastRecountRun() {
    if (global.isGlobalEnabled) {
      return recountLastRun;
    }
    return "never";
  }

  public static String getLastRecountFail() {
    if (global.isGlobalEnabled) {
      return recountLastFail;
    }
    return "never";
  }
}
