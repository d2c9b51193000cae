package javax.baja.timezone;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTimeZone is a time zone: an id, the standard UTC offset, the
 * daylight saving rules and the display names.  A zone is made from its
 * definition: a fixed offset, or an offset with daylight savings between
 * two yearly DstRules and its own display names.  The zones of the time
 * zone database (TimeZoneDatabase, e.g. "America/New_York") are made
 * from the definitions it reads.
 * <p>
 * A zone is encoded as "id;offset" (fixed) or
 * "id;name;short;dstName;dstShort;offset;savings;start;end", offsets in
 * millis, rules in the DstRule encoding; ';', '|' and backslash in the
 * id and names are written as a backslash and two hex digits, so the
 * encoding can stand in a facets string.  A lone id decodes to the
 * database's zone of that id.
 */
public final class BTimeZone
  extends BSimple
  implements BIDataValue
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Get the database zone of the given id.
   *
   * @throws TimeZoneException if the database has no zone of that id.
   */
  public static BTimeZone getTimeZone(String id)
  {
    // The database answers null for an unknown id, and that is turned into an exception here.
    BTimeZone tz = TimeZoneDatabase.getTimeZone(id);
    if (tz == null) throw new TimeZoneException("Unknown time zone: " + id);
    return tz;
  }

  /**
   * Get the zone of the Java runtime's default zone: its database zone,
   * or a fixed zone of its standard offset if the database lacks it.
   */
  public static BTimeZone getLocal()
  {
    // getLocal never fails: it falls back when the database lacks the Java zone id.
    TimeZone def = TimeZone.getDefault();
    BTimeZone tz = TimeZoneDatabase.getTimeZone(def.getID());
    if (tz != null) return tz;
    // The fallback keeps only the raw offset, so it has no daylight saving time.
    return make(def.getID(), def.getRawOffset());
  }

  /**
   * Get a new Java UTC zone.
   */
  public static TimeZone getJavaUTCInstance()
  {
    // A new instance each call, because a SimpleTimeZone can be changed by its holder.
    return new SimpleTimeZone(0, "UTC");
  }

  /**
   * Make a zone with a fixed UTC offset, shared with earlier makes of
   * an equal zone.
   *
   * @param id the zone id.
   * @param utcOffset the offset from UTC in millis.
   */
  public static BTimeZone make(String id, int utcOffset)
  {
    return cache(makeIgnoringCache(id, utcOffset));
  }

  /**
   * Make a zone with a fixed UTC offset, not shared with other makes.
   */
  public static BTimeZone makeIgnoringCache(String id, int utcOffset)
  {
    // A fixed zone uses its id for all four names. Null rules mean no daylight saving time.
    return new BTimeZone(id, id, id, id, id, utcOffset, 0, null, null);
  }

  /**
   * Make a zone with daylight saving time, shared with earlier makes of
   * an equal zone.
   *
   * @param id the zone id.
   * @param name the display name in standard time.
   * @param shortName the short display name in standard time.
   * @param dstName the display name in daylight saving time.
   * @param dstShortName the short display name in daylight saving time.
   * @param utcOffset the standard offset from UTC in millis.
   * @param dstSavings the daylight saving in millis.
   * @param start the rule of the start of daylight saving time.
   * @param end the rule of the end of daylight saving time.
   */
  public static BTimeZone make(String id, String name, String shortName, String dstName, String dstShortName,
                               int utcOffset, int dstSavings, DstRule start, DstRule end)
  {
    return cache(makeIgnoringCache(id, name, shortName, dstName, dstShortName, utcOffset, dstSavings, start, end));
  }

  /**
   * Make a zone with daylight saving time, not shared with other makes.
   * The arguments are those of make.
   */
  public static BTimeZone makeIgnoringCache(String id, String name, String shortName, String dstName, String dstShortName,
                                            int utcOffset, int dstSavings, DstRule start, DstRule end)
  {
    // Both rules are required here. A null start would otherwise silently make a fixed zone in the
    // constructor.
    if (start == null || end == null) throw new NullPointerException("dst rule");
    return new BTimeZone(id, name, shortName, dstName, dstShortName, utcOffset, dstSavings, start, end);
  }

  /**
   * Keep the zone under its id, or return the kept one if equal.
   */
  private static BTimeZone cache(BTimeZone tz)
  {
    // madeZones is a plain HashMap, so every access holds its lock.
    synchronized (madeZones)
    {
      BTimeZone kept = madeZones.get(tz.id);
      // An unequal zone under the same id replaces the kept one. Later makes get the new zone,
      // while earlier callers keep theirs.
      if (kept != null && kept.equals(tz)) return kept;
      madeZones.put(tz.id, tz);
      return tz;
    }
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * No daylight saving time when start is null.
   */
  private BTimeZone(String id, String name, String shortName, String dstName, String dstShortName,
                    int utcOffset, int dstSavings, DstRule start, DstRule end)
  {
    // The id leads every encoding, and a lone id decodes through the database, so an id is
    // required.
    if (id == null || id.isEmpty()) throw new TimeZoneException("Time zone id required");
    this.id = id;
    // Null names fall back to the id.
    this.name = (name == null) ? id : name;
    this.shortName = (shortName == null) ? id : shortName;
    this.dstName = (dstName == null) ? id : dstName;
    this.dstShortName = (dstShortName == null) ? id : dstShortName;
    this.start = start;
    this.end = end;
    if (start == null)
    {
      // Without rules the savings argument is ignored and forced to 0, so the fixed encoding need
      // not carry it.
      this.dstSavings = 0;
      this.zone = new SimpleTimeZone(utcOffset, id);
    }
    else
    {
      this.dstSavings = dstSavings;
      try
      {
        // SimpleTimeZone checks the rule fields and throws IllegalArgumentException. That is
        // reported as a TimeZoneException naming the id.
        this.zone = new SimpleTimeZone(utcOffset, id,
          start.getCalendarMonth(), start.getCalendarDay(), start.getCalendarDayOfWeek(),
          start.getMillisOfDay(), start.getTimeMode(),
          end.getCalendarMonth(), end.getCalendarDay(), end.getCalendarDayOfWeek(),
          end.getMillisOfDay(), end.getTimeMode(),
          dstSavings);
      }
      catch (IllegalArgumentException e)
      {
        throw new TimeZoneException("Invalid time zone " + id + ": " + e.getMessage());
      }
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the standard (not daylight saving) offset from UTC in millis.
   */
  public int getUtcOffset()
  {
    return zone.getRawOffset();
  }

  /**
   * Get the Java zone of this zone; it is shared and must not be changed.
   */
  public TimeZone getJavaTimeZone()
  {
    // Cached zones share this instance across all callers, so any change would be seen by all of
    // them.
    return zone;
  }

  /**
   * Get the short display name in force at the time: the daylight
   * saving name if daylight saving time is in force then, else the
   * standard name.  With no time the standard name is given.
   */
  public String getShortDisplayName(BAbsTime time, Context cx)
  {
    // With a null time the standard name is answered. DST is judged by the Java zone at that
    // instant.
    boolean daylight = time != null && zone.inDaylightTime(new Date(time.getMillis()));
    return daylight ? dstShortName : shortName;
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  /**
   * The zone id.
   */
  public String toString(Context cx)
  {
    return id;
  }

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public String encodeToString()
  {
    // All the fields are final, so two threads racing here build the same string; volatile
    // publishes it.
    String s = string;
    if (s != null) return s;

    StringBuilder b = new StringBuilder();
    escapeField(b, id);
    if (start == null)
    {
      // The fixed form has two fields, for example id "Fixed" with offset 3600000 encodes as
      // "Fixed;3600000".
      b.append(';').append(zone.getRawOffset());
    }
    else
    {
      // This form has nine fields. Escaping keeps a ';' inside a name from changing the field
      // count on decode.
      b.append(';'); escapeField(b, name);
      b.append(';'); escapeField(b, shortName);
      b.append(';'); escapeField(b, dstName);
      b.append(';'); escapeField(b, dstShortName);
      b.append(';').append(zone.getRawOffset());
      b.append(';').append(dstSavings);
      // The DstRule string form must be one that DstRule.decode reads back.
      b.append(';').append(start);
      b.append(';').append(end);
    }
    s = b.toString();
    string = s;
    return s;
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      String[] f = splitFields(s, "Invalid time zone: ");
      // The field count picks the form: 1 is a lone database id, 2 is fixed, 9 is daylight saving.
      // Any other count is invalid.
      switch (f.length)
      {
        case 1: return getTimeZone(f[0]);
        // A bad number throws NumberFormatException, which the RuntimeException catch turns into
        // an IOException.
        case 2: return make(f[0], Integer.parseInt(f[1]));
        case 9: return make(f[0], f[1], f[2], f[3], f[4], Integer.parseInt(f[5]), Integer.parseInt(f[6]),
                            DstRule.decode(f[7]), DstRule.decode(f[8]));
        default: throw new IOException("Invalid time zone: " + s);
      }
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (RuntimeException e)
    {
      // Any runtime failure, such as a bad offset or rule, is reported as an IOException carrying
      // the whole text.
      throw new IOException("Invalid time zone: " + s, e);
    }
  }

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final Map<String, BTimeZone> madeZones = new HashMap<>();

  private final String id;
  private final TimeZone zone;
  private final String name;
  private final String shortName;
  private final String dstName;
  private final String dstShortName;
  private final int dstSavings;
  private final DstRule start;
  private final DstRule end;
  /**
   * The encoding is built once and kept, and it is read without a lock.
   */
  private volatile String string;

  /**
   * The UTC zone.
   */
  public static final BTimeZone DEFAULT = getTimeZone("UTC");
  public static final Type TYPE = Sys.loadType(BTimeZone.class);
}
