package com.tridium.timezone;

import java.io.IOException;

import javax.baja.sys.BMonth;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.DstRule;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;

/**
 * The TzXmlDecoder is used to decode time zone information from an XML representation.
 *
 */
public class TzXmlDecoder
{
  /**
   * <p>Converts a &lt;tz&gt; element to a time zone value and returns 
   * it.  The time zone is cached.
   * @param elem The &lt;tz&gt; element to be read.
   * @return The time zone this element describes.
   * @throws IOException 
   */
  public static BTimeZone getTimeZone(XElem elem) throws IOException
  {
    // Caching is on by default so equal ids resolve to one shared time zone.
    return getTimeZone(elem, true);
  }

  /**
   * @param elem The &lt;tz&gt; element to be read.
   * @param cache Should this time zone be cached (used to prevent having duplicate Time 
   *        zones for each user)?
   * @return The time zone this element describes.
   */
  public static BTimeZone getTimeZone(XElem elem, boolean cache) throws IOException
  {
    BTimeZone tz = null;
    
    String id = elem.get("id");
    // The offset is required; getRelTime throws an XException if it is missing or malformed.
    int offset = getRelTime("utcOffset", elem, true);
    
    String name = id;
    String shortName = id;
    String dstName = id;
    String dstShort = id;
    
    XElem display = elem.elem("display");
    if (display != null)
    {
      name = display.get("name", id);
      // Each short form falls back to its long form, so a display element with only name="Eastern"
      // also uses "Eastern" as the short name.
      shortName = display.get("short", name);
      // The DST name falls back to the id, not to the standard display name.
      dstName = display.get("dstName", id);
      dstShort = display.get("dstShort", dstName);
    }
    
    XElem dst = elem.elem("dst");
    // Without a dst element the zone has a fixed offset and ignores the display names.
    if (dst == null)
    {
      if (cache)
      {
        tz = BTimeZone.make(id, offset);
      }
      else
      {
        tz = BTimeZone.makeIgnoringCache(id, offset);
      }
    }
    else
    {
      // Inside a dst element, savings, start and end are all required.
      int savings = getRelTime("savings", dst, true);
      DstRule start = getRule("start", dst, true);
      DstRule end = getRule("end", dst, true);
      
      if (cache)
      {
        tz = BTimeZone.make(id, name, shortName, dstName, dstShort, offset, savings, start, end);
      }
      else
      {
        tz = BTimeZone.makeIgnoringCache(id, name, shortName, dstName, dstShort, offset, savings, start, end);        
      }
    }
    
    return tz;
  }
  
  /**
   * Gets a relative time value
   * @param name The name of the attribute.
   * @param elem The element being decoded.
   * @param required Is this attribute required?
   */
  public static int getRelTime(String name, XElem elem, boolean required)
  {
    String val = elem.get(name, null);
    if (val == null)
    {
      if (required)
      {
        throw new XException("Missing \"" + name + "\" attribute.", elem);
      }
      // Returns -1 when an optional attribute is absent, so -1 cannot be told apart from an
      // explicit value of -1.
      return -1;
    }
    try
    {
      if (val.endsWith("h"))
      {
        // A trailing "h" means hours and may be fractional: "-5.5h" gives -5.5*3600000 = -19800000
        // ms. Without the suffix the value is read as milliseconds.
        return (int) (Float.parseFloat(val.substring(0, val.length() - 1))*(60*60*1000));
      }
      else
      {
        return Integer.parseInt(val);
      }
    }
    catch(Exception e)
    {
      // Parse errors of any kind are reported as an XException naming the bad value.
      throw new XException("Invalid time format: " + val, elem);
    }
  }
  
  /**
   * Get a DST rule from an XML element, returning it.
   * @param name The name of the attribute to read.
   * @param elem The element containing the rule.
   * @param required Is this element required?
   * @return the DST rule defined by the element.
   * @throws IOException
   */
  public static DstRule getRule(String name, XElem elem, boolean required) throws IOException
  {
    DstRule result = null;

    int timeMode = -1;
    BTime time = null;
    
    int dayMode = -1;
    int dayNum = 0;

    int week = -1;

    BMonth month = null;
    BWeekday weekday = null;
    
    XElem elemrule = elem.elem(name);
    if (elemrule == null)
    {
      if (required)
      {
        throw new XException("Missing \"" + name + "\" element.", elem);
      }
    }
    else
    {
      // "time" is "hh:mm" optionally followed by a space and a time mode word; with no mode, mode
      // 0 is used.
      String val = elemrule.get( "time" );
      int space = val.indexOf(' ');
      if (space == -1)
      {
        time = parseTime(val);
        timeMode = 0;
      }
      else
      {
        time = parseTime(val.substring(0, space));
        timeMode = DstRule.decodeTimeMode(val.substring(space+1));
      }
     
      val = elemrule.get("month");
      month = (BMonth) BMonth.january.decodeFromString(val);
      
      val = elemrule.get("weekday", null);
      if (val != null)
      {
        weekday = (BWeekday) BWeekday.sunday.decodeFromString(val);
      }                  

      val = elemrule.get("week", null);
      if (val != null)
      {
        try
        {
          week = DstRule.decodeWeek(val);
        }
        catch(IllegalArgumentException iae)
        {
          throw new XException("Invalid week specification: " + val, elemrule);
        }
      }
      
      // day modes: 0 = exact, 1 = on or after, 2 = on or before
      val = elemrule.get("day", null);
      if (val != null)
      {
        // "15..." means on or after day 15, "...15" means on or before day 15, and a bare number
        // is an exact day.
        if (val.endsWith("..."))
        {
          dayNum = Integer.parseInt(val.substring(0, val.length()-3));
          dayMode = 1;
        }
        else if (val.startsWith("..."))
        {
          dayNum = Integer.parseInt(val.substring(3));
          dayMode = 2;
        }
        else
        {
          dayNum = Integer.parseInt(val);
          dayMode = 0;
        }
      }
      
      // With no day, the rule must name a week and a weekday, e.g. the second Sunday of the month.
      if (dayMode == -1)
      {
        if (week == -1)
        {
          throw new XException("Week is required if no day is specified.", elemrule);
        }
        
        if (weekday == null)
        {
          throw new XException("Weekday is required if no day is specified.", elemrule);
        }
        
        result = DstRule.makeWeekday(time, timeMode, week, weekday, month);
      }
      else if (dayMode == 0)
      {
        if (week != -1)
        {
          throw new XException("\"week\" is not a valid attribute for exact day rules.", elemrule);          
        }
        else if (weekday != null) 
        {
          throw new XException("\"weekday\" is not a valid attribute for exact day rules.", elemrule);                    
        }
        else
        {
          result = DstRule.makeExact(time, timeMode, month, dayNum);
        }
      }
      else if (dayMode == 1)
      {
        if (week != -1)
        {
          throw new XException("\"week\" is not a valid attribute for \"on or after\" rules.", elemrule);
        }
        else if (weekday == null)
        {
          throw new XException("\"weekday\" is a required attribute for \"on or after\" rules.", elemrule);
        }
        else
        {
          result = DstRule.makeOnOrAfter(time, timeMode, month, dayNum, weekday);
        }
      }
      else if (dayMode == 2)
      {
        if (week != -1)
        {
          throw new XException("\"week\" is not a valid attribute for \"on or before\" rules.", elemrule);
        }
        else if (weekday == null)
        {
          throw new XException("\"weekday\" is a required attribute for \"on or before\" rules.", elemrule);
        }
        else
        {
          result = DstRule.makeOnOrBefore(time, timeMode, month, dayNum, weekday);
        }
      }
      else
      {
        throw new XException("Invalid day mode: " + dayMode, elemrule);
      }
    }

    // Returns null only when the element is absent and not required.
    return result;
  }
  
  /**
   * Parses the supplied String for a {@link BTime}.
   * @param val A String of the form &lt;hour&gt;:&lt;minute&gt;
   * @return The parsed value
   */
  public static BTime parseTime(String val)
  {
    // Expects "hh:mm"; with no colon, substring(0, -1) throws StringIndexOutOfBoundsException.
    // Seconds and milliseconds are always 0.
    int colon = val.indexOf(':');
    return
      BTime.make(Integer.parseInt(val.substring(0, colon)), Integer.parseInt(val.substring(colon+1)), 0, 0 );
  }
}
