package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.timezone.BTimeZone;

/**
 * BDate models a Gregorian calendar day.
 */
public final class BDate
  extends BSimple
  implements BIDate, BIComparable
{

/////////////////////////////////////////////////////////////////
// Constants
/////////////////////////////////////////////////////////////////

  public static final BDate DEFAULT = new BDate(1970, BMonth.january, 1);
  /**
   * NULL is the same value as DEFAULT, so isNull() is true for any 1970-01-01 date.
   */
  public static final BDate NULL = DEFAULT;
  
  public static final Type TYPE = Sys.loadType(BDate.class);

/////////////////////////////////////////////////////////////////
// Static Methods
/////////////////////////////////////////////////////////////////

  /**
   * Get today's date.
   */
  public static BDate make()
  {
    return make(BAbsTime.now());
  }

  /**
   * Get today's date. This method is identical to make().
   */
  public static BDate today()
  {
    return make(BAbsTime.now());
  }

  /**
   * Get the BDate part of absTime.
   */
  public static BDate make(BAbsTime absTime)
  {
    // The date is taken from absTime's own fields, with no time zone conversion.
    return new BDate(absTime.getYear(), absTime.getMonth(), absTime.getDay());
  }

  /**
   * Get the BDate part of absTime in timezone tz.
   */
  public static BDate make(BAbsTime absTime, BTimeZone tz)
  {
    // The time is first moved into tz, so the day can differ from make(absTime) near midnight.
    BAbsTime at = BAbsTime.make(absTime, tz);
    return new BDate(at.getYear(), at.getMonth(), at.getDay());
  }

  public static BDate make(int year, BMonth month, int day)
  {
    return new BDate(year, month, day);
  }

  /**
   * Given a year and day of year create a BDate.
   */
  public static BDate makeDayOfYear(int year, int day)
  {
    // day must be from 1 to the length of the year. The loop subtracts whole months from it. For
    // example, in 2024 day 61 becomes 30 after January, then 1 after February, which gives March
    // 1.
    int daysInYear = BAbsTime.getDaysInYear(year);
    if (day > daysInYear)
      throw new IllegalArgumentException(day + " > " + daysInYear);
    if (day < 1)
      throw new IllegalArgumentException(day + " < 1");

    BMonth month = BMonth.january;
    int daysInMonth = BAbsTime.getDaysInMonth(year, month);
    while (day > daysInMonth)
    {
      day -= daysInMonth;
      month = month.next();
      daysInMonth = BAbsTime.getDaysInMonth(year, month);
    }

    return make(year, month, day);
  }

  /**
   * Construct from parsing a standard yyyy-mm-dd format string.
   * If the string cannot be parsed then an exception is thrown.
   */
  public static BDate make(String x) throws IOException
  {
    return (BDate)DEFAULT.decodeFromString(x);
  }

/////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////

  private BDate(int year, BMonth month, int day)
  {
    // Every BDate is a real calendar day, because all factories and decoders go through this
    // check.
    if ((day < 1) || (day > BAbsTime.getDaysInMonth(year, month)))
      throw new IllegalArgumentException("day '" + day + "' is invalid, in year '" + year + "', month '" + month + "'.");
    this.year = year;
    this.month = month;
    this.day = day;
  }

/////////////////////////////////////////////////////////////////
// BIComparable
/////////////////////////////////////////////////////////////////

  public int compareTo(Object o)
  {
    BDate t = (BDate)o;
    // Months are compared by month of year, not by object identity.
    if (year != t.year) return year - t.year;
    if (month.getMonthOfYear() != t.month.getMonthOfYear()) return month.getMonthOfYear() - t.month.getMonthOfYear();
    if (day != t.day) return day - t.day;
    return 0;
  }

  public boolean isBefore(BDate t)
  {
    return compareTo(t) < 0;
  }

  public boolean isAfter(BDate t)
  {
    return compareTo(t) > 0;
  }

/////////////////////////////////////////////////////////////////
// BObject
/////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    try
    {
      // The hash is cached lazily, with -1 meaning not yet computed. The fields are final, so the
      // cached value never goes stale.
      if (hashCode == -1)
        hashCode = encodeToString().hashCode();
      return hashCode;
    }
    catch(Exception e)
    {
      Logger.getLogger("sys").log(Level.WARNING, "Could not create hashCode for '" + this + "'.", e);
      return System.identityHashCode(this);
    }
  }

  public boolean equals(Object x)
  {
    if (x instanceof BDate)
    {
      BDate t = (BDate)x;
      return year == t.year && month.getMonthOfYear() == t.month.getMonthOfYear() && day == t.day;
    }
    return false;
  }

  public String toString(Context cx)
  {
    return encodeToString();
  }

  public void encode(DataOutput out) throws IOException
  {
    out.writeInt(year);
    // The month goes on the wire as a 1-based month of year. decode subtracts 1 to get the 0-based
    // ordinal that BMonth.make expects.
    out.writeInt(month.getMonthOfYear());
    out.writeInt(day);
  }

  public BObject decode(DataInput in) throws IOException
  {
    return new BDate(in.readInt(), BMonth.make(in.readInt() - 1), in.readInt());
  }

  public String encodeToString()
  {
    StringBuffer sb = new StringBuffer(32);
    sb.append(year).append('-');
    // The ordinal is 0-based, so it is shifted to 1-12 and zero-padded. The year is not padded.
    int m = month.getOrdinal() + 1;
    if (m < 10) sb.append('0');
    sb.append(m).append('-');
    if (day < 10) sb.append('0');
    sb.append(day);
    return sb.toString();
  }

  /**
   * Construct from parsing a standard yyyy-mm-dd format string.
   * If the string cannot be parsed then an exception is thrown.
   */
  public BObject decodeFromString(String s)
    throws IOException
  {
    // Fields are read from fixed positions, as in "2024-03-05". The day is then range-checked by
    // the constructor.
    if (s.length() != 10) throw new BajaRuntimeException("Invalid date '" + s + "'");
    char[] chars = s.toCharArray();
    int year = (chars[0]-'0') * 1000 +
               (chars[1]-'0') * 100 +
               (chars[2]-'0') * 10 +
               (chars[3]-'0') * 1;
    if (chars[4] != '-') throw new BajaRuntimeException("Invalid date '" + s + "'");
    int month = (chars[5]-'0') * 10 +
                (chars[6]-'0') * 1;
    if (chars[7] != '-') throw new BajaRuntimeException("Invalid date '" + s + "'");
    int day = (chars[8]-'0') * 10 +
              (chars[9]-'0') * 1;

    return new BDate(year, BMonth.make(month-1), day);
  }
  
  public boolean isNull()
  {
    return this.equals(NULL);
  }

  public Type getType() { return TYPE; }

/////////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////////

  /**
   * Return the year of this date.
   */
  public int getYear() { return year; }

  /**
   * Return the month of this date.
   */
  public BMonth getMonth() { return month; }

  /**
   * Return the day of month for this date (1-31).
   */
  public int getDay() { return day; }

  /**
   * Return the day of week for this date.
   */
  public BWeekday getWeekday()
  {
    return BAbsTime.getWeekday(year, month, day);
  }

  /**
   * Get the day of year (1-366).
   */
  public int getDayOfYear()
  {
    // This sums the lengths of the months before this one. For example, March 5 in a leap year
    // gives 31 + 29 + 5 = 65.
    int doy = 0;
    BMonth m = BMonth.january;
    while (m != month)
    {
      doy += BAbsTime.getDaysInMonth(year, m);
      m = m.next();
    }
    return doy + day;
  }

  /**
   * Is this the leap day only occurring every 4 years.
   */
  public boolean isLeapDay()
  {
    return month == BMonth.february && day == 29;
  }

  /**
   * Add the specified number of days to this date.
   */
  public BDate add(int days)
  {
    // The day of year is shifted, then carried across year lengths. For example, 2023-12-30 plus 5
    // gives 364 + 5 = 369, which is over 365, so it becomes day 4 of 2024, January 4.
    if (days == 0) return this;

    int dayOfYear = getDayOfYear() + days;
    int year = this.year;
    if (days > 0)
    {
      while (dayOfYear > BAbsTime.getDaysInYear(year))
      {
        dayOfYear -= BAbsTime.getDaysInYear(year);
        year++;
      }
    }
    else
    {
      while (dayOfYear < 1)
      {
        year--;
        dayOfYear += BAbsTime.getDaysInYear(year);
      }
    }

    return makeDayOfYear(year, dayOfYear);
  }

  /**
   * Subtract the specified number of days to this date.  This method
   * is equivalent to add(-days).
   */
  public BDate subtract(int days)
  {
    return add(-days);
  }

  /**
   * Return the number of days to be added to this date in order to
   * equal the specified date.
   */
  public int delta(BDate that)
  {
    // The result is positive when that is later. For example, 2023-12-31 to 2024-01-02 gives 0
    // whole years, plus 2, plus 365 - 365, which is 2.
    int compare = this.compareTo(that);
    if (compare == 0) return 0;
    BDate earlier, later;
    int mult;
    if (compare < 0) { earlier = this; later = that; mult = 1; }
    else             { earlier = that; later = this; mult = -1; }

    int earlyYear = earlier.getYear();
    int lateYear  = later.getYear();
    int earlyDay  = earlier.getDayOfYear();
    int lateDay   = later.getDayOfYear();

    if (earlyYear == lateYear)
      return mult * (lateDay - earlyDay);
    else
    {
      int years = 0;
      for(int i=earlyYear+1; i<lateYear; ++i)
        years += BAbsTime.getDaysInYear(i);
      return mult * (years + lateDay + (BAbsTime.getDaysInYear(earlyYear)-earlyDay));
    }
  }

  /**
   * Get the date of next day.
   */
  public BDate nextDay()
  {
    return add(1);
  }

  /**
   * Get the date of the previous day.
   */
  public BDate prevDay()
  {
    return add(-1);
  }

  /**
   * Is the day of month in the next month simply the
   * same day of month as this date.  For example if
   * day is January 31, next month would be the last day of
   * February.  Likewise if day is February 28 in
   * a non-leap year the next month would be March 31.
   */
  public BDate nextMonth()
  {
    int year = this.getYear();
    int month = this.getMonth().getOrdinal();
    int day = this.getDay();
    // December rolls over to January of the next year with the same day. This is always valid,
    // because both months have 31 days.
    if (month == 11)
    {
      month = 0;
      year++;
    }
    else if (day == BAbsTime.getDaysInMonth(year, BMonth.make(month)))
    {
      month++;
      day = BAbsTime.getDaysInMonth(year, BMonth.make(month));
    }
    else
    {
      month++;
      // A day past the end of the shorter target month is clamped to that month's last day.
      if (day > BAbsTime.getDaysInMonth(year, BMonth.make(month)))
        day = BAbsTime.getDaysInMonth(year, BMonth.make(month));
    }
    return BDate.make(year, BMonth.make(month), day);
  }

  /**
   * Is the day of month in the previous month simply the
   * same day of month as this date.  For example if
   * day is March 31, previous month would be the last day of
   * February.  Likewise if day is March 29 in
   * a leap year the previous month would be February 29.
   */
  public BDate prevMonth()
  {
    int year = this.getYear();
    int month = this.getMonth().getOrdinal();
    int day = this.getDay();
    if (month == 0)
    {
      month = 11;
      year--;
    }
    else if (day == BAbsTime.getDaysInMonth(year, BMonth.make(month)))
    {
      month--;
      day = BAbsTime.getDaysInMonth(year, BMonth.make(month));
    }
    else
    {
      month--;
      if (day > BAbsTime.getDaysInMonth(year, BMonth.make(month)))
        day = BAbsTime.getDaysInMonth(year, BMonth.make(month));
    }
    return BDate.make(year, BMonth.make(month), day);
  }

  /**
   * Get the date for the same day of month
   * and month of next year.  If the current
   * date is the leap day, then a date for the
   * 28th of Febuary next year is returned.
   */
  public BDate nextYear()
  {
    int day = getDay();
    // February 29 becomes February 28, because the adjacent year is never a leap year and the
    // constructor would otherwise throw.
    if (isLeapDay()) day = 28;
    return make(getYear()+1, getMonth(), day);
  }

  /**
   * Get the date for the same day of month
   * and month of previous year.  If the current
   * date is the leap day, then a date for the
   * 28th of Febuary previous year is returned.
   */
  public BDate prevYear()
  {
    int day = getDay();
    if (isLeapDay()) day = 28;
    return make(getYear()-1, getMonth(), day);
  }

  /**
   * Get the first date starting with nextDay()
   * and continuing to nextDay() until the specified
   * weekday is reached.
   */
  public BDate next(BWeekday weekday)
  {
    // The search starts on the next day, so the result is 1 to 7 days ahead. It is never this date
    // itself.
    BDate date = nextDay();
    while (date.getWeekday() != weekday) date = date.nextDay();
    return date;
  }

  /**
   * Get the first date starting with prevDay()
   * and continuing to prevDay() until the specified
   * weekday is reached.
   */
  public BDate prev(BWeekday weekday)
  {
    // The search starts on the previous day, so the result is 1 to 7 days back.
    BDate date = prevDay();
    while (date.getWeekday() != weekday) date = date.prevDay();
    return date;
  }

/////////////////////////////////////////////////////////////////
// Attribute
/////////////////////////////////////////////////////////////////

  private final int year;
  private final BMonth month;
  private final int day;

  private int hashCode = -1;

}
