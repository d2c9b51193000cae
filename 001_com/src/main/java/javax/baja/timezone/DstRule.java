package javax.baja.timezone;

import java.time.YearMonth;
import java.util.Locale;

import javax.baja.sys.BMonth;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;

/**
 * DstRule is the yearly rule of one daylight saving transition: the day
 * of the year it falls on and the time of day it happens at.  The day
 * is an exact day of a month, the nth (or last) weekday of a month, or
 * a weekday on or after / on or before a day of a month.  The time is
 * wall clock time (the offset in force before the transition), local
 * standard time, or UTC, as the time mode says (the modes and day forms
 * are those of java.util.SimpleTimeZone, which the zone is built on).
 * <p>
 * The string encoding is "kind,month,day,week,weekday,hh:mm[:ss],mode", kind
 * being exact, weekday, onOrAfter or onOrBefore, month and weekday
 * their ordinals (-1 when unused).
 */
public final class DstRule
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Rule on an exact day of the month, e.g. March 25.
   */
  public static DstRule makeExact(BTime time, int timeMode, BMonth month, int day)
  {
    // Exact days are checked against the month's length in a leap year, so February accepts 29.
    checkDay(month, day);
    return new DstRule(EXACT, time, timeMode, month, day, -1, null);
  }

  /**
   * Rule on the nth or last weekday of the month, e.g. the second
   * Sunday of March.
   */
  public static DstRule makeWeekday(BTime time, int timeMode, int week, BWeekday weekday, BMonth month)
  {
    // Weeks run 1 to 5, with 5 (LAST_WEEK) meaning the last such weekday rather than a fifth one.
    if (week < FIRST_WEEK || week > LAST_WEEK) throw new IllegalArgumentException("Invalid week: " + week);
    // A weekday rule carries no day of the month; 0 fills the field and is never passed on as a
    // day.
    return new DstRule(WEEKDAY, time, timeMode, month, 0, week, weekday);
  }

  /**
   * Rule on the first weekday on or after a day of the month,
   * e.g. the Sunday on or after April 1.
   */
  public static DstRule makeOnOrAfter(BTime time, int timeMode, BMonth month, int day, BWeekday weekday)
  {
    checkDay(month, day);
    return new DstRule(ON_OR_AFTER, time, timeMode, month, day, -1, weekday);
  }

  /**
   * Rule on the last weekday on or before a day of the month,
   * e.g. the Friday on or before April 2.
   */
  public static DstRule makeOnOrBefore(BTime time, int timeMode, BMonth month, int day, BWeekday weekday)
  {
    checkDay(month, day);
    return new DstRule(ON_OR_BEFORE, time, timeMode, month, day, -1, weekday);
  }

  private DstRule(int kind, BTime time, int timeMode, BMonth month, int day, int week, BWeekday weekday)
  {
    // Weekday may be null only for an exact rule; every other kind needs it to fix the day.
    if (time == null || month == null) throw new NullPointerException();
    if (kind != EXACT && weekday == null) throw new NullPointerException("weekday");
    // Only the three modes 0 to 2 are accepted, matching the SimpleTimeZone time modes.
    if (timeMode < WALL_TIME || timeMode > UTC_TIME) throw new IllegalArgumentException("Invalid time mode: " + timeMode);
    this.kind = kind;
    this.time = time;
    this.timeMode = timeMode;
    this.month = month;
    this.day = day;
    this.week = week;
    this.weekday = weekday;
  }

  private static void checkDay(BMonth month, int day)
  {
    // February 29 is allowed; the rule falls on the 28th in other years
    if (day < 1 || day > YearMonth.of(2000, month.getOrdinal() + 1).lengthOfMonth())
      throw new IllegalArgumentException("Invalid day: " + day);
  }

////////////////////////////////////////////////////////////////
// Decoding
////////////////////////////////////////////////////////////////

  /**
   * Decode a time mode word: "wall", "standard" (or "std") or "utc"
   * (or "universal"), in any case.
   *
   * @throws IllegalArgumentException for any other word.
   */
  public static int decodeTimeMode(String s)
  {
    // Locale.ROOT keeps lower-casing the same whatever the default locale; a null word throws
    // NullPointerException.
    String t = s.trim().toLowerCase(Locale.ROOT);
    if (t.equals("wall")) return WALL_TIME;
    if (t.equals("standard") || t.equals("std")) return STANDARD_TIME;
    if (t.equals("utc") || t.equals("universal")) return UTC_TIME;
    throw new IllegalArgumentException("Invalid time mode: " + s);
  }

  /**
   * Decode a week word: "first", "second", "third", "fourth" or
   * "last" (in any case), or the numbers 1 to 4.
   *
   * @throws IllegalArgumentException for anything else.
   */
  public static int decodeWeek(String s)
  {
    String t = s.trim().toLowerCase(Locale.ROOT);
    switch (t)
    {
      case "first":  case "1": return FIRST_WEEK;
      case "second": case "2": return SECOND_WEEK;
      case "third":  case "3": return THIRD_WEEK;
      case "fourth": case "4": return FOURTH_WEEK;
      case "last":             return LAST_WEEK;
      default: throw new IllegalArgumentException("Invalid week: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// SimpleTimeZone parameters
////////////////////////////////////////////////////////////////

  /**
   * The month, as a Calendar month (January = 0).
   */
  int getCalendarMonth()
  {
    return month.getOrdinal();
  }

  /**
   * The day parameter of java.util.SimpleTimeZone: the day of the month
   * (negated for on or before), the week (-1 for last) for a weekday rule.
   */
  int getCalendarDay()
  {
    switch (kind)
    {
      // SimpleTimeZone reads day -1 as the last weekday of the month. The second Sunday of March
      // gives day 2 and day of week 1.
      case WEEKDAY:      return (week == LAST_WEEK) ? -1 : week;
      // A negative day together with a negative day of week is SimpleTimeZone's on-or-before form.
      // The Friday on or before April 2 gives -2 and -6.
      case ON_OR_BEFORE: return -day;
      default:           return day;
    }
  }

  /**
   * The day of week parameter of java.util.SimpleTimeZone: 0 for an
   * exact day, the Calendar weekday (Sunday = 1) for a weekday rule,
   * negated for on or after / on or before rules.
   */
  int getCalendarDayOfWeek()
  {
    if (kind == EXACT) return 0;
    // Adding 1 moves the BWeekday ordinal onto the Calendar numbering, where Sunday is 1.
    int dow = weekday.getOrdinal() + 1;
    return (kind == WEEKDAY) ? dow : -dow;
  }

  /**
   * The time of day in millis.
   */
  int getMillisOfDay()
  {
    // At most 24 hours gives 86,400,000 ms, which fits an int. For example, 2:30 gives 9,000,000.
    return time.getHour() * 3600000 + time.getMinute() * 60000 +
      time.getSecond() * 1000 + time.getMillisecond();
  }

  /**
   * The time mode, which is that of java.util.SimpleTimeZone.
   */
  int getTimeMode()
  {
    return timeMode;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    // Hashing and equality both go through the encoding, so they stay consistent. The encoding
    // drops milliseconds, so rules differing only in milliseconds are equal.
    return toString().hashCode();
  }

  public boolean equals(Object obj)
  {
    return obj instanceof DstRule && toString().equals(obj.toString());
  }

  /**
   * The string encoding.
   */
  public String toString()
  {
    StringBuilder s = new StringBuilder();
    s.append(KINDS[kind]).append(',');
    s.append(month.getOrdinal()).append(',');
    s.append(day).append(',');
    s.append(week).append(',');
    s.append(weekday == null ? -1 : weekday.getOrdinal()).append(',');
    s.append(time.getHour()).append(':');
    // Only minutes are zero-padded. Seconds are written only when nonzero and unpadded, e.g.
    // "2:00:5"; decode reads each part as a number.
    if (time.getMinute() < 10) s.append('0');
    s.append(time.getMinute());
    if (time.getSecond() != 0) s.append(':').append(time.getSecond());
    s.append(',');
    s.append(timeMode);
    return s.toString();
  }

  /**
   * Decode the string encoding made by toString().
   *
   * @throws IllegalArgumentException if the string is not a rule.
   */
  static DstRule decode(String s)
  {
    // split drops trailing empty fields, so a string ending in "," fails the count of 7.
    String[] f = s.split(",");
    if (f.length != 7) throw new IllegalArgumentException("Invalid dst rule: " + s);
    try
    {
      BMonth month = BMonth.make(Integer.parseInt(f[1]));
      int day = Integer.parseInt(f[2]);
      int week = Integer.parseInt(f[3]);
      int wd = Integer.parseInt(f[4]);
      // -1 decodes to no weekday, so an exact rule survives a round trip.
      BWeekday weekday = (wd < 0) ? null : BWeekday.make(wd);
      String[] t = f[5].split(":");
      // Seconds are optional and milliseconds are always 0, matching what toString writes.
      BTime time = BTime.make(Integer.parseInt(t[0]), Integer.parseInt(t[1]), (t.length > 2) ? Integer.parseInt(t[2]) : 0, 0);
      int mode = Integer.parseInt(f[6]);
      // The factories validate again, so a decoded rule obeys the same rules as a made one.
      switch (f[0])
      {
        case "exact":      return makeExact(time, mode, month, day);
        case "weekday":    return makeWeekday(time, mode, week, weekday, month);
        case "onOrAfter":  return makeOnOrAfter(time, mode, month, day, weekday);
        case "onOrBefore": return makeOnOrBefore(time, mode, month, day, weekday);
        default: throw new IllegalArgumentException("Invalid dst rule: " + s);
      }
    }
    catch (RuntimeException e)
    {
      // Number format, missing ":" index, month/weekday and factory errors all surface as one
      // IllegalArgumentException.
      throw new IllegalArgumentException("Invalid dst rule: " + s, e);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** Time mode: wall clock time, in the offset in force before the transition. */
  public static final int WALL_TIME = 0;
  /** Time mode: local standard time. */
  public static final int STANDARD_TIME = 1;
  /** Time mode: UTC. */
  public static final int UTC_TIME = 2;

  /** Week of a weekday rule: the first such weekday of the month. */
  public static final int FIRST_WEEK = 1;
  /** Week of a weekday rule: the second such weekday of the month. */
  public static final int SECOND_WEEK = 2;
  /** Week of a weekday rule: the third such weekday of the month. */
  public static final int THIRD_WEEK = 3;
  /** Week of a weekday rule: the fourth such weekday of the month. */
  public static final int FOURTH_WEEK = 4;
  /** Week of a weekday rule: the last such weekday of the month. */
  public static final int LAST_WEEK = 5;

  private static final int EXACT = 0;
  private static final int WEEKDAY = 1;
  private static final int ON_OR_AFTER = 2;
  private static final int ON_OR_BEFORE = 3;
  /**
   * Indexed by the kind constants 0 to 3; the order must match them and the words decode switches
   * on.
   */
  private static final String[] KINDS = { "exact", "weekday", "onOrAfter", "onOrBefore" };

  private final int kind;
  private final BTime time;
  private final int timeMode;
  private final BMonth month;
  private final int day;
  private final int week;
  private final BWeekday weekday;
}
