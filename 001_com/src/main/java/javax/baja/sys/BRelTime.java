package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;

/**
 * BRelTime is an immutable relative time, a duration in milliseconds.
 * Its string encoding is the decimal number of milliseconds.
 */
public final class BRelTime
  extends BSimple
  implements BIComparable, BIDataValue
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make a relative time of the given milliseconds; zero gives DEFAULT.
   */
  public static BRelTime make(long millis)
  {
    if (millis == 0) return DEFAULT;
    return new BRelTime(millis);
  }

  /**
   * Make a relative time of the given seconds.
   */
  public static BRelTime makeSeconds(int seconds)
  {
    // SECOND is a long, so the product is computed in long. makeDays(30000) gives 2592000000000 ms
    // without int overflow.
    return make(seconds * SECOND);
  }

  /**
   * Make a relative time of the given minutes.
   */
  public static BRelTime makeMinutes(int minutes)
  {
    return make(minutes * MINUTE);
  }

  /**
   * Make a relative time of the given hours.
   */
  public static BRelTime makeHours(int hours)
  {
    return make(hours * HOUR);
  }

  /**
   * Make a relative time of the given days.
   */
  public static BRelTime makeDays(int days)
  {
    return make(days * DAY);
  }

  /**
   * Format a duration in milliseconds for display, largest unit
   * first, e.g. 93784005 gives "1d 2h 3m 4.005s"; zero units
   * before the first non-zero one are left out.
   */
  public static String toString(long millis)
  {
    StringBuilder s = new StringBuilder();
    if (millis < 0)
    {
      s.append('-');
      millis = -millis;
    }
    // Example: 93784005 is 1 day (86400000), leaving 7384005; that is 2 hours, leaving 184005;
    // that is 3 minutes, leaving 4005; that is 4 s and 5 ms.
    long days = millis / DAY;
    long hours = (millis % DAY) / HOUR;
    long minutes = (millis % HOUR) / MINUTE;
    long seconds = (millis % MINUTE) / SECOND;
    long ms = millis % SECOND;
    boolean lead = false;
    // Once a larger unit has been written, smaller ones print even when they are zero: 86400000
    // gives "1d 0h 0m 0s".
    if (days > 0) { s.append(days).append("d "); lead = true; }
    if (lead || hours > 0) { s.append(hours).append("h "); lead = true; }
    // lead is not set here because seconds are always written.
    if (lead || minutes > 0) s.append(minutes).append("m ");
    // Seconds always appear, so zero formats as "0s".
    s.append(seconds);
    if (ms > 0)
    {
      s.append('.');
      // Pads milliseconds to three digits: 5 gives ".005" and 50 gives ".050".
      if (ms < 100) s.append('0');
      if (ms < 10) s.append('0');
      s.append(ms);
    }
    s.append('s');
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BRelTime(long millis)
  {
    this.millis = millis;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the duration in milliseconds.
   */
  public long getMillis()
  {
    return millis;
  }

  /**
   * Get the absolute value of this duration.
   */
  public BRelTime abs()
  {
    // A non-negative duration returns this same instance.
    return millis < 0 ? make(-millis) : this;
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  /**
   * Order by duration. As with BTime, anything that is not a
   * BRelTime (such as a missing min or max facet) compares as equal.
   */
  public int compareTo(Object obj)
  {
    if (!(obj instanceof BRelTime)) return 0;
    return Long.compare(millis, ((BRelTime)obj).millis);
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof BRelTime) return ((BRelTime)obj).millis == millis;
    return false;
  }

  public int hashCode()
  {
    // The same folding as Long.hashCode.
    return (int)(millis ^ (millis >>> 32));
  }

  /**
   * The duration formatted by toString(long).
   */
  public String toString(Context cx)
  {
    return toString(millis);
  }

  public BIDataValue toDataValue()
  {
    return this;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeLong(millis);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readLong());
  }

  /**
   * The decimal number of milliseconds.
   */
  public String encodeToString()
  {
    // Plain milliseconds, not the display format, so decodeFromString reads it back: 5000 encodes
    // as "5000".
    return Long.toString(millis);
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // The display text such as "1d 2h" does not parse here and becomes an IOException.
      return make(Long.parseLong(s));
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Invalid relative time: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final BRelTime DEFAULT = new BRelTime(0);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelTime.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final long SECOND = 1000L;
  private static final long MINUTE = 60000L;
  private static final long HOUR   = 3600000L;
  private static final long DAY    = 86400000L;

  private final long millis;

}
