package javax.baja.sys;

import com.tridium.util.TimeFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * BTime models an immutable time of day value.
 *
 * @see javax.baja.sys.BITime
 * @see javax.baja.sys.BRelTime
 */
public final class BTime
  extends BSimple
  implements BITime, BIComparable
{
  /** Equivalent to make(0, 0, 0, 0) */
  public  static final BTime DEFAULT   = new BTime(0,0,0,0);
 
  /** Equivalent to DEFAULT */
  public  static final BTime MIDNIGHT = DEFAULT;

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  /**
   * Factory method for creating instances of BTime.
   */
  public static BTime make(BAbsTime abstime)
  {
    return make(
      abstime.getHour(),
      abstime.getMinute(),
      abstime.getSecond(),
      abstime.getMillisecond());
  }

  /**
   * Factory method for creating instances of BTime.
   */
  public static BTime make(BRelTime reltime)
  {
    // Java's % keeps the sign of the dividend, so a negative span lands in (-86399999..0] and is
    // shifted into one day. For example, -1000 ms becomes 86399000, which is 23:59:59.000. Whole
    // days are dropped either way.
    long millis = reltime.getMillis() % 86400000L;
    if (millis < 0) millis += 86400000L;
    // Each step peels off the next unit. For example, 3723004 ms gives h=1, m=2, s=3, ms=4.
    int h = (int)(millis / 3600000L); millis %= 3600000L;
    int m = (int)(millis / 60000L);   millis %= 60000L;
    int s = (int)(millis / 1000L);    millis %= 1000L;
    return make(h, m, s, (int)millis);
  }

  /**
   * Factory method for creating instances of BTime.
   * This is a convenience for make(h,m,s,0).
   */
  public static BTime make(int h, int m, int s)
  {
    return make(h,m,s,0);
  }
  
  /**
   * Factory method for creating instances of BTime.
   * All field values are checked.  Use BTime.DEFAULT
   * as a default value instead of make(0,0,0,0).
   * 
   * @param h Allowed range: (0-23).
   * @param m Allowed range: (0-59).
   * @param s Allowed range: (0-59).
   * @param ms Allowed range: (0-999).
   */
  public static BTime make(int h, int m, int s, int ms)
  {
    // Every factory path ends here, including decode and decodeFromString, so no out-of-range
    // field can ever be packed into bits.
    if (h<0 || h>23 || m<0 || m>59 || s<0 || s>59 || ms<0 || ms>999)
      throw new IllegalArgumentException("Invalid field: " + h+":"+m+":"+s+"."+ms);
    // Midnight always returns the shared DEFAULT instance.
    if (h==0 && m==0 && s==0 && ms==0) return DEFAULT;
    // The interned result is returned, not the freshly built object.
    return (BTime)(new BTime(h,m,s,ms)).intern();
  }                                                                                    

  /**
   * Private Constructor.
   */
  private BTime(int h, int m, int s, int ms)
  {
    // Fields are packed from most to least significant (hour, minute, second, ms), so comparing
    // bits matches chronological order. Hours 16-23 set the int sign bit, which is why compareTo
    // masks.
    this.bits = (h << 27) | (m << 21) | (s << 15) | ms;
  }

  ////////////////////////////////////////////////////////////////
  // BITime
  ////////////////////////////////////////////////////////////////

  /**
   * @return int in range of (0-23).
   */
  public final int getHour() { return (bits >> 27) & 31; }

  /**
   * @return int in range of (0-59).
   */
  public final int getMinute() { return (bits >> 21) & 63; }

  /**
   * @return int in range of (0-59).
   */
  public final int getSecond() { return (bits >> 15) & 63; }

  /**
   * @return int in range of (0-999).
   */
  public final int getMillisecond() { return bits & 0x7fff; }

  ////////////////////////////////////////////////////////////////
  // BTime
  ////////////////////////////////////////////////////////////////

  /**
   * Get the time of day in millisecond.  This
   * is a total number of milliseconds since midnight, ie:
   * <pre>
   *   getHour*3600000L + getMinute*60000L + getSecond*1000L + getMillisecond
   * </pre>
   */
  public final long getTimeOfDayMillis()
  {
    // The result is in the range 0..86399999. For example, 01:02:03.004 gives 3723004.
    return ((long)getHour())   * 3600000L +
           ((long)getMinute()) * 60000L +
           ((long)getSecond()) * 1000L +
           getMillisecond();
  }

  /**
   * Add the specified relative time to this time.  If the total
   * time crosses one or more days, then those days are ignored (by
   * the nature of being in time of day normalization).
   */
  public final BTime add(BRelTime relTime)
  {
    // Days are dropped by make(BRelTime), so 23:00 plus 2 hours gives 01:00, and a negative
    // relTime wraps backwards.
    return BTime.make(BRelTime.make(relTime.getMillis() + getTimeOfDayMillis()));
  }

  ////////////////////////////////////////////////////////////////
  // BSimple
  ////////////////////////////////////////////////////////////////

  /**
   * Format this time using TimeFormat and the given context.
   */
  public String toString(Context cx)
  {
    return TimeFormat.format(this, cx);
  }

  /**
   * Compare.
   */
  public int compareTo(Object obj)
  {
     // Any non-BTime compares as equal (0) rather than throwing.
     if (!(obj instanceof BTime)) return 0;
     // Masking a sign-extended int to 36 bits keeps the value non-negative. Times with hours 16
     // and up, whose int is negative, still sort after earlier hours.
     long x = this.bits & 0xfffffffffL;
     long y = ((BTime)obj).bits & 0xfffffffffL;
     if (x < y) return -1;
     else if (x == y) return 0;
     else return +1;   
  }

  /**
   * Return if this happens before (less than) the specified time.
   * @see javax.baja.sys.BIComparable#compareTo
   */
  public boolean isBefore(BTime when) { return compareTo(when) < 0; }

  /**
   * Return if this happens after (more than) the specified time.
   * @see javax.baja.sys.BIComparable#compareTo
   */
  public boolean isAfter(BTime when) { return compareTo(when) > 0; }

  /**
   * The hash code is the packed bits of this time.
   */
  public int hashCode() { return bits; }
  
  /**
   * Return if the specified value is equals using a bitwise comparison.
   */
  public boolean equals(Object obj)
  { 
    // Equal bits mean equal fields, which keeps this consistent with hashCode.
    if (obj instanceof BTime)
      return ((BTime)obj).bits == bits;
    return false;
  }

  ////////////////////////////////////////////////////////////////
  // Encoding
  ////////////////////////////////////////////////////////////////

  /**
   * DataIO encoding.
   *
   * <pre>
   *   [1 byte  hour.........]
   *   [1 byte  minute.......]
   *   [1 byte  second.......]
   *   [2 bytes millisecond..]
   * </pre>
   */
  public void encode(DataOutput out)
    throws IOException
  {
    // Five bytes in all. Milliseconds need two bytes because 999 does not fit in one.
    out.writeByte(getHour());
    out.writeByte(getMinute());
    out.writeByte(getSecond());
    out.writeShort(getMillisecond());
  }

  /**
   * DataIO decoding.
   */
  public BObject decode(DataInput in)
    throws IOException
  {
    // Read unsigned so bytes stay 0-255. Out-of-range values are rejected by make with
    // IllegalArgumentException, not IOException.
    return make(in.readUnsignedByte(),
                in.readUnsignedByte(),
                in.readUnsignedByte(),
                in.readUnsignedShort());
  }

  /**
   * Format:
   * <pre>
   *   hh:mm:ss.ms
   * </pre>
   */
  public String encodeToString()
  {
    // Fixed-width output that decodeFromString reads back by position. For example, 01:02:03.004.
    StringBuffer s = new StringBuffer(32);
    int h = getHour();
    if (h < 10) s.append('0');
    s.append(h).append(':');

    int m = getMinute();
    if (m < 10) s.append('0');
    s.append(m).append(':');

    int ss = getSecond();
    if (ss < 10) s.append('0');
    s.append(ss).append('.');

    int ms = getMillisecond();
    // Pads milliseconds to three digits, so 5 becomes "005" and 42 becomes "042".
    if (ms < 10) s.append('0');
    if (ms < 100) s.append('0');
    s.append(ms);

    return s.toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    // The layout is positional: two digits each for h, m and s, separators at fixed offsets, then
    // three ms digits.
    char[] chars = s.toCharArray();
    try
    {
      int i = 0;
      int h  = (chars[i++]-'0')*10 + (chars[i++]-'0')*1; if (chars[i++] != ':') throw new Exception();
      int m  = (chars[i++]-'0')*10 + (chars[i++]-'0')*1; if (chars[i++] != ':') throw new Exception();
      int ss = (chars[i++]-'0')*10 + (chars[i++]-'0')*1; if (chars[i++] != '.') throw new Exception();
      int ms = (chars[i++]-'0')*100 + (chars[i++]-'0')*10 + (chars[i++]-'0')*1;
      
      return make(h, m, ss, ms);
    }
    catch (Exception e)
    {
      // Any failure, including a short string, a wrong separator or a range error from make, is
      // reported as IOException.
      throw new IOException("Invalid BTime: " + s);
    }
  }
                      
  ////////////////////////////////////////////////////////////////
  // fw
  ////////////////////////////////////////////////////////////////

  public Object fw(int id, Object p0, Object p1, Object p2, Object p3)
  {
    // Returns TRUE only when milliseconds are non-zero, otherwise null. All other ids go to the
    // superclass.
    if (id == 116)
    {
      if (getMillisecond() != 0) return Boolean.TRUE;
      return null;
    }

    return super.fw(id, p0, p1, p2, p3);
  }

  ////////////////////////////////////////////////////////////////
  // Reflection
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTime.class);

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private int bits; 
    // bits layout: 
    //   5 bits hour   => mask(31) << 27
    //   6 bits minute => mask(63) << 21
    //   6 bits second => mask(63) << 15
    //   15 bits ms    => mask(0x7fff) << 0
   
}
