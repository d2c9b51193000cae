package javax.baja.util;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTimeRange
 *
 */
public class BTimeRange extends BStruct {

    ////////////////////////////////////////////////////////////////
    // Property "startTime"
    ////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code startTime} property.
     * @see #getStartTime
     * @see #setStartTime
     */
    public static final Property startTime = newProperty(0, BTime.make(0, 0, 0, 0), null);

    /** Get the {@code startTime} property.
     * @see #startTime
     */
    public BTime getStartTime() { return (BTime)get(startTime);  }

    /** Set the {@code startTime} property.
     * @see #startTime
     */
    public void setStartTime(BTime v) { set(startTime, v, null); }

    ////////////////////////////////////////////////////////////////
    // Property "endTime"
    ////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code endTime} property.
     * @see #getEndTime
     * @see #setEndTime
     */
    public static final Property endTime = newProperty(0, BTime.make(0, 0, 0, 0), null);

    /** Get the {@code endTime} property.
     * @see #endTime
     */
    public BTime getEndTime() { return (BTime)get(endTime); }

    /** Set the {@code endTime} property.
     * @see #endTime
     */
    public void setEndTime(BTime v) { set(endTime, v, null); }

    //region Type
    @Override
    public Type getType() { return TYPE; }

    /** TYPE. */
    public static final Type TYPE = Sys.loadType(BTimeRange.class);
    //endregion Type

    public BTimeRange() {}

    /**
     * Construct a time range for the specified start/end time.
     */
    public BTimeRange(BTime start, BTime end) {
        // Start is set before end; both go through the property setters so normal slot change
        // handling applies.
        setStartTime(start);
        setEndTime(end);
    }

    /**
     * Does this time range include this time
     */
    public boolean includes(BAbsTime x) {
        // Only the time-of-day part is compared; the date of the absolute time is ignored.
        return test(x.getTimeOfDayMillis());
    }

    /**
     * Does this time range include this time
     */
    public boolean includes(BTime x) {
        return test(x.getTimeOfDayMillis());
    }

    /**
     * Is this an all day time range
     */
    public boolean isAllDay() {
        // Equal start and end covers the full day because test treats an end of midnight as 24:00
        // and any other equal pair as a wrap that matches every time.
        return getStartTime().equals(getEndTime());
    }

    ////////////////////////////////////////////////////////////////
    // BObject
    ////////////////////////////////////////////////////////////////

    /**
     * Get as a formatted string.
     */
    @Override
    public String toString(Context cx) {
        return getStartTime().toString(cx) + " - " + getEndTime().toString(cx);
    }

    /**
     * Both ends are inclusive, so a time exactly at the start or end is inside the range. With
     * start 22:00 and end 06:00 (s >= e) the range wraps past midnight and matches 23:00 or 05:00
     * but not 12:00.
     */
    private boolean test(long t) {
        long s = getStartTime().getTimeOfDayMillis();
        long e = getEndTime().getTimeOfDayMillis();
        // an end time of midnight means the end of the day (24 hours)
        if (e == 0) e = 86400000L;
        // With start 00:00 and end 00:00, e becomes 86400000 and every time of day matches, which
        // is the case isAllDay reports.
        if (s < e) return t >= s && t <= e;
        else return t >= s || t <= e;
    }
}
