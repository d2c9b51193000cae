/*
 * Formats BAbsTime and BTime values as text by compiling a pattern string into an array of integer
 * codes and then walking those codes under a bitmask that decides which fields (date, time,
 * seconds, millis, zone) appear. The public static entry points read the context's TimeZone and
 * show* facets into that mask. They then get a compiled formatter from make, which picks the
 * pattern from the timeFormat facet, then the process-wide default, then the lexicon, then a fixed
 * pattern, and caches it by pattern string. Literal separators are written only before a shown
 * field that follows another shown field, so leading, trailing and hidden-adjacent separators drop
 * out.
 */
package com.tridium.util;

import java.util.Calendar;
import java.util.HashMap;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;

public class TimeFormat
{
  /////////////////////////////////////////////////////////////////
  // Format
  /////////////////////////////////////////////////////////////////
  
  public static String format(BAbsTime v, String pattern, Context cx)
  {
    // The pattern is added as the timeFormat facet alongside the context's facets, and the
    // combined facets object is then passed on as the context, so its show* and TimeZone facets
    // still take effect.
    BFacets f = cx.getFacets();
    f = BFacets.make(f, BFacets.make(TIME_FORMAT, BString.make(pattern)));
    return format(v, f);
  }
  
  public static String format(BAbsTime v, String pattern)
  {
    BFacets f = BFacets.make(TIME_FORMAT, BString.make(pattern));
    return format(v, f);
  }

  public static String format(BAbsTime v, Context cx)
  {
    v = toTimeZone(v, cx);
    // The default mask leaves out SHOW_SECONDS, so a pattern's ss field only appears when a
    // showSeconds or showMilliseconds facet is true.
    int mask = toShowMask(SHOW_DATE | SHOW_TIME | SHOW_ZONE, cx);
    mask = normalizeShowMask(mask);
    return make(cx).format(v, mask, cx);
  }

  public static String formatTime(BAbsTime v, Context cx)
  {
    v = toTimeZone(v, cx);
    // SHOW_TIME is forced on after the facets are read, so a showTime=false facet cannot blank a
    // time-only result; the date is always cleared.
    int mask = toShowMask(SHOW_TIME, cx) | SHOW_TIME;
    mask = mask & ~SHOW_DATE;
    mask = normalizeShowMask(mask);

    return make(cx).format(v, mask, cx);
  }

  public static String formatDate(BAbsTime v, Context cx)
  {
    v = toTimeZone(v, cx);

    // SHOW_DATE is forced on and SHOW_TIME cleared, so normalizeShowMask also removes seconds,
    // millis and zone.
    int mask = toShowMask(SHOW_DATE, cx)  | SHOW_DATE;
    mask = mask & ~SHOW_TIME;
    mask = normalizeShowMask(mask);

    return make(cx).format(v, mask, cx);
  }

  public static String format(BTime v, Context cx)
  {
    // A BTime carries no date, so date and zone bits are always cleared; with a showTime=false
    // facet every field is hidden and the result is empty.
    int mask = toShowMask(SHOW_TIME, cx);
    mask = mask & ~SHOW_DATE;
    mask = mask & ~SHOW_ZONE;
    mask = normalizeShowMask(mask);

    return make(cx).format(v, mask, cx);
  }
  
  public static int[] pattern(Context cx)
  {
    // Unlike the format methods, this mask is not normalized, so seconds or zone codes can remain
    // even when time is turned off.
    int mask = toShowMask(SHOW_DATE | SHOW_TIME | SHOW_ZONE, cx);
    return make(cx).pattern(mask);
  }

  /////////////////////////////////////////////////////////////////
  // Default Pattern
  /////////////////////////////////////////////////////////////////
  
  public static void setDefaultPattern(String pattern)
  {
    // A blank or whitespace-only pattern is stored as null, so make falls through to the lexicon
    // entry.
    if (pattern != null) 
    {
      pattern = pattern.trim();
      if (pattern.length() == 0) pattern = null;
    }
    defaultPattern = pattern;
  }

    
  /////////////////////////////////////////////////////////////////
  // Time Zone
  /////////////////////////////////////////////////////////////////
  
  /**
   * If context specifies a tz facet, then convert the given time.
   */
  private static BAbsTime toTimeZone(BAbsTime t, Context cx)
  {
    if (cx != null)
    {
      // The time zone facet key is "TimeZone", distinct from the "timeFormat" key read by make.
      BTimeZone tz = (BTimeZone)cx.getFacet("TimeZone");
      if (tz != null) return BAbsTime.make(t, tz);
    }
    return t;
  }
  
  
  /////////////////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////////////////
  
  static TimeFormat make(Context cx)
  {
    String s = null;
    if (cx != null) 
    {
      BObject timeFormat = cx.getFacet("timeFormat");
      if (timeFormat != null) s = timeFormat.toString();
    }

    // The pattern is chosen in order: timeFormat facet, default pattern, baja lexicon timeFormat
    // entry, fallbackPattern; each empty or missing source passes to the next, so the string
    // handed on is never empty.
    if (s == null || s.length() == 0) s = defaultPattern;
    
    if (s == null || s.length() == 0)
    {
      s = Lexicon.make(Sys.getBajaModule(), cx).get("timeFormat");
    }
    
    if (s == null || s.length() == 0) 
    {
      System.out.println(
        "ERROR: Missing baja:timeFormat lexicon entry");
      s = fallbackPattern;
    }

    // Each distinct pattern string is compiled once and shared; the lock on cache covers both the
    // lookup and the insert, so two threads cannot compile the same string twice.
    synchronized (cache)
    {
      TimeFormat fmt = cache.get(s);
      if (fmt == null)
      {
        fmt = new TimeFormat(s);
        cache.put(s, fmt);
      }
      return fmt;
    }
  }
  
  /**
   * Compiles the pattern by run-length grouping, turning each run of one character into a single
   * code from toCode. For fallbackPattern this gives 15 codes: DAY_2, '-', MON_TAG, '-', YEAR_2, '
   * ', HOUR_12_1, ':', MIN, ':', SEC, ' ', AM_PM, ' ', ZONE_TAG. The string must be non-empty,
   * because charAt(0) is read before the loop.
   */
  TimeFormat(String s)
  {
    if (s == null) s = fallbackPattern;
    
    int n = s.length();
    int[] temp = new int[n];
    int cur = 0;
    int dup = 0;
    char prev = s.charAt(0);

    for(int i=1; i<n; ++i)
    {
      char x = s.charAt(i);
      if (prev == x)
      {
        ++dup;
        continue;
      }

      // new char...
      temp[cur++] = toCode(prev, dup+1);
      prev = x;
      dup = 0;
    }
    // The last run has no following different character to trigger it, so it is flushed after the
    // loop.
    temp[cur++] = toCode(prev, dup+1);
    
    this.pattern = new int[cur];
    System.arraycopy(temp, 0, this.pattern, 0, cur);
  }
  
  /**
   * Run length selects the variant: M→MON_1, MM→MON_2, MMM→MON_TAG, four or more→MON; YYY counts
   * as YEAR_4. For m, s, a, z, Z and w the length is ignored, and for literals it is dropped too,
   * so "--" compiles to one '-'.
   */
  int toCode(int c, int dup)
  {
    switch(c)
    {
      case 'M':
        switch(dup)
        {
          case 1: return MON_1;
          case 2: return MON_2;
          case 3: return MON_TAG;
          default: return MON;
        }
      case 'D':
        switch(dup)
        {
          case 1: return DAY_1;
          default: return DAY_2;
        }
      case 'Y':
        return dup <= 2 ? YEAR_2 : YEAR_4;
      
      case 'h':
        switch(dup)
        {
          case 1: return HOUR_12_1;
          default: return HOUR_12_2;
        }
        
      case 'H':
        switch(dup)
        {
          case 1: return HOUR_24_1;
          default: return HOUR_24_2;
        }
      
      case 'm': return MIN;
      case 's': return SEC;
      case 'a': return AM_PM;
      case 'z': return ZONE_TAG;
      case 'Z': return ZONE_OFFSET;
    
      case 'W':
        switch(dup)
        {
          case 1: return WEEK_1;
          default: return WEEK_2;
        }
      
      case 'w': return WEEK_YEAR;
        
      // use codes of literals themselves
      default: return c;
    }
  }
  
  
  /////////////////////////////////////////////////////////////////
  // Format
  /////////////////////////////////////////////////////////////////
  
  int[] pattern(int mask)
  {
    // Filters the compiled codes by mask the same way format does, but keeps only the last literal
    // seen before a shown field.
    int n = pattern.length;
    int[] buf = new int[n];
    int pos = 0;
    int next = -1;
    int usedPos = 0;
    for(int i=0; i<n; ++i)
    {
      int code = pattern[i];
      
      if (code >= SHOW.length) // literal
      {
        next = code; 
        continue;
      }
        
      if ((SHOW[code] & mask) == 0) 
      { 
        next = -1; 
        continue; 
      }
      
      // usedPos rises twice per shown field, so the test fails only at the first shown field; this
      // drops any literal that comes before it.
      if (++usedPos > 1 && next != -1) 
      {
        buf[pos++] = next;
        next = -1;
      }
        
      ++usedPos;
      buf[pos++] = code;
    }
    
    int[] r = new int[pos];
    System.arraycopy(buf, 0, r, 0, pos); 
    return r;
  }  

  String format(BTime time, int mask, Context cx)
  {
    // No date is available, so placeholder date fields and a null time are passed; the callers'
    // masks always clear SHOW_DATE, so those placeholders and the null time are never read by date
    // or weekday codes.
    return format(null, 0, BMonth.january, 0, 
      time.getHour(), time.getMinute(), time.getSecond(), time.getMillisecond(), 
      BTimeZone.getLocal(), mask, cx);
  }
  
  String format(BAbsTime time, int mask, Context cx)
  {
    return format(time, time.getYear(), time.getMonth(), time.getDay(), 
      time.getHour(), time.getMinute(), time.getSecond(), time.getMillisecond(), 
      time.getTimeZone(), mask, cx);
  }
  
  String format(BAbsTime time, int year, BMonth month, int day, 
    int hour, int minute, int second, int ms, BTimeZone tz, int mask, Context cx)
  {
    // BMonth ordinals are zero-based, so january becomes 1.
    int monNum = month.getOrdinal()+1;
    
    int[] pat = this.pattern;
    int n = pat.length;
    StringBuffer buf = new StringBuffer(n*4);
    int next1 = -1;
    int next2 = -1;
    int usedPos = 0;
    for(int i=0; i<n; ++i)
    {
      int code = pat[i];
      
      if (code >= SHOW.length) // literal
      {
        // Only the first two literal codes after a field are kept; a third and later ones are
        // dropped, so ", " survives but " - " loses its trailing space.
        if (next1 == -1) next1 = code;
        else if (next2 == -1) next2 = code;  
        continue;
      }
      
      if ((SHOW[code] & mask) == 0) 
      {
        next2 = next1 = -1; 
        continue;
      }

      if (++usedPos > 1 && next1 != -1)
      { 
        buf.append((char)next1);
        if (next2 != -1) buf.append((char)next2);
        next2 = next1 = -1;
      }

      ++usedPos;
      switch(code)
      {
        case DAY_1: buf.append(day); break;
        case DAY_2: pad(buf, day); break;
        
        case MON: buf.append(month.toString(cx)); break;
        case MON_1: buf.append(monNum); break;
        case MON_2: pad(buf, monNum); break;
        case MON_TAG: buf.append(month.getShortDisplayTag(cx)); break;
        
        // Two-digit year: 2007 % 100 = 7, padded to "07".
        case YEAR_2: pad(buf, year % 100); break;
        case YEAR_4: buf.append(year); break;
          
        // Hour 0 prints as 12, 13 as 1, and 12 stays 12 because it is not greater than 12.
        case HOUR_12_1: 
          if (hour == 0) buf.append("12");
          else buf.append(hour > 12 ? hour-12 : hour); 
          break;
          
        case HOUR_12_2: 
          if (hour == 0) buf.append("12");
          else pad(buf, hour > 12 ? hour-12 : hour); 
          break;
          
        case HOUR_24_1: buf.append(hour); break;
        case HOUR_24_2: pad(buf, hour); break;
        case MIN: pad(buf, minute); break;
        case SEC: 
          pad(buf, second); 
          // Milliseconds are padded to three digits: 7 → ".007", 45 → ".045".
          if ((mask & SHOW_MILLIS) != 0)
          {
            buf.append('.');
            if (ms < 10) buf.append('0');
            if (ms < 100) buf.append('0');
            buf.append(ms);
          }
          break;
        
        case AM_PM: buf.append(hour < 12 ? "AM" : "PM"); break;
        case ZONE_TAG: buf.append(tz.getShortDisplayName(time, cx)); break;
        case ZONE_OFFSET: 
          // A BTime has no instant, so the zone's base UTC offset is used instead of the offset in
          // effect at the instant.
          int offset = time != null ? time.getTimeZoneOffset() :
                                      tz.getUtcOffset();
          if (offset == 0) buf.append('Z');
          else
          {
            // Offset is in milliseconds: 19800000 gives hrs 5 and mins 30, printed "+05:30";
            // -18000000 prints "-05:00"; zero prints "Z".
            int hrs = Math.abs(offset/3600000);
            int mins = Math.abs((offset%3600000)/60000);
            
            if (offset<0) buf.append('-');
            else buf.append('+');
            
            if (hrs<10)buf.append('0');
            buf.append(hrs).append(":");
            if (mins<10)buf.append('0');
            buf.append(mins);
          }
          break;
        
        case WEEK_1: buf.append(time.getWeekday().getShortDisplayTag(cx)); break;
        case WEEK_2: buf.append(time.getWeekday().getDisplayTag(cx)); break;
        
        case WEEK_YEAR: 
          // Week of year comes from a Calendar built with the value's zone and the context, so the
          // week numbering follows that calendar's rules.
          Calendar c = BAbsTime.makeCalendar(year, month, day, hour, minute, second, ms, tz, cx);
          buf.append(c.get(Calendar.WEEK_OF_YEAR));
          break;
      }
      // Held literals are cleared after each printed field, so separators only ever join adjacent
      // shown fields.
      next2 = next1 = -1;
    }
    
    return buf.toString();
  }
  
  /**
   * Pads to two digits only for values below 10.
   */
  static void pad(StringBuffer buf, int x)
  {
    if (x < 10) buf.append('0');
    buf.append(x);
  }
  
  static int toShowMask(int defVal, Context cx)
  {
    // Each show* facet that is a BBoolean sets or clears its bit; absent or non-boolean facets
    // leave the default bit as given.
    int mask = defVal;
    if (cx != null)
    {
      BFacets f = cx.getFacets();
      mask = mask(mask, f, "showDate", SHOW_DATE);
      mask = mask(mask, f, "showTime", SHOW_TIME);
      mask = mask(mask, f, "showSeconds", SHOW_SECONDS);
      mask = mask(mask, f, "showMilliseconds", SHOW_MILLIS);
      mask = mask(mask, f, "showTimeZone", SHOW_ZONE);
    }
    return mask;
  }

  static int mask(int mask, BFacets f, String name, int flag)
  {
    BObject obj = f.getFacet(name);
    // The else belongs to the inner if, so a false boolean clears the flag.
    if (obj instanceof BBoolean)
      if (((BBoolean)obj).getBoolean()) 
        mask |= flag;
      else
        mask = mask & ~flag;
    return mask;
  }
  
  static int normalizeShowMask(int mask)
  {
    // Seconds, millis and zone only make sense with a time, so they are cleared when SHOW_TIME is
    // off.
    if ((mask & SHOW_TIME) == 0)
      mask &= ~(SHOW_SECONDS | SHOW_MILLIS | SHOW_ZONE); 
    return mask;
  }
  
  public static String patternToString(int code)
  {
    // Maps a code back to its pattern text; anything past the table is a literal character, and
    // code 0 prints "?".
    if (code < PATTERNS.length) return PATTERNS[code];
    return "" + (char)code;
  }
  
  public static String patternToString(int[] code)
  {
    StringBuffer buf = new StringBuffer();
    for(int i=0; i<code.length; ++i)
      buf.append(patternToString(code[i])); 
    return buf.toString();
  }
  
  
  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////
  
  static final int SHOW_DATE =    0x01;
  static final int SHOW_TIME =    0x02;
  static final int SHOW_SECONDS = 0x04;
  static final int SHOW_MILLIS =  0x08;
  static final int SHOW_ZONE =    0x10;
  
  /**
   * Indexed by field code and giving the mask bit that shows it; any code not below its length is
   * treated as a literal. SEC is shown by either the seconds or the millis bit.
   */
  static final int[] SHOW = 
  {
    0, // ?
    SHOW_DATE, // YEAR_2
    SHOW_DATE, // YEAR_4
    SHOW_DATE, // MON_1 
    SHOW_DATE, // MON_2
    SHOW_DATE, // MON_TAG
    SHOW_DATE, // DAY_1 
    SHOW_DATE, // DAY_2
    SHOW_TIME, // HOUR_12_1
    SHOW_TIME, // HOUR_12_2
    SHOW_TIME, // HOUR_24_1
    SHOW_TIME, // HOUR_24_2
    SHOW_TIME, // MIN
    SHOW_TIME, // AM_PM
    SHOW_SECONDS | SHOW_MILLIS, // SEC
    SHOW_ZONE, // ZONE_TAG
    SHOW_DATE, // WEEK_1
    SHOW_DATE, // WEEK_2
    SHOW_DATE, // MON
    SHOW_ZONE, // ZONE_OFFSET
    SHOW_DATE, // WEEK_YEAR
  };

  public static final int YEAR_2      = 1;
  public static final int YEAR_4      = 2;
  public static final int MON_1       = 3;
  public static final int MON_2       = 4;
  public static final int MON_TAG     = 5;
  /**
   * MON is numbered after WEEK_2, so the SHOW and PATTERNS tables list it at index 18 rather than
   * beside the other month codes.
   */
  public static final int MON         = 18;
  public static final int DAY_1       = 6;
  public static final int DAY_2       = 7;
  public static final int HOUR_12_1   = 8;
  public static final int HOUR_12_2   = 9;
  public static final int HOUR_24_1   = 10;
  public static final int HOUR_24_2   = 11;
  public static final int MIN         = 12;
  public static final int AM_PM       = 13;
  public static final int SEC         = 14;
  public static final int ZONE_TAG    = 15;
  public static final int WEEK_1      = 16;
  public static final int WEEK_2      = 17;
  public static final int ZONE_OFFSET = 19;
  public static final int WEEK_YEAR   = 20;

  private static String[] PATTERNS = 
  {
    // same indices as above
    "?",
    "YY",
    "YYYY",
    "M",
    "MM",
    "MMM",
    "D",
    "DD",
    "h",
    "hh",
    "H",
    "HH",
    "mm",
    "a",
    "ss", 
    "z",
    "W",
    "WW",
    "MMMM",
    "Z",
    "w",
  };

  /**
   * Guarded by synchronizing on itself in make; entries are added there and none are removed.
   */
  static HashMap<String, TimeFormat> cache = new HashMap<>();
  static String defaultPattern = null;
  final static String fallbackPattern = "DD-MMM-YY h:mm:ss a z";
  public static final String TIME_FORMAT = "timeFormat";
  
  /**
   * Compiled codes: field constants 1–20 or literal character values.
   */
  int[] pattern;
}
