package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.baja.data.BIDataValue;
import javax.baja.timezone.BTimeZone;

import com.tridium.util.TimeFormat;

/**
 * BAbsTime is an immutable absolute time: milliseconds since the
 * Java epoch (1970-01-01T00:00:00Z) and the time zone in which its
 * calendar fields (year, month, day, hour ...) are read.
 * <p>
 * The string encoding is ISO 8601 with the zone's offset at that
 * time, e.g. "2024-01-31T23:59:59.123-05:00", or "null" for NULL.
 */
public final class BAbsTime
  extends BSimple
  implements BIComparable, BIDataValue
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Get the current time in the local time zone.
   */
  public static BAbsTime now()
  {
    return make(System.currentTimeMillis());
  }

  /**
   * Get the current time in the local time zone; same as now().
   */
  public static BAbsTime make()
  {
    return now();
  }

  /**
   * Make the time of the given Java epoch milliseconds in the
   * local time zone.
   */
  public static BAbsTime make(long millis)
  {
    return new BAbsTime(millis, BTimeZone.getLocal());
  }

  /**
   * Make the same instant as the given time, with its fields read
   * in the given time zone.
   */
  public static BAbsTime make(BAbsTime time, BTimeZone tz)
  {
    // Times are immutable, so the same instance is returned when the zone is already the same
    // object. Zones are compared by identity here.
    if (time.tz == tz) return time;
    return new BAbsTime(time.millis, tz);
  }

////////////////////////////////////////////////////////////////
// Calendar Utilities
////////////////////////////////////////////////////////////////

  /**
   * Return if the year is a Gregorian leap year.
   */
  private static boolean isLeapYear(int year)
  {
    // A year not divisible by 4 is never leap, and & 3 gives that for negative years too. For
    // example, 1900 is not leap and 2000 is.
    if ((year & 3) != 0) return false;
    return (year % 100 != 0) || (year % 400 == 0);
  }

  /**
   * Get the number of days in the year: 365, or 366 in a leap year.
   */
  public static int getDaysInYear(int year)
  {
    return isLeapYear(year) ? 366 : 365;
  }

  /**
   * Get the number of days in the month of the given year.
   */
  public static int getDaysInMonth(int year, BMonth month)
  {
    // Month ordinals are 0-based, with January at 0, matching the index into DAYS_IN_MONTH.
    int m = month.getOrdinal();
    if (m == BMonth.FEBRUARY && isLeapYear(year)) return 29;
    return DAYS_IN_MONTH[m];
  }

  /**
   * Get the weekday of the given date.
   */
  public static BWeekday getWeekday(int year, BMonth month, int day)
  {
    // Sakamoto's method: 0 is sunday. January and February count
    // as months of the previous year.
    int y = year;
    int m = month.getOrdinal();
    // Example: 1970-01-01 gives y = 1969, then 1969 + 492 - 19 + 4 + 0 + 1 = 2447, and 2447 % 7 =
    // 4, a Thursday.
    if (m < 2) y -= 1;
    int w = (y + Math.floorDiv(y, 4) - Math.floorDiv(y, 100) + Math.floorDiv(y, 400)
             + WEEKDAY_OFFSETS[m] + day) % 7;
    // For negative years the sum can be negative and % keeps its sign, so w is moved back into
    // 0..6.
    if (w < 0) w += 7;
    return BWeekday.make(w);
  }

  /**
   * Make a Gregorian calendar set to the given fields in the given
   * time zone, for the locale of the context's language (the
   * default locale when there is no context).
   */
  public static Calendar makeCalendar(int year, BMonth month, int day,
                                      int hour, int minute, int second, int millis,
                                      BTimeZone tz, Context cx)
  {
    Locale locale = Locale.forLanguageTag(Context.getLanguageTag(cx));
    Calendar c = new GregorianCalendar(toJava(tz), locale);
    // A new GregorianCalendar starts at the current time; clear() drops every field so nothing
    // from now survives the set below.
    c.clear();
    // Calendar months are 0-based, like BMonth ordinals.
    c.set(year, month.getOrdinal(), day, hour, minute, second);
    c.set(Calendar.MILLISECOND, millis);
    return c;
  }

  /**
   * The Java zone of a time zone; null stands for UTC.
   */
  private static TimeZone toJava(BTimeZone tz)
  {
    // NULL is built with a null zone, so its fields are read in UTC.
    if (tz == null) return UTC;
    return tz.getJavaTimeZone();
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BAbsTime(long millis, BTimeZone tz)
  {
    this.millis = millis;
    this.tz = tz;

    TimeZone zone = toJava(tz);
    // The offset includes daylight saving at this instant, so one zone gives different offsets
    // across a year.
    this.offset = zone.getOffset(millis);

    // the fields are those of the UTC calendar at millis + offset
    long local = millis + offset;
    // floorDiv and floorMod keep ofDay in 0..DAY-1 before 1970. Example: millis = -1 in UTC gives
    // days = -1 and ofDay = 86399999, which is 1969-12-31 23:59:59.999.
    long days = Math.floorDiv(local, DAY);
    int ofDay = (int)Math.floorMod(local, DAY);
    this.hour = ofDay / 3600000;
    this.minute = (ofDay / 60000) % 60;
    this.second = (ofDay / 1000) % 60;
    this.millisecond = ofDay % 1000;

    // civil date from days since 1970-01-01 (proleptic Gregorian)
    long z = days + 719468;
    // Days are counted from 0000-03-01 so the leap day falls at the end of a year. 719468 is the
    // number of days from that date to 1970-01-01, and 146097 is the number of days in 400 years.
    // Example: days = 0 gives era 4, doe 135080, yoe 369, doy 306 and mp 10, which is 1970-01-01.
    long era = Math.floorDiv(z, 146097);
    long doe = z - era * 146097;
    long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
    long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    long mp = (5 * doy + 2) / 153;
    int d = (int)(doy - (153 * mp + 2) / 5 + 1);
    int m = (int)(mp < 10 ? mp + 3 : mp - 9);
    long y = yoe + era * 400 + (m <= 2 ? 1 : 0);
    this.year = (int)y;
    // month is kept 0-based, as a BMonth ordinal.
    this.month = m - 1;
    this.day = d;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the milliseconds since the Java epoch.
   */
  public long getMillis() { return millis; }

  /**
   * Get the year.
   */
  public int getYear() { return year; }

  /**
   * Get the month.
   */
  public BMonth getMonth() { return BMonth.make(month); }

  /**
   * Get the day of the month (1-31).
   */
  public int getDay() { return day; }

  /**
   * Get the hour of the day (0-23).
   */
  public int getHour() { return hour; }

  /**
   * Get the minute of the hour (0-59).
   */
  public int getMinute() { return minute; }

  /**
   * Get the second of the minute (0-59).
   */
  public int getSecond() { return second; }

  /**
   * Get the millisecond of the second (0-999).
   */
  public int getMillisecond() { return millisecond; }

  /**
   * Get the milliseconds since midnight of the day.
   */
  public long getTimeOfDayMillis()
  {
    return hour * 3600000L + minute * 60000L + second * 1000L + millisecond;
  }

  /**
   * Get the day of the week.
   */
  public BWeekday getWeekday()
  {
    return getWeekday(year, getMonth(), day);
  }

  /**
   * Get the time zone the fields are read in; null for NULL and
   * END_OF_TIME, whose fields are UTC.
   */
  public BTimeZone getTimeZone() { return tz; }

  /**
   * Get the offset in milliseconds of the time zone from UTC at this
   * time, daylight saving included.
   */
  public int getTimeZoneOffset() { return offset; }

////////////////////////////////////////////////////////////////
// Arithmetic
////////////////////////////////////////////////////////////////

  /**
   * Return if this time is before the given time.
   */
  public boolean isBefore(BAbsTime t)
  {
    return millis < t.millis;
  }

  /**
   * Return if this time is after the given time.
   */
  public boolean isAfter(BAbsTime t)
  {
    return millis > t.millis;
  }

  /**
   * Add a relative time, keeping the time zone.
   */
  public BAbsTime add(BRelTime rel)
  {
    return new BAbsTime(millis + rel.getMillis(), tz);
  }

  /**
   * Subtract a relative time, keeping the time zone.
   */
  public BAbsTime subtract(BRelTime rel)
  {
    return new BAbsTime(millis - rel.getMillis(), tz);
  }

  /**
   * Get the time from this time to the given time, negative if
   * the given time is earlier.
   */
  public BRelTime delta(BAbsTime t)
  {
    return BRelTime.make(t.millis - millis);
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  /**
   * Order by instant.
   */
  public int compareTo(Object obj)
  {
    // Only instants are compared, so two times with different offsets can compare as 0 and still
    // not be equal.
    return Long.compare(millis, ((BAbsTime)obj).millis);
  }

  /**
   * Two times are equal when they are the same instant with the same
   * zone offset, that is when their string encodings are equal.
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof BAbsTime)
    {
      BAbsTime t = (BAbsTime)obj;
      // The zone itself is not compared: two zones with the same offset at this instant give equal
      // times.
      return t.millis == millis && t.offset == offset;
    }
    return false;
  }

  public int hashCode()
  {
    // The hash uses only millis, which equal times always share.
    return (int)(millis ^ (millis >>> 32));
  }

  /**
   * NULL is the Java epoch.
   */
  public boolean isNull()
  {
    // Any time at the epoch is NULL, whatever its zone.
    return millis == 0;
  }

  /**
   * Format the date and time with TimeFormat and the context's
   * facets; "null" for NULL.
   */
  public String toString(Context cx)
  {
    if (isNull()) return "null";
    return TimeFormat.format(this, cx);
  }

  /**
   * Format only the date with TimeFormat and the context's facets.
   */
  public String toDateString(Context cx)
  {
    if (isNull()) return "null";
    return TimeFormat.formatDate(this, cx);
  }

  public BIDataValue toDataValue()
  {
    return this;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Write the milliseconds and the zone offset in milliseconds;
   * decode reads them back as encodeToString's string does.
   */
  public void encode(DataOutput out)
    throws IOException
  {
    out.writeLong(millis);
    // Only the offset is written, not the zone. decode rebuilds a zone with zoneFor, so the zone
    // itself may not survive the round trip.
    out.writeInt(offset);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    long m = in.readLong();
    int off = in.readInt();
    // The epoch decodes to the shared NULL instance, whatever offset was written.
    if (m == 0) return NULL;
    return new BAbsTime(m, zoneFor(m, off));
  }

  /**
   * ISO 8601 with the offset, e.g. "2024-01-31T23:59:59.123-05:00"
   * ("Z" for a zero offset, "+hh:mm:ss" for an offset with seconds),
   * or "null" for NULL.
   */
  public String encodeToString()
  {
    if (isNull()) return "null";
    StringBuilder s = new StringBuilder(32);
    // A negative year gets a sign, then its absolute value padded to 4 digits; years past 9999
    // print wider.
    if (year < 0) s.append('-');
    pad(s, Math.abs(year), 4).append('-');
    // month is 0-based and the string is 1-based.
    pad(s, month + 1, 2).append('-');
    pad(s, day, 2).append('T');
    pad(s, hour, 2).append(':');
    pad(s, minute, 2).append(':');
    pad(s, second, 2).append('.');
    pad(s, millisecond, 3);
    if (offset == 0) return s.append('Z').toString();
    return appendOffset(s, offset).toString();
  }

  /**
   * Append "+hh:mm", with ":ss" when the offset has seconds (as
   * historical local mean times do).
   */
  private static StringBuilder appendOffset(StringBuilder s, int offset)
  {
    int abs = Math.abs(offset);
    s.append(offset < 0 ? '-' : '+');
    pad(s, abs / 3600000, 2).append(':');
    pad(s, (abs / 60000) % 60, 2);
    // Example: -18000000 gives "-05:00". Seconds are added only when the offset is not a whole
    // number of minutes.
    if (abs % 60000 != 0) pad(s.append(':'), (abs / 1000) % 60, 2);
    return s;
  }

  /**
   * Decode the string made by encodeToString. The fraction of the
   * second is optional. The time zone is the local zone when its
   * offset at that time matches, else a fixed zone of the offset.
   */
  public BObject decodeFromString(String s)
    throws IOException
  {
    if (s.equals("null")) return NULL;
    try
    {
      int t = s.indexOf('T');
      // Searching back from the T finds the date dashes, so a leading minus stays with the year:
      // "-0044-03-15T..." gives year -44.
      int dash2 = s.lastIndexOf('-', t);
      int dash1 = s.lastIndexOf('-', dash2 - 1);
      int y = Integer.parseInt(s.substring(0, dash1));
      int mon = Integer.parseInt(s.substring(dash1 + 1, dash2));
      int d = Integer.parseInt(s.substring(dash2 + 1, t));
      int h = Integer.parseInt(s.substring(t + 1, t + 3));
      int min = Integer.parseInt(s.substring(t + 4, t + 6));
      int sec = Integer.parseInt(s.substring(t + 7, t + 9));
      if (s.charAt(t + 3) != ':' || s.charAt(t + 6) != ':') throw new IOException();
      int i = t + 9;
      int ms = 0;
      if (i < s.length() && s.charAt(i) == '.')
      {
        int start = ++i;
        while (i < s.length() && Character.isDigit(s.charAt(i))) ++i;
        // The fraction is padded or cut to milliseconds: ".5" gives 500 and ".1234" gives 123. An
        // empty fraction throws here and is reported as IOException.
        String frac = (s.substring(start, i) + "00").substring(0, 3);
        ms = Integer.parseInt(frac);
      }
      int off;
      // A string that ends before a zone part throws here.
      char c = s.charAt(i);
      // Z must end the string. A signed offset is "+hh:mm" or "+hh:mm:ss" (or with "-"), with
      // nothing after it.
      if (c == 'Z' && i == s.length() - 1) off = 0;
      else if ((c == '+' || c == '-') && s.charAt(i + 3) == ':' &&
               (s.length() == i + 6 || (s.length() == i + 9 && s.charAt(i + 6) == ':')))
      {
        off = Integer.parseInt(s.substring(i + 1, i + 3)) * 3600000 +
              Integer.parseInt(s.substring(i + 4, i + 6)) * 60000;
        if (s.length() == i + 9) off += Integer.parseInt(s.substring(i + 7, i + 9)) * 1000;
        if (c == '-') off = -off;
      }
      else throw new IOException();

      BMonth month = BMonth.make(mon - 1);
      // The day is checked against that month of that year, so 2023-02-29 is rejected.
      if (d < 1 || d > getDaysInMonth(y, month) || h > 23 || min > 59 || sec > 59)
        throw new IOException();

      long days = daysFromCivil(y, mon, d);
      // Subtracting the offset from the local fields gives UTC millis. Example:
      // "1970-01-01T00:00:00.000+01:00" gives -3600000.
      long m = days * DAY + h * 3600000L + min * 60000L + sec * 1000L + ms - off;
      // Any string naming the epoch decodes to NULL.
      if (m == 0) return NULL;
      return new BAbsTime(m, zoneFor(m, off));
    }
    catch (IOException | RuntimeException e)
    {
      // Every parse failure, including index and number errors, is reported as one IOException
      // that quotes the input.
      throw new IOException("Invalid BAbsTime: " + s);
    }
  }

  /**
   * The local zone if its offset at the instant is the given one,
   * else a fixed zone of that offset.
   */
  private static BTimeZone zoneFor(long millis, int offset)
  {
    BTimeZone local = BTimeZone.getLocal();
    if (local.getJavaTimeZone().getOffset(millis) == offset) return local;
    StringBuilder id = new StringBuilder("GMT");
    // The fixed zone is named like "GMT+05:30", or just "GMT" for a zero offset.
    if (offset != 0) appendOffset(id, offset);
    return BTimeZone.make(id.toString(), offset);
  }

  /**
   * Days since 1970-01-01 of a proleptic Gregorian date.
   */
  private static long daysFromCivil(long y, int m, int d)
  {
    // This is the inverse of the constructor's civil date. Example: 1970-01-01 gives y 1969, era
    // 4, yoe 369, doy 306, doe 135080, and so 0.
    y -= m <= 2 ? 1 : 0;
    long era = Math.floorDiv(y, 400);
    long yoe = y - era * 400;
    long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
    long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
    return era * 146097 + doe - 719468;
  }

  private static StringBuilder pad(StringBuilder s, int v, int width)
  {
    String x = Integer.toString(v);
    // Pads with zeros only; a value wider than width is not cut.
    for (int i = x.length(); i < width; ++i) s.append('0');
    return s.append(x);
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  // declared before NULL and END_OF_TIME, whose constructors use them
  private static final long DAY = 86400000L;
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
  private static final int[] DAYS_IN_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
  private static final int[] WEEKDAY_OFFSETS = { 0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4 };

  /**
   * The null time, the Java epoch read in UTC.
   */
  public static final BAbsTime NULL = new BAbsTime(0, null);

  /**
   * The default is NULL.
   */
  public static final BAbsTime DEFAULT = NULL;

  /**
   * The end of time, read in UTC: the largest milliseconds less two
   * days, so that any zone offset can still be applied to it.
   */
  public static final BAbsTime END_OF_TIME = new BAbsTime(Long.MAX_VALUE - 86400000L * 2, BTimeZone.DEFAULT);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTime.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final long millis;
  private final BTimeZone tz;
  private final int offset;
  private final int year;
  private final int month;
  private final int day;
  private final int hour;
  private final int minute;
  private final int second;
  private final int millisecond;

}
