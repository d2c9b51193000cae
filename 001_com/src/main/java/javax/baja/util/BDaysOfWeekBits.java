/*
 * Holds a set of weekdays as a seven-bit mask, from Sunday at bit value 1 through Saturday at 64,
 * as an immutable simple value. Factories return the shared ALL and EMPTY instances for masks 127
 * and 0 and intern every other mask, so equal masks resolve to one instance. Tag and ordinal
 * lookups go to a static support table whose ordinals are the day masks themselves, while includes
 * tests a weekday by shifting 1 by its ordinal. The mask is written as a raw int in binary form
 * and as hex in string form, and both decoders route back through make.
 */
package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBitString;
import javax.baja.sys.BObject;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaysOfWeekBits
 * <p>
 * Bit set of the days of the week.
 */
public final class BDaysOfWeekBits
    extends BBitString
{

    /**
     * Bit for Sunday.
     */
    public static final int SUNDAY = 1;

    /**
     * Bit for Monday.
     */
    public static final int MONDAY = 2;

    /**
     * Bit for Tuesday.
     */
    public static final int TUESDAY = 4;

    /**
     * Bit for Wednesday.
     */
    public static final int WEDNESDAY = 8;

    /**
     * Bit for Thursday.
     */
    public static final int THURSDAY = 16;

    /**
     * Bit for Friday.
     */
    public static final int FRIDAY = 32;

    /**
     * Bit for Saturday.
     */
    public static final int SATURDAY = 64;

    /**
     * Each single-day constant is interned, as make does for any mask other than 0 and 127, so it
     * matches what make returns for the same one-bit mask.
     */
    public static final BDaysOfWeekBits sunday    = (BDaysOfWeekBits)new BDaysOfWeekBits(SUNDAY).intern();
    public static final BDaysOfWeekBits monday    = (BDaysOfWeekBits)new BDaysOfWeekBits(MONDAY).intern();
    public static final BDaysOfWeekBits tuesday   = (BDaysOfWeekBits)new BDaysOfWeekBits(TUESDAY).intern();
    public static final BDaysOfWeekBits wednesday = (BDaysOfWeekBits)new BDaysOfWeekBits(WEDNESDAY).intern();
    public static final BDaysOfWeekBits thursday  = (BDaysOfWeekBits)new BDaysOfWeekBits(THURSDAY).intern();
    public static final BDaysOfWeekBits friday    = (BDaysOfWeekBits)new BDaysOfWeekBits(FRIDAY).intern();
    public static final BDaysOfWeekBits saturday  = (BDaysOfWeekBits)new BDaysOfWeekBits(SATURDAY).intern();

    /**
     * The union of all seven bits is 127; ALL is this same object, and make, isEveryDay and the
     * support table all compare against or use it.
     */
    public static final BDaysOfWeekBits DEFAULT = new BDaysOfWeekBits(SUNDAY | MONDAY | TUESDAY | WEDNESDAY | THURSDAY | FRIDAY | SATURDAY);
    public static final BDaysOfWeekBits EMPTY   = new BDaysOfWeekBits(0);
    public static final BDaysOfWeekBits ALL     = DEFAULT;

    /**
     * Factory method.
     *
     * Returns ALL if flag true , or else EMPTY.
     */
    public static BDaysOfWeekBits make(boolean flag)
    {
        return flag ? ALL : EMPTY;
    }

    /**
     * Factory method.
     */
    public static BDaysOfWeekBits make(int bits)
    {
        // Masks 127 and 0 map to the shared ALL and EMPTY instances before interning, so make(127)
        // returns ALL itself.
        if (bits == ALL.bits) return ALL;
        if (bits == EMPTY.bits) return EMPTY;

        return (BDaysOfWeekBits) new BDaysOfWeekBits(bits).intern();
    }

    ////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////

    private BDaysOfWeekBits(int bits)
    {
        this.bits = bits;
    }
    
    /**
     * Return whether the weekday of the given abstime is included
     */
    public boolean includes(BAbsTime t)
    {
        return includes(t.getWeekday());
    }

    /**
     * Return the raw bit mask.
     */
    public int getBits()
    {
        return bits;
    }

    /**
     * Return whether the weekday is included
     */
    public boolean includes(BWeekday d)
    {
        // Shifts 1 by the weekday's ordinal, so ordinal 3 tests mask 8, the WEDNESDAY bit.
        return (bits & (1 << d.getOrdinal())) != 0;
    }

    @Override
    public boolean getBit(int ordinal)
    {
        // The argument is ANDed directly as a mask, matching the support table, where each tag is
        // registered under its day mask; getBit(8) is true when Wednesday is set, and a combined
        // mask such as 65 is true if either of its days is set.
        return (bits & ordinal) != 0;
    }

    @Override
    public boolean getBit(String tag)
    {
        // Looks up the mask registered for the tag, so "friday" resolves through FRIDAY's value 32
        // and tests that bit.
        return getBit(tagToOrdinal(tag));
    }

    @Override
    public int[] getOrdinals()
    {
        return support.getOrdinals();
    }

    @Override
    public boolean isOrdinal(int ordinal)
    {
        return support.isOrdinal(ordinal);
    }

    @Override
    public String getTag(int ordinal)
    {
        return support.getTag(ordinal);
    }

    @Override
    public String getDisplayTag(int mask, Context cx)
    {
        return support.getDisplayTag(mask, cx);
    }

    @Override
    public BBitString getInstance(int[] bits)
    {
        int value = 0;
        // ORs every element, so {1, 64} becomes 65 (Sunday and Saturday); duplicates change
        // nothing and an empty array gives 0, which make turns into EMPTY.
        for (int i = 0; i < bits.length; ++i)
        {
            value |= bits[i];
        }

        return make(value);
    }

    @Override
    public boolean isTag(String tag)
    {
        return support.isTag(tag);
    }

    @Override
    public int tagToOrdinal(String tag)
    {
        return support.tagToOrdinal(tag);
    }

    @Override
    public boolean isEmpty() { return bits == 0; }

    /**
     * True only for mask 127; bits above the low seven would make it false even with every day
     * set.
     */
    public boolean isEveryDay() { return bits == ALL.bits; }

    @Override
    public String getEmptyTag() { return "none"; }

    ////////////////////////////////////////////////////////////////
    // Object
    ////////////////////////////////////////////////////////////////

    @Override
    public int hashCode() { return bits; }

    /**
     * Compares masks only, consistent with hashCode returning the mask itself.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof BDaysOfWeekBits)
        {
            return ((BDaysOfWeekBits)o).bits == bits;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////
    // Encoding
    ////////////////////////////////////////////////////////////////

    @Override
    public void encode(DataOutput out)
        throws IOException
    {
        out.writeInt(bits);
    }

    @Override
    public BObject decode(DataInput in)
        throws IOException
    {
        // Reads the four-byte int written by encode and goes through make, so a decoded 127 or 0
        // comes back as ALL or EMPTY.
        return make(in.readInt());
    }

    @Override
    public String encodeToString()
    {
        // Hex without padding, for example 127 becomes "7f" and 65 becomes "41".
        return Integer.toHexString(bits);
    }

    @Override
    public BObject decodeFromString(String s)
        throws IOException
    {
        try
        {
            return make(Integer.parseInt(s, 16));
        }
        catch(Exception e)
        {
            // Any parse failure, such as a non-hex string, is rethrown as an IOException carrying
            // the input text; "7f" decodes to ALL.
            throw new IOException("Invalid bits: " + s);
        }
    }

    @Override
    public String toString(Context cx)
    {
        // An empty mask prints as "{}" rather than using getEmptyTag.
        if (bits == 0) return "{}";

        StringBuffer s = new StringBuffer();
        s.append('{');
        // Walks the days in fixed Sunday-to-Saturday order, keeps those includes accepts and joins
        // their short display tags with single spaces inside the braces.
        s.append(Stream.of(BWeekday.sunday
                          ,BWeekday.monday
                          ,BWeekday.tuesday
                          ,BWeekday.wednesday
                          ,BWeekday.thursday
                          ,BWeekday.friday
                          ,BWeekday.saturday)
                       .filter(d -> this.includes(d))
                       .map(d -> d.getShortDisplayTag(cx))
                       .collect(Collectors.joining(" ")));
        s.append('}');
        return s.toString();
    }

    @Override
    public Type getType()
    {
        return TYPE;
    }
    
    ////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////

    private int bits;

    /**
     * Built after DEFAULT because static fields initialize in textual order; placed earlier, it
     * would receive a null DEFAULT. The static block then registers each day mask with its tag,
     * which is what getTag, isTag and tagToOrdinal consult.
     */
    private static BBitString.Support support = new BBitString.Support(DEFAULT);
    static
    {
        support.add(SUNDAY, "sunday");  
        support.add(MONDAY, "monday");
        support.add(TUESDAY, "tuesday");
        support.add(WEDNESDAY, "wednesday");
        support.add(THURSDAY, "thursday");
        support.add(FRIDAY, "friday");
        support.add(SATURDAY, "saturday");
    }

    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////
    
    public static final Type TYPE = Sys.loadType(BDaysOfWeekBits.class);
}
