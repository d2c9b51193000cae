/*
 * Publishes the collected diagnostic timing statistics as spy web pages. SummaryPage lists each
 * function's DiagnosticStats by total time and links to a KeySpy page per function and a DetailSpy
 * page per key. Child links are slot names of the form action.function.key, which SummaryPage.find
 * splits and resolves into a new page on each request. Reset, resetAll, ignore and pause links
 * carry a CSRF token that find verifies, and the ResetSpy and ActionSpy pages perform their action
 * when they are written. initSpy registers the summary page with the system spy managers.
 */
package com.tridium.sys.diagnostics;

import com.tridium.nre.diagnostics.DiagnosticStats;
import com.tridium.nre.diagnostics.DiagnosticStats.KeyStat;
import com.tridium.nre.diagnostics.DiagnosticStats.TimedStackTrace;
import com.tridium.nre.diagnostics.DiagnosticUtil;
import com.tridium.sys.Nre;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;

/**
 * Holds the spy page classes together with the sorting, number formatting and link encoding
 * helpers they share.
 */
public class DiagnosticSpy
{
/////////////////////////////////////////////////////////////////
// InnerClass to show Summary Page and Child Pages 
/////////////////////////////////////////////////////////////////

  static private class CountCompare implements Comparator
  {
    /**
     * Orders KeyStat map entries by total time, largest first, despite the class name. Comparing y
     * against x reverses the order, so totals 5 and 9 come out as 9, 5. Long.compare avoids the
     * overflow that subtracting two longs could cause.
     */
    public int compare(Object o1, Object o2)
    {
      Map.Entry entry1 = (Map.Entry)o1;
      DiagnosticStats.KeyStat x = (DiagnosticStats.KeyStat)entry1.getValue();
      Map.Entry entry2 = (Map.Entry)o2;
      DiagnosticStats.KeyStat y = (DiagnosticStats.KeyStat)entry2.getValue();
      return Long.compare(y.getTotalTime(), x.getTotalTime());
    }
  }
  
  static private class TotalTimeCompare implements Comparator
  {
    /**
     * Orders DiagnosticStats map entries by total time, largest first, in the same reversed way as
     * CountCompare.
     */
    public int compare(Object o1, Object o2)
    {
      Map.Entry entry1 = (Map.Entry)o1;
      DiagnosticStats x = (DiagnosticStats)entry1.getValue();
      Map.Entry entry2 = (Map.Entry)o2;
      DiagnosticStats y = (DiagnosticStats)entry2.getValue();
      return Long.compare(y.getTotalTime(), x.getTotalTime());
    }
  }

  /**
   * Copies the entries into a new list and sorts that list, so the map itself is left untouched.
   * Collections.sort is stable, so entries with equal totals keep the map's iteration order.
   */
  static List<Entry<String, KeyStat>> entriesForKeyStatSortedByValues(Map<String, KeyStat> map)
  {
    List<Entry<String, KeyStat>> sortedEntries=new ArrayList<Map.Entry<String,KeyStat> >(map.entrySet());
    Collections.sort(sortedEntries, new CountCompare());
    
    return sortedEntries;
  }
  
  static List<Entry<String, DiagnosticStats>> entriesForDiagStatSortedByValues(Map<String, DiagnosticStats> map)
  {
    List<Entry<String, DiagnosticStats>> sortedEntries=new ArrayList<Map.Entry<String,DiagnosticStats> >(map.entrySet());
    Collections.sort(sortedEntries, new TotalTimeCompare());
    
    return sortedEntries;
  }
  
  /**
   * Passed to BAbsTime.toString so that the displayed timestamps include milliseconds.
   */
  static BFacets SHOW_MILLIS = BFacets.make("showMilliseconds", true);
  /**
   * Divisor that turns raw stat times into milliseconds, which means the raw times are
   * nanoseconds. For example, 2,500,000 becomes 2.5 ms.
   */
  static double CONVERT_TO_MILLIS = 1.0e6;
  
  /**
   * Page for one key of one function: its totals, Reset and Ignore links, and the stored stack
   * traces, newest first.
   */
  public static class DetailSpy extends SpyDir
  {
    private KeyStat keyStat;
    
    public DetailSpy(KeyStat keyStat)
    {
      this.keyStat = keyStat;
    }
   
    public void write(SpyWriter writer)
    {
      writer.startProps();
      int nbrOfCalls = 0;
      writer.prop("Function", "" + keyStat.getFunctionName());
      writer.prop("Key", "" + keyStat.getKey());
      Object[] stacks = null;
      if (keyStat.getStacks() != null)
      {
        // The count shown is the number of stored stack traces, not the number of calls. It stays
        // 0 when the KeyStat has no stack map.
        stacks = keyStat.getStacks().values().toArray();
        nbrOfCalls = stacks.length;
      }
      writer.prop("Recent Stack Traces Count", "" + nbrOfCalls);

      long totalRunTime = DiagnosticUtil.getDiagnosticDuration();
      // The nanosecond total is divided down to milliseconds and then by the call count. For
      // example, 30,000,000 ns over 3 calls gives 10 ms. All of this is double arithmetic, so a
      // call count of 0 yields NaN or Infinity rather than an exception.
      double avgTimePerCall = keyStat.getTotalTime() / CONVERT_TO_MILLIS / keyStat.getCallCount();
      // Truncated to whole milliseconds because BRelTime.make takes a millisecond count. For
      // example, 2.9 ms becomes 2.
      long totalTime = (long)(keyStat.getTotalTime()/CONVERT_TO_MILLIS);
      // Share of the whole diagnostic run. For example, 250 ms out of a 10,000 ms run gives 2.5 %.
      double runTime = (totalTime*100.0)/totalRunTime;
      writer.prop("averageTime/call", toDisplayString(avgTimePerCall) + " ms");
      writer.prop("total calls", "" + keyStat.getCallCount());
      writer.prop("total runtime for call", BRelTime.make(totalTime));
      writer.prop("Runtime %", toDisplayString(runTime) + " %");

      // add action to reset individual key
      if (nbrOfCalls > 1)
        writer.prop("", "<a href='../" + encodeChildPage(SpyWriter.addCsrfToken("reset"), keyStat.getFunctionName(), keyStat.getKey()) + "'>Reset</a>");
      
      // The Ignore link is always shown, while Reset appears only when more than one stack is
      // stored. The links start with '../' so that they resolve against the summary page, whose
      // find decodes them.
      writer.prop("", "<a href='../" + encodeChildPage(SpyWriter.addCsrfToken("ignore"), keyStat.getFunctionName(), keyStat.getKey()) + "'>Ignore</a>");
      
      writer.endProps();
      
      writer.startProps();

      // most recent stack first
      for (int istack = nbrOfCalls - 1; istack >= 0 && stacks != null; istack--)
      {
        // Walks the array from the end, relying on the map's value order to put the most recent
        // trace last.
        TimedStackTrace timedStackTrace = (TimedStackTrace)stacks[istack];
        // The per-call duration is printed as a raw double, without the three-decimal or
        // one-decimal formatting used elsewhere.
        writer.prop("Duration", (timedStackTrace.getTimePerCall() / CONVERT_TO_MILLIS) + " ms");
        writer.prop("Time", BAbsTime.make(timedStackTrace.getCurrentTimeMillis()).toString(SHOW_MILLIS));

        StringWriter stringWriter = new StringWriter();   
        PrintWriter printWriter = new PrintWriter( stringWriter );   
        // Skip the first 4 printed lines
        timedStackTrace.getStack().printStackTrace( printWriter );
        String[] printedLines = TextUtil.split(stringWriter.toString(), '\n');
        for (int sIndex = 4; sIndex < printedLines.length; sIndex++)
        {
          writer.prop("", printedLines[sIndex]);
        }
      }
      writer.endProps();
    }
  }
  
  /**
   * Truncates long text for table cells. A 100-character key shows its first 87 characters plus
   * "...", 90 characters in all. Null is returned unchanged.
   */
  static String toDisplayString(String input)
  {
    if (input== null) return null;
    
    // Limit length
    int maxLength = 87;
    if (input.length() > maxLength)
      return input.substring(0, maxLength) + "...";
    
    return (input);
  }

  /**
   * Values below 1.0, including negatives, use three decimals, so 0.25 shows as "0.250". Values
   * from 1.0 up use one decimal, so 12.34 shows as "12.3". Longer integer parts are still printed
   * in full, so 1234.5 shows as "1234.5".
   */
  static String toDisplayString(double value)
  {
    DecimalFormat decimalFormat = new DecimalFormat("0.000");
    if (value >= 1.0)
     decimalFormat = new DecimalFormat("##.0");
    return decimalFormat.format(value);
  }

  /**
   * Page for one function. It shows a table of that function's keys, sorted by total time with
   * ignored keys skipped, followed by the function's own totals and its Reset All and Ignore All
   * links.
   */
  public static class KeySpy extends SpyDir
  {
    private DiagnosticStats stats;
    
    public KeySpy(DiagnosticStats stats)
    {
      this.stats = stats;
    }

    public void write(SpyWriter parabaja) 
    {
      long totalKeys = 0;
      long totalRunTime = DiagnosticUtil.getDiagnosticDuration();
      // When the function has no key usage map, the key table is skipped and only the heading and
      // totals are written.
      if (stats.getKeyUsage() != null)
      {
        parabaja.w("<h4>Keys for " + stats.getFunctionName() + "</h4>");

        parabaja.startTable(true);
        parabaja.w("<tr>").thTitle("Key").thTitle("Total Time (ms)").thTitle("avg per call (ms)").thTitle("Count").thTitle("Runtime %").thTitle("").thTitle("").thTitle("").w("</tr>");

        Iterator it = entriesForKeyStatSortedByValues(stats.getKeyUsage()).iterator();
        while (it.hasNext()) {
          Entry pairs = (Entry)it.next();
          KeyStat keyStats = (KeyStat)pairs.getValue();
          if (keyStats.getIgnore()) {
            continue;
          }
          // Only keys that are not ignored are counted, and this count is what Unique Keys
          // reports.
          totalKeys++;

          double avgTimePerCall = keyStats.getTotalTime() / CONVERT_TO_MILLIS / keyStats.getCallCount();
          // Kept as fractional milliseconds here, whereas the function totals below are truncated
          // for BRelTime.
          double totalTime = (keyStats.getTotalTime()/CONVERT_TO_MILLIS);
          double runTime = (totalTime*100)/totalRunTime;
          
          parabaja.w("<tr>");
          parabaja.w("<td align='left' nowrap='true'>").w(toDisplayString(keyStats.getKey())).w("</td>");
          parabaja.w("<td align='left' nowrap='true'>").w(toDisplayString(totalTime)).w("</td>");
          parabaja.w("<td align='left' nowrap='true'>").w(toDisplayString(avgTimePerCall)).w("</td>");
          parabaja.w("<td align='left' nowrap='true'>").w(keyStats.getCallCount()).w("</td>");
          parabaja.w("<td align='left' nowrap='true'>").w(toDisplayString(runTime)).w("</td>");

          // The Details link carries no CSRF token, because find checks a token only for reset,
          // ignore, resetAll and pause.
          parabaja.w("<td align='left' nowrap='true'>").w("<a href='../" + encodeChildPage("details", keyStats.getFunctionName(), keyStats.getKey()) + "'>Details</a>").w("</td>");
          
          parabaja.w("<td align='left' nowrap='true'>").w("<a href='../" + encodeChildPage(SpyWriter.addCsrfToken("reset"), keyStats.getFunctionName(), keyStats.getKey()) + "'>Reset</a>").w("</td>");
          
          parabaja.w("<td align='left' nowrap='true'>").w("<a href='../" + encodeChildPage(SpyWriter.addCsrfToken("ignore"), keyStats.getFunctionName(), keyStats.getKey()) + "'>Ignore</a>").w("</td>");
          
          parabaja.w("</tr>\n"); 
        }
        parabaja.endTable();
      }
      else
      {
        // provide details since there aren't any key usages
        parabaja.w("<h4>Details for " + stats.getFunctionName() + "</h4>");
      }

      // Averaged over the function's call count rather than over any key's count. A count of 0
      // gives NaN or Infinity.
      double avgTimePerCall = stats.getTotalTime() / CONVERT_TO_MILLIS / stats.getFunctionCalls();
      long totalTime = (long)(stats.getTotalTime()/CONVERT_TO_MILLIS);
      double runTime = (totalTime*100.0)/totalRunTime;
      parabaja.startProps();
      parabaja.prop("Function", stats.getFunctionName());
      parabaja.prop("Total Time", BRelTime.make(totalTime));
      parabaja.prop("avg per call (ms)", toDisplayString(avgTimePerCall));
      parabaja.prop("Runtime %", toDisplayString(runTime));
      if (stats.getKeyUsage() != null)
        parabaja.prop("Unique Keys", "" + totalKeys);

      // add action to reset individual function
      parabaja.prop("", "<a href='../" + encodeChildPage(SpyWriter.addCsrfToken("reset"), stats.getFunctionName(), null) + "'>Reset All</a>");

      // Passing a null key leaves the key segment out of the link, so find gets no KeyStat and the
      // ResetSpy acts on the whole function.
      parabaja.prop("", "<a href='../" + encodeChildPage(SpyWriter.addCsrfToken("ignore"), stats.getFunctionName(), null) + "'>Ignore All</a>");
      
      parabaja.endProps();
    }
    
    
    
    public String getTitle() {return "Keys";}
  }

  /**
   * Builds a link name of the form prefix.function.key, leaving out any null part. For example,
   * ("keys", "f", null) gives "keys.f". The function and key are SlotPath-escaped so that a dot
   * inside them cannot split the name. The prefix is appended as it is, and both find and
   * regenerateNameWithCsrfToken treat everything before the first dot as the action.
   */
  static String encodeChildPage(String prefix, String functionName, String key)
  {
    StringBuilder str = new StringBuilder();
    str.append(prefix);
    if (functionName != null)
      str.append(".").append(SlotPath.escape(functionName));
    if (key != null)
      str.append(".").append(SlotPath.escape(key));
    return (str.toString());
  }

  /**
   * Confirmation page that shows the action title and a link back to the parent page.
   */
  public static class ActionSpy extends SpyDir
  {
    private String title;
    
    public ActionSpy(String title)
    {
      this.title = title;
    }
    
    public String getTitle()
    {
      return title;
    }

    public void write(SpyWriter parabaja)
    {
      parabaja.startProps(title);
      parabaja.prop("", "<a href='..'>Return</a>");
      parabaja.endProps();
    }
  }
  
  /**
   * Performs a reset or ignore each time it is written, then shows the ActionSpy confirmation.
   * Rendering the page again repeats the action.
   */
  public static class ResetSpy extends ActionSpy
  {
    private KeyStat keyStat;
    private String functionName;
    private boolean ignore;
    
    /**
     * Defaults to a reset rather than an ignore.
     */
    public ResetSpy(String title, String functionName, KeyStat keyStats)
    {
     this(title, functionName, keyStats, false);
    }
    
    public ResetSpy(String title, String functionName, KeyStat keyStats, boolean ignore)
    {
      super(title);
      this.keyStat = keyStats;
      this.functionName = functionName;
      this.ignore = ignore;
    }

    public void write(SpyWriter parabaja)
    {
      // A missing key and function means everything is reset. A function alone acts on the whole
      // function. A KeyStat acts on that key only, using the KeyStat's own function name rather
      // than the functionName field.
      if (keyStat == null && functionName == null)
      {
        // reset all
        DiagnosticUtil.reset();
      }
      else if (keyStat == null)
      {
        if (ignore)
          DiagnosticUtil.ignoreFunction(functionName);
        else
          DiagnosticUtil.resetFunction(functionName);
      }
      else
      {
        if (ignore)
          DiagnosticUtil.ignoreKey(keyStat.getFunctionName(), keyStat.getKey()); 
        else
          DiagnosticUtil.resetKey(keyStat.getFunctionName(), keyStat.getKey());
      } 
      super.write(parabaja);
      
    }
  }

  public static class SummaryPage extends SpyDir
  {

    /**
     * Registers the pause child. Its write renders the confirmation first and then calls
     * DiagnosticUtil.pause.
     */
    public SummaryPage()
    {
      ActionSpy pauseSpy = new ActionSpy("Pause Diagnostics")
      {
        @Override
        public void write(SpyWriter parabaja)
        {
          super.write(parabaja);
          DiagnosticUtil.pause();
        }
      };
      add("pause", pauseSpy);
    }
        
    /**
     * Splits the requested name on dots into an action, an unescaped function name and an
     * unescaped key; "details.f.k" gives action "details", function "f" and key "k". Pages are
     * built fresh from the current stats. Any name that matches no case falls through to the
     * children added to this page.
     */
    @Override
    public Spy find(String slotCode)
    {
      String action = null, functionName = null, key = null;
      String[] slots = TextUtil.split(slotCode, '.');
      if (slots.length > 0) action = slots[0];
      if (slots.length > 1) functionName = SlotPath.unescape(slots[1]);
      if (slots.length > 2) key = SlotPath.unescape(slots[2]);

      // Checked before the stats lookup because resetAll needs no function name.
      if (action != null && SpyWriter.verifyNameAndCsrfToken(action,  "resetAll"))
        return new ResetSpy("Reset All", null, null);

      Map map = DiagnosticUtil.getAllStats();
      DiagnosticStats stats = (DiagnosticStats)map.get(functionName);
      // A keys page is returned only for a function that has stats. An unknown function falls
      // through to the later checks.
      if (action != null && action.equals("keys") && stats != null)
      {
        // provide keys for function
        return new KeySpy(stats);
      }
      
      KeyStat keyStats = null;
      if (stats != null)
      { 
        if (stats.getKeyUsage() != null)
          keyStats = (KeyStat)stats.getKeyUsage().get(key);
        if (action != null && action.equals("details") && keyStats != null)
        {
          // provide details for key
          return new DetailSpy(keyStats);
        }
        // Reset and ignore need a verified token. If the key is absent or unknown, keyStats stays
        // null and the ResetSpy acts on the whole function.
        if (action != null && (SpyWriter.verifyNameAndCsrfToken(action,  "reset") || SpyWriter.verifyNameAndCsrfToken(action,  "ignore")))
        {
          boolean ignore = SpyWriter.verifyNameAndCsrfToken(action,  "ignore");
          String title = ignore ? "ignore" : "reset";
          return new ResetSpy(title + " " + functionName + " " + key, functionName, keyStats, ignore);
        }
      }
      
      // Pause is verified against the whole name, so it matches only when the name has no function
      // or key part.
      if (SpyWriter.verifyNameAndCsrfToken(slotCode,  "pause"))
      {
        return super.find("pause");
      }

      return super.find(slotCode);
   }
   
    /**
     * Writes one row per function, ordered by total time, followed by a property block giving the
     * run state, the times, the limits and the reset and pause links.
     */
    public void write(SpyWriter parabaja) throws Exception
    { 
      long totalRunTime = DiagnosticUtil.getDiagnosticDuration();
      long totalTime = 0;
      
      Map map = DiagnosticUtil.getAllStats();
      // An empty stats map replaces the table with a message and, unless diagnostics are paused,
      // sets the state to Available.
      boolean noStats = (map.size() == 0);
      if (!noStats)
      {
        parabaja.startTable(true);
        // Print header info
        parabaja.w("<tr>").thTitle("Function").thTitle("Total Time").thTitle("avg per call (ms)").thTitle("Runtime %").thTitle("Count");
        // The two key columns appear only when key usage tracking has a positive limit.
        if (DiagnosticStats.MAX_KEY_USAGES > 0)
          parabaja.thTitle("Highest Key Count").thTitle("Highest Key");
        parabaja.w("</tr>");

        Iterator it = entriesForDiagStatSortedByValues(map).iterator();
        while (it.hasNext())
        {
          Entry pairs = (Entry)it.next();
          String functionName = (String)pairs.getKey();
          DiagnosticStats stats = (DiagnosticStats) map.get(functionName);
       
          long highestKeyUsageCount = 0;
          String highestKey = null;
          // Finds the non-ignored key with the most calls. Because the test is a strict '>', the
          // first key reached wins a tie. If no key qualifies, the key stays null and the count
          // stays 0.
          if (stats.getKeyUsage() != null)
          {
            Object[] keyStats = stats.getKeyUsage().values().toArray();
            for(int i = 0, length = keyStats.length; i < length; i++) {
              KeyStat k = (KeyStat)keyStats[i];
              if (k.getIgnore()) {
                continue;
              }
              long nbrCalls = k.getCallCount();
              if (nbrCalls > highestKeyUsageCount)
              {
                highestKeyUsageCount = nbrCalls;
                highestKey = k.getKey();
              }
            }
          }
          // Truncated to whole milliseconds before being summed into totalTime. For example,
          // totals of 300 ms and 200 ms over a 1,000 ms run give an overall Runtime % of 50.
          long runningTime = (long)(stats.getTotalTime()/CONVERT_TO_MILLIS);
          
          double avgTimePerCall = stats.getTotalTime() / CONVERT_TO_MILLIS / stats.getFunctionCalls();
          double runTime = (runningTime * 100.0)/totalRunTime;
          totalTime += runningTime;
          
          // "none" is shown when no key qualified or the top key is an empty string.
          String key = "none";
          if (highestKey != null && highestKey.length() > 0)
          {
            key = highestKey;
          }
          parabaja.w("<tr>");
          parabaja.w("<td align='left' nowrap='true'>").w(functionName).w("</td>");
          parabaja.w("<td align='left' nowrap='true'>").w(BRelTime.make(runningTime)).w("</td>");
          parabaja.w("<td align='left' nowrap='true'>").w(toDisplayString(avgTimePerCall)).w("</td>");
          parabaja.w("<td align='left' nowrap='true'>").w(toDisplayString(runTime)).w("</td>");
          // These links have no '../' because the summary page is their direct parent, unlike the
          // links on the child pages.
          parabaja.w("<td align='left' nowrap='true'>").w("<a href='" + encodeChildPage("keys", stats.getFunctionName(), null) + "'>" + stats.getFunctionCalls() + "</a>").w("</td>");
          if (stats.getKeyUsage() != null && DiagnosticStats.MAX_KEY_USAGES > 0)
          {
            if (highestKeyUsageCount > 0)
            {
              parabaja.w("<td align='left' nowrap='true'>").w("<a href='" + encodeChildPage("details", stats.getFunctionName(), highestKey) + "'>" + highestKeyUsageCount + "</a>").w("</td>");
            }
            else
              parabaja.w("<td align='left' nowrap='true'>").w(highestKeyUsageCount).w("</td>");

            parabaja.w("<td align='left' nowrap='true'>").w(key).w("</td>");
          }
          
          parabaja.w("</tr>\n"); 
         }
        parabaja.endTable();
      }
      else
      {
        parabaja.w("<b>No Diagnostic Information Collected</b>");
      }
      double runTime = (totalTime*100.0)/totalRunTime;
      String state = "Running";
      // A nonzero stop time means diagnostics are paused, and this takes precedence over
      // Available.
      if (DiagnosticUtil.getDiagnosticStop() != 0)
      {
        state = "Paused";
      }
      else if (noStats )
      {
        state = "Available";
      }
      parabaja.startProps("Diagnostics Summary");
      parabaja.prop("State", state);
      parabaja.prop("Start Time", BAbsTime.make(DiagnosticUtil.getDiagnosticStart()).toString(SHOW_MILLIS));
      if (DiagnosticUtil.getDiagnosticStop() != 0)
      {
        parabaja.prop("Stop Time", BAbsTime.make(DiagnosticUtil.getDiagnosticStop()).toString(SHOW_MILLIS));
      }
      parabaja.prop("Runtime Duration", BRelTime.make(totalRunTime));
      parabaja.prop("Runtime %", toDisplayString(runTime));
      parabaja.prop("Keys   Limit", DiagnosticStats.MAX_KEY_USAGES);
      parabaja.prop("Stacks Limit", DiagnosticStats.MAX_TIMED_STACKS);
      String mode = "runnable";
      if (DiagnosticStats.INCLUDE_WAIT_TIME)
        mode = "runnable and wait time";
      parabaja.prop("Mode", mode);
      // Goes through parabaja.href with a fresh token, so the link passes the verification in
      // find.
      parabaja.prop("", "<a href='" + parabaja.href(SpyWriter.addCsrfToken("resetAll")) + "'>Reset Diagnostics</a>");
      
      // The Pause link is hidden once a stop time is set.
      if (DiagnosticUtil.getDiagnosticStop() == 0)
        parabaja.prop("", "<a href='" + parabaja.href(SpyWriter.addCsrfToken("pause")) + "'>Pause Diagnostics</a>");
      parabaja.endProps();
    }

    /**
     * Only the action part before the first dot is passed to the superclass for a new token, and
     * the rest is appended back unchanged. For example, a name ending in ".f.k" keeps ".f.k" after
     * its regenerated action.
     */
    @Override
    public String regenerateNameWithCsrfToken(String name) {
      String slot = name;
      String subslots = "";
      int firstDot = name.indexOf('.');
      if (firstDot >= 0) {
        slot = name.substring(0, firstDot);
        subslots = name.substring(firstDot);
      }
      return super.regenerateNameWithCsrfToken(slot) + subslots;
    }
  }
  
  /**
   * Delegates to initSpy.
   */
  public static void postInit()
  {
    initSpy();
  }

  public static void initSpy()
  {
    // Registers a new SummaryPage under the name "diagnosticManager".
    Nre.spySysManagers.add("diagnosticManager", new SummaryPage());
  }
}
