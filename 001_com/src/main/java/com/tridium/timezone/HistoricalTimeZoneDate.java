package com.tridium.timezone;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.TimeZoneException;

/**
 * HistoricalTimeZoneDate encapsulates state and behavior necessary to 
 * express a date that is a point in time.  The programmer can express no 
 * or partial date information depending on the constructor chosen.  From
 * the given state, the encapsulation can return an exact time.
 */
public final class HistoricalTimeZoneDate
{	
    /**
     * A year of ANNUAL marks a date that recurs every year. Comparisons substitute a real year for
     * it.
     */
    public final static short ANNUAL = -1;
    private final static short daysInMonth[] = {
      31, //Jan
      28, //Feb
      31, //Mar
      30, //Apr
      31, //May
      30, //Jun
      31, //Jul
      31, //Aug
      30, //Sep
      31, //Oct
      30, //Nov
      31, //Dec
    };


    /**
     * Codes: 0 wall time, 1 standard time, 2 UTC. Any other value prints as "Unknown".
     */
    static public final String timePolicyToString(short timeOfDayIsExpressedIn) {
      switch (timeOfDayIsExpressedIn)
        {
        case 0:
  	  return "Wall Time";
        case 1:
          return "Standard Time";
        case 2:
          return "Coordinated Universal Time";
        default:
          return "Unknown";
        }
    }

    private HistoricalTimeZoneDate() { }

    public HistoricalTimeZoneDate(HistoricalTimeZoneDate theHistoricalTimeZoneDate)
    {
      theYear = theHistoricalTimeZoneDate.theYear;
      // The copy constructor builds new month, day and time objects, so later in-place changes
      // such as convertToExactDate on the copy leave the source untouched.
      theMonth = BMonth.make(theHistoricalTimeZoneDate.theMonth.getOrdinal());
      theDay = new HistoricalTimeZoneDay(theHistoricalTimeZoneDate.getTheDay());
      
	theTimeOfDay = BTime.make(theHistoricalTimeZoneDate.theTimeOfDay.getHour(),
				  theHistoricalTimeZoneDate.theTimeOfDay.getMinute(),
				  theHistoricalTimeZoneDate.theTimeOfDay.getSecond(),
				  theHistoricalTimeZoneDate.theTimeOfDay.getMillisecond());
 
	theTimeOfDayIsExpressedIn = theHistoricalTimeZoneDate.theTimeOfDayIsExpressedIn;
    }

    public static HistoricalTimeZoneDate make()
    {
      return(makeFromEpochMillis(System.currentTimeMillis()));
    }
    
    public static HistoricalTimeZoneDate makeFromEpochMillis(long epochMillis)
    {
      HistoricalTimeZoneDate thisHistoricalTimeZoneDate = new HistoricalTimeZoneDate();
      // A UTC calendar with no daylight shifts, so the fields read back are UTC fields. This is
      // why the expression code is set to 2 below.
      Calendar calendar = new GregorianCalendar(BTimeZone.getJavaUTCInstance());
      // clear() drops the current time that the constructor preloaded, so no stale field survives
      // setTimeInMillis.
      calendar.clear();
      calendar.setTimeInMillis(epochMillis);
      
      thisHistoricalTimeZoneDate.theYear = (short)calendar.get(Calendar.YEAR);
      // Calendar.MONTH is 0-based, matching the BMonth ordinal.
      thisHistoricalTimeZoneDate.theMonth = BMonth.make((short)calendar.get(Calendar.MONTH));
      thisHistoricalTimeZoneDate.theDay = HistoricalTimeZoneDay.makeExactDay((short)calendar.get(Calendar.DAY_OF_MONTH));

      thisHistoricalTimeZoneDate.theTimeOfDay = BTime.make(calendar.get(Calendar.HOUR_OF_DAY),
          calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND),
          calendar.get(Calendar.MILLISECOND));

      // UTC
      thisHistoricalTimeZoneDate.theTimeOfDayIsExpressedIn = 2;
    
      return(thisHistoricalTimeZoneDate);
    }

    /**
     * make the HistoricalTimeZoneDate from year, month, day and time of day
     *  @param Year
     *  @param Month 
     *  @param Day
     *  @param timeInDay
     *  @param timeInDayIsExpressAs 0 wall time, 1 standard time, 2 UTC
     */
    public static HistoricalTimeZoneDate make(short Year, BMonth Month, HistoricalTimeZoneDay Day, 
                                              BTime timeInDay, short timeInDayIsExpressAs)
    {
      HistoricalTimeZoneDate thisHistoricalTimeZoneDate = new HistoricalTimeZoneDate();
      thisHistoricalTimeZoneDate.theYear = Year;
      thisHistoricalTimeZoneDate.theMonth = Month;
      thisHistoricalTimeZoneDate.theDay = Day;
      thisHistoricalTimeZoneDate.theTimeOfDay = timeInDay;
      thisHistoricalTimeZoneDate.theTimeOfDayIsExpressedIn = timeInDayIsExpressAs;
      return(thisHistoricalTimeZoneDate);
    }

    
    /**
     * update stores the given objects themselves, so the day object is shared with the caller.
     */
    public void update(short Year, BMonth Month, HistoricalTimeZoneDay Day, BTime timeInDay, short timeInDayIsExpressAs)
    {
      theYear = Year;
      theMonth = Month;
      theDay = Day;
      theTimeOfDay = timeInDay;
      theTimeOfDayIsExpressedIn = timeInDayIsExpressAs;
    }

    public void update(HistoricalTimeZoneDate historicalTimeZoneDate)
    {
      // After this call the two dates share one day object, and converting either one changes
      // both.
      update(historicalTimeZoneDate.theYear, historicalTimeZoneDate.theMonth, historicalTimeZoneDate.theDay, 
             historicalTimeZoneDate.theTimeOfDay, historicalTimeZoneDate.theTimeOfDayIsExpressedIn);
    }

    /**
     * helper to return a date corresponding to the beginning of a 
     * given year.  
     * @param Year the year of interest
     */
    public static HistoricalTimeZoneDate makeYearStart(short Year)
    {
      // Jan 1, at midnight wall time
      return(make(Year, BMonth.january, HistoricalTimeZoneDay.FIRST_DAY_OF_YEAR, BTime.MIDNIGHT,(short)0));
    }


    /**
     * helper to return a date corresponding to the end of a 
     * given year.  
     * @param Year the year of interest
     */
    public static HistoricalTimeZoneDate makeYearEnd(short Year)
    {
      // Dec 31, at the last millisecond of the day, wall time
      return(make(Year, BMonth.december, HistoricalTimeZoneDay.LAST_DAY_OF_YEAR, BTime.make(23,59,59,999), (short)0));
    }

    /**
     * Helper to generate the very first day of a given month
     */
    public static HistoricalTimeZoneDate makeYearMonthStart(short Year, BMonth Month)
    {
      // FIRST_DAY_OF_YEAR is simply exact day 1, so it serves as the first day of any month.
      return(make(Year, Month, HistoricalTimeZoneDay.FIRST_DAY_OF_YEAR, BTime.MIDNIGHT,(short)0));
    }

    /**
     * Helper to generate the very last day of a given month
     */
    public static HistoricalTimeZoneDate makeYearMonthEnd(short Year, BMonth Month)
    {
      // daysInMonth is indexed by BMonth ordinal 0..11. February gets one extra day in a leap
      // year, so Feb 2024 ends on the 29th.
      short lastDay = daysInMonth[Month.getOrdinal()];
      if (Month.equals(BMonth.february) && isLeapYear(Year)) lastDay++;

      return(make(Year, Month, HistoricalTimeZoneDay.makeExactDay(lastDay), BTime.make(23,59,59,999),(short)0));
    }
    
    public static HistoricalTimeZoneDate makeYearMonthDayStart(short Year, BMonth Month, short Day)
     throws TimeZoneException
    {
      short lastDay = daysInMonth[Month.getOrdinal()];
      if (Month.equals(BMonth.february) && isLeapYear(Year)) lastDay++;

      // Only days past the end of the month are rejected. Feb 30 throws, and Feb 29 is accepted
      // only in a leap year.
      if ( Day > lastDay) throw new TimeZoneException("ERROR: Requested an invalid day of the month.");

      return(make(Year, Month, HistoricalTimeZoneDay.makeExactDay(Day), BTime.MIDNIGHT,(short)0));
    }

    public static HistoricalTimeZoneDate makeYearMonthDayEnd(short Year, BMonth Month, short Day)
      throws TimeZoneException
    {
      short lastDay = daysInMonth[Month.getOrdinal()];
      if (Month.equals(BMonth.february) && isLeapYear(Year)) lastDay++;

      if ( Day > lastDay) throw new TimeZoneException("ERROR: Requested an invalid day of the month.");

      return(make(Year, Month, HistoricalTimeZoneDay.makeExactDay(Day), BTime.make(23,59,59,999),(short)0));
    }

    
    /**
     * The year is ANNUAL, so the date must be given a year through convertAnnualDateForYear or a
     * ForYear comparison before relative days can be resolved.
     */
    public static HistoricalTimeZoneDate makeAnnualDate(BMonth Month, HistoricalTimeZoneDay Day, BTime timeInDay, short timeInDayIsExpressAs)
    {
      return(make(ANNUAL, Month, Day, timeInDay, timeInDayIsExpressAs));
    }
    
    public static HistoricalTimeZoneDate makeAnnualDate()
    {
      // An annual January 1 at midnight wall time.
      return(makeAnnualDate(BMonth.january, HistoricalTimeZoneDay.makeExactDay((short)1), BTime.MIDNIGHT, (short)0));
    }


    /**
     * All five fields take part, so the same instant written as wall time and as UTC is not equal.
     */
    public final boolean equals(Object o) {
      if(o == this) return(true);
      if(o instanceof HistoricalTimeZoneDate)
    {
      HistoricalTimeZoneDate d = (HistoricalTimeZoneDate)o;
      return(theYear == d.theYear && theMonth.equals(d.theMonth) && theDay.equals(d.theDay) &&
         theTimeOfDay.equals(d.theTimeOfDay) && theTimeOfDayIsExpressedIn == d.theTimeOfDayIsExpressedIn);
    } 
      else return(false);
    }

    public final int hashCode()
    {
      // Hashes the same fields that equals compares.
      return(Objects.hash(theYear,theMonth,theDay,theTimeOfDay,theTimeOfDayIsExpressedIn));
    }

    public final String toString()
    {
      // Exact days print the month before the day, while relative days print the day phrase, which
      // ends in "in", before the month.
      if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY)
    {
      if (theYear == HistoricalTimeZoneDate.ANNUAL)       return(new StringBuffer("Annually on the "+theMonth.toString()+ " "+theDay.toString()+" at "+theTimeOfDay.encodeToString()+" "+HistoricalTimeZoneDate.timePolicyToString(theTimeOfDayIsExpressedIn)).toString());
      else return(new StringBuffer(theMonth.toString()+ " "+theDay
           .toString()+", "+theYear+" at "+theTimeOfDay.encodeToString()+" "
           +HistoricalTimeZoneDate.timePolicyToString(theTimeOfDayIsExpressedIn)).toString());
    }
      else
    {
      if (theYear == HistoricalTimeZoneDate.ANNUAL) return(new StringBuffer("Annually on the " + theDay.toString() +" "+theMonth.toString()+" at "+theTimeOfDay.encodeToString()+" "+HistoricalTimeZoneDate.timePolicyToString(theTimeOfDayIsExpressedIn)).toString());
      else return(new StringBuffer(theDay.toString() +" "+theMonth.toString()+", "+theYear+" at "+
                   theTimeOfDay.encodeToString()+" "+
                   HistoricalTimeZoneDate.timePolicyToString(theTimeOfDayIsExpressedIn)).toString());
    } 
    }

    /**
     *
     * The expected tokens are month, day and time of day, for example:
     *  Jan 5 10:00s
     *
     *  Updates the internal representation based on these tokens
     *  and stops at the fourth token or at a token starting with '#'.
     */
    public StringTokenizer makeHistoricalTimeZoneDateFromString(StringTokenizer in)
    {
      int count = 0;
      // Fields are reset first, so missing tokens leave January, day 1, the default time and wall
      // time rather than values from an earlier parse.
      theMonth = BMonth.january;
      theTimeOfDay = BTime.DEFAULT;
      theDay = HistoricalTimeZoneDay.make();
      theTimeOfDayIsExpressedIn = 0;

      while(in.hasMoreTokens())
      {
        count++;
        // At most three tokens are read. When a fourth token is present, the loop stops without
        // consuming it, so the caller gets the tokenizer positioned at that token. A token
        // starting with '#' is consumed and ends parsing.
        if (count < 4)
          {
            String word = in.nextToken();
            if (word.startsWith("#")) break; // rest of the line is a comment
            switch(count)
              {
              case 1:
                {
                  // must be a month of the year
                  if (word.equalsIgnoreCase("Jan") || word.equalsIgnoreCase("January")) 
                    theMonth =   BMonth.january;
                  else if (word.equalsIgnoreCase("Feb") || word.equalsIgnoreCase("February")) 
                    theMonth =   BMonth.february;
                  else if (word.equalsIgnoreCase("Mar") || word.equalsIgnoreCase("March")) 
                    theMonth =   BMonth.march;
                  else if (word.equalsIgnoreCase("Apr") || word.equalsIgnoreCase("April"))  
                    theMonth =   BMonth.april;
                  else if (word.equalsIgnoreCase("May") || word.equalsIgnoreCase("May"))
                    theMonth =   BMonth.may;
                  else if (word.equalsIgnoreCase("Jun") || word.equalsIgnoreCase("June"))
                    theMonth =   BMonth.june;
                  else if (word.equalsIgnoreCase("Jul") || word.equalsIgnoreCase("July"))
                    theMonth =   BMonth.july;
                  else if (word.equalsIgnoreCase("Aug") || word.equalsIgnoreCase("August"))
                    theMonth =   BMonth.august;
                  else if (word.equalsIgnoreCase("Sep") || word.equalsIgnoreCase("September"))
                    theMonth =   BMonth.september;
                  else if (word.equalsIgnoreCase("Oct") || word.equalsIgnoreCase("October"))
                    theMonth =   BMonth.october;
                  else if (word.equalsIgnoreCase("Nov") || word.equalsIgnoreCase("November"))
                    theMonth =   BMonth.november;
                  else if (word.equalsIgnoreCase("Dec") || word.equalsIgnoreCase("December"))
                    theMonth =   BMonth.december;
                  else
                    theMonth = BMonth.january;
                }
                break;
              case 2:
              {
                // decodeFromString throws NumberFormatException for a malformed numeric day.
                theDay = HistoricalTimeZoneDay.decodeFromString(word);
              }
              break;
              case 3:
              {
                // The suffix is stripped before parsing: "2:00s" gives standard time (1), "2:00u",
                // "2:00z" and "2:00g" give UTC (2), and "2:00" gives wall time (0).
                long millis = 0;
                // suffix s = standard time, u/z/g = UTC, none = wall time
                if (word.endsWith("s"))
          {
            theTimeOfDayIsExpressedIn = 1;
            word = word.substring(0, word.length()-1);
          }
                else if (word.endsWith("u") || word.endsWith("z") || word.endsWith("g"))
          {
            theTimeOfDayIsExpressedIn = 2;
            word = word.substring(0, word.length()-1);
          }
                else
          {
            theTimeOfDayIsExpressedIn = 0;
          }
                millis = parseTime(word);

                // parseTime("24:00") gives 86400000. This is stored as 23:59:59.999 (86399999)
                // because BTime holds only times within a single day.
                if (millis == 86400000L)
                {
                  // 24:00 is not a valid time of day, so use
                  // the last millisecond of the day instead
                  millis--;
                }
                theTimeOfDay = BTime.make(BRelTime.make(millis));
              }          
              break;
              default:
              {
              }
              break;
              }
          }
        else break;
        }
      return(in);
    }
    

    /**
     * Converts this date to an exact calendar date when its day is given
     * as a weekday on or before / on or after a calendar day.  Other dates
     * are returned unchanged.
     * @throws TimeZoneException if the date needs converting but is annual
     */
    public final HistoricalTimeZoneDate convertToExactDate()
    throws TimeZoneException
    {
      // Only on-or-before and on-or-after days are resolved here, because those are the kinds with
      // a calendarDay and a non-EXACT code. Nth-weekday days have calendarDay NO_EXACT_DAY and are
      // returned unchanged.
      if (theDay.getDayExpressedAs() != HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY)
      {
        if (theYear == HistoricalTimeZoneDate.ANNUAL) throw new TimeZoneException("ERROR: Cannot convert annual date without year");

        // make the date calculate it
        Calendar calendar = toGregorianCalendar(theYear);
        // Year and month are read back from the calendar because resolving an on-or-before or
        // on-or-after day can cross a month or year boundary.
        theYear = (short)calendar.get(Calendar.YEAR);
        theMonth = BMonth.make((short)calendar.get(Calendar.MONTH));
        // theDay is changed in place rather than replaced. Any other date that shares this day
        // object, for example one built through update() or make() with the same day, sees the
        // change too.
        theDay.dayExpressedAs = HistoricalTimeZoneDay.EXACT_DAY;
        theDay.calendarDay = (short)calendar.get(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so one is subtracted to get the BWeekday ordinal.
        theDay.dayOfWeek = BWeekday.make(((short)calendar.get(Calendar.DAY_OF_WEEK))-1);
        theTimeOfDay = BTime.make(calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND),calendar.get(Calendar.MILLISECOND));
      }
      return(this);
    }
    
    public final static long parseTime(String word)
    {
      String hours = "0";
      String mins = "0";
      String sec = "0";
      String msec = "0";
      short index = 0;

      index = (short)word.indexOf(":");
      if ( index !=-1)
      {
        hours = word.substring(0, index);
        String minsSecMsec = word.substring(index+1, word.length());

    index = (short)minsSecMsec.indexOf(":");
    if (index != -1)
      {
        mins = minsSecMsec.substring(0,index);
        String secMsec = minsSecMsec.substring(index+1, minsSecMsec.length());
        index = (short)secMsec.indexOf(".");
        if (index != -1)
        {
         sec = secMsec.substring(0,index);
         msec = secMsec.substring(index+1, secMsec.length());
        }
        else
         sec = secMsec;
      }
    else
      mins = minsSecMsec;
      }
      else
      {
        // A lone "-" means no time, which gives 0 ms.
        if (!word.equals("-"))
          hours = word;
      }
      // Each part is parsed as a plain integer and scaled, so "1:02:03.5" gives 3600000 + 120000 +
      // 3000 + 5 = 3723005. The fraction counts as 5 ms, not 500. Likewise "2:30" gives 9000000,
      // and "-" gives 0. A part that is not a number throws NumberFormatException.
      return(Integer.parseInt(hours)*3600000L+Integer.parseInt(mins)*60000L+Integer.parseInt(sec)*1000L+Integer.parseInt(msec));
    }


    private final static boolean isLeapYear(short Year)
    {
      // The Gregorian rule: 1996 and 2000 are leap years, 1900 is not.
      return (( Year % 4 == 0 && (Year % 100 != 0)) || (Year % 400 == 0));
    }


    public final HistoricalTimeZoneDate convertAnnualDateForYear(short year)
    throws TimeZoneException
    {
    if (!(theYear == HistoricalTimeZoneDate.ANNUAL))
          {
            throw new TimeZoneException("ERROR: convertAnnualDateForYear cannot convert NON-ANNUAL dates");
          }
    // The date is copied first, so the annual original keeps its ANNUAL year and its relative day
    // when the copy is resolved.
    HistoricalTimeZoneDate ret = new HistoricalTimeZoneDate(this);
    ret.setTheYear(year);
    return(ret.convertToExactDate());
    }
    
    public final Calendar toGregorianCalendar(short year)
    {
      Calendar calendar = new GregorianCalendar(BTimeZone.getJavaUTCInstance());
      calendar.clear();
      calendar.set(Calendar.YEAR,year);
      calendar.set(Calendar.MONTH,theMonth.getOrdinal());
      // Leniency is turned off only after the year and month are set. add() still rolls over into
      // the next or previous month, so callers must read the month back from the result.
      calendar.setLenient(false);
      
      short expressedAs = theDay.getDayExpressedAs();
      short calDay = theDay.getCalendarDay();

      // The order of these tests matters because the kind codes overlap. The exact, after and
      // before branches only apply when calendarDay is set, and everything with calendarDay
      // NO_EXACT_DAY falls through to the nth-weekday branches below.
      if (expressedAs == HistoricalTimeZoneDay.EXACT_DAY && calDay != HistoricalTimeZoneDay.NO_EXACT_DAY)
        calendar.set(Calendar.DAY_OF_MONTH,theDay.getCalendarDay());
      else if ((expressedAs == HistoricalTimeZoneDay.BEFORE_DAY || expressedAs == HistoricalTimeZoneDay.AFTER_DAY) && calDay != HistoricalTimeZoneDay.NO_EXACT_DAY)
      {
        // a weekday on or after / on or before a given calendar day
        calendar.set(Calendar.DAY_OF_MONTH,theDay.getCalendarDay());
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so the weekday ordinal is shifted by one
        // before comparing. The walk can leave the month. For example, "Sun>=29" can resolve into
        // the next month, and "Sun<=3" into the previous one.
        while(calendar.get(Calendar.DAY_OF_WEEK)!=theDay.getDayOfWeek().getOrdinal()+1)
          if(expressedAs == HistoricalTimeZoneDay.AFTER_DAY)
            calendar.add(Calendar.DAY_OF_MONTH,1);
          else calendar.add(Calendar.DAY_OF_MONTH,-1);
      }
      else if(expressedAs == HistoricalTimeZoneDay.FIFTH || expressedAs == HistoricalTimeZoneDay.LAST_SPECIFIC_WEEKDAY)
      {
        // fifth or last weekday: walk back from the end of the month
        calendar.set(Calendar.DAY_OF_MONTH,calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        while (calendar.get(Calendar.DAY_OF_WEEK)!= theDay.getDayOfWeek().getOrdinal()+1)
          calendar.add(Calendar.DAY_OF_MONTH,-1);
      }
      else // first to fourth weekday: walk forward from the start of that week
      {
        int daysOrdinal = 0;
      if (expressedAs == HistoricalTimeZoneDay.FIRST) daysOrdinal = 1;
      else if (expressedAs == HistoricalTimeZoneDay.SECOND) daysOrdinal = 8;
      else if (expressedAs == HistoricalTimeZoneDay.THIRD) daysOrdinal = 15;
      else if (expressedAs == HistoricalTimeZoneDay.FOURTH) daysOrdinal = 22;
        // 1, 8, 15 and 22 are the earliest days on which the first to fourth occurrence of a
        // weekday can fall. For the second Sunday in a month whose 8th is a Tuesday, the walk goes
        // 8 -> 13.
        calendar.set(Calendar.DAY_OF_MONTH,daysOrdinal);
        while (calendar.get(Calendar.DAY_OF_WEEK)!= theDay.getDayOfWeek().getOrdinal()+1)
          calendar.add(Calendar.DAY_OF_MONTH,1);
      }
      calendar.set(Calendar.HOUR_OF_DAY,theTimeOfDay.getHour());
      calendar.set(Calendar.MINUTE,theTimeOfDay.getMinute());
      calendar.set(Calendar.SECOND,theTimeOfDay.getSecond());
      calendar.set(Calendar.MILLISECOND,theTimeOfDay.getMillisecond());
      return(calendar);
    }

     //******** Fast Helper Compares and Segment Calculators ************

    /**
     * Checks whether two Historical Time Zone Dates can be ordered
     * from their year, month and day alone, without resolving
     * relative days.
     * @return true if the years, months or days differ in a way that
     * orders the dates, else false
     */
    public static final boolean canBeCompared(HistoricalTimeZoneDate a, HistoricalTimeZoneDate b)
    {
      // two absolute dates in different years
      if ((a.theYear != HistoricalTimeZoneDate.ANNUAL) && (b.theYear != HistoricalTimeZoneDate.ANNUAL) &&
          (a.theYear != b.theYear)) 
      {
      return(true);
      }

      // Returns true only when the order is clear without resolving relative days. false means the
      // dates must be resolved, for example with toGregorianCalendar, before they can be ordered.
      if ((a.theMonth != b.theMonth))
      {
      return(true);
      }

      // there are certain border cases that will bite you if you do not
      // take care.  Here goes: the rules have these cases:
      // Jan 01
      // Second Monday in January
      // First Monday in February

      // under normal circumstances, 'Jan 01' is before 'Second Monday in Jan'
      // which is before 'First Monday in Feb'
      // the overlap issue arises when two days fall in the same week of a month
      // you can have the case where first-monday falls on jan 07, and 2nd monday falls on 14, so
      // Jan 13th would be after first-monday, but before second-monday.
      if (a.theDay.dayExpressedAs == HistoricalTimeZoneDay.EXACT_DAY && a.theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY &&
              b.theDay.dayExpressedAs == HistoricalTimeZoneDay.AFTER_DAY)
      {
      //obviously the calendar is before the "on or after" option
      if (a.theDay.calendarDay < b.theDay.calendarDay) return(true);
      //more than a week after the "on or after" day, so clearly after it
      if (a.theDay.calendarDay > b.theDay.calendarDay+7) return(true);
      }

      // same case for an "on or before" day
      if (a.theDay.dayExpressedAs == HistoricalTimeZoneDay.EXACT_DAY && a.theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY &&
              b.theDay.dayExpressedAs == HistoricalTimeZoneDay.BEFORE_DAY)
      {
      //more than a week before the "on or before" day, so clearly before it
      if (a.theDay.calendarDay < b.theDay.calendarDay-7) return(true);
      //after the "on or before" day
      if (a.theDay.calendarDay > b.theDay.calendarDay) return(true);
      }

      // two exact days
      if (b.theDay.dayExpressedAs == HistoricalTimeZoneDay.EXACT_DAY && b.theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY &&
              a.theDay.dayExpressedAs == HistoricalTimeZoneDay.EXACT_DAY && a.theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY)
      {
      if (a.theDay.calendarDay != b.theDay.calendarDay) return(true);
      }

      // do I express times in the same context
      if (a.theTimeOfDayIsExpressedIn != b.theTimeOfDayIsExpressedIn)
      {
      return(false);
      }
      return(false);
    }

    /**
     * Returns true if I occur strictly after the other date.  An annual
     * date takes the year of the other date.
     * @param anotherDate another date
     * @return true if I occur after the other date
     * @throws TimeZoneException if both dates are annual or the times
     * must be compared but are expressed differently
     */
    public final boolean occursAfterAbsolute(HistoricalTimeZoneDate anotherDate)
         throws TimeZoneException
    {
      // With both dates annual there is no year to resolve relative days in, so the ForYear
      // variants must be used instead.
      if (this.theYear == HistoricalTimeZoneDate.ANNUAL && anotherDate.theYear == HistoricalTimeZoneDate.ANNUAL)
      {
        throw new TimeZoneException("ERROR: occursAfterAbsolute comparing 2 annual dates, use occursAfterForYear instead");
      }
      else
      {
      if(theYear!= HistoricalTimeZoneDate.ANNUAL && anotherDate.theYear != HistoricalTimeZoneDate.ANNUAL)
      {
        if (theYear < anotherDate.theYear) return(false);
        else if (theYear > anotherDate.theYear) return(true);
      }
      }

      // getMonthOfYear is compared only after the years are equal or one of them is annual.
      if (theMonth.getMonthOfYear() < anotherDate.theMonth.getMonthOfYear()) return(false);
      else if (theMonth.getMonthOfYear() > anotherDate.theMonth.getMonthOfYear()) return(true);

      // two exact days
      if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY
          && anotherDate.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && 
              anotherDate.theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY)

        {
          if (theDay.calendarDay < anotherDate.theDay.calendarDay) return(false);
          else if (theDay.calendarDay > anotherDate.theDay.calendarDay) return(true);
          else
          {
            // Times are only comparable when both are wall, both are standard, or both are UTC.
            // Otherwise the comparison throws rather than guess an offset.
            if (theTimeOfDayIsExpressedIn != anotherDate.theTimeOfDayIsExpressedIn)
              {
                System.out.println("Can't compare: "+this+" to "+anotherDate);
                throw new TimeZoneException("ERROR: occursAfterAbsolute comparing 2 times expressed differently");
              }
            else return(theTimeOfDay.isAfter(anotherDate.theTimeOfDay));
          } 
        }
        
      // exact day against an 'on or before' rule day
      if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY &&
              anotherDate.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.BEFORE_DAY )
      {
        // I am after the latest day the rule can fall on
        if (theDay.calendarDay > anotherDate.theDay.calendarDay)
        {
        return(true);
        }
        // I am more than a week before the rule's day
        else{
          // Within a week of the rule's day the order depends on the weekday, so control falls
          // through to full resolution.
          if (theDay.calendarDay < anotherDate.theDay.calendarDay-7) 
          {
            return(false);
          }
        }
      }

      // exact day against an 'on or after' rule day
      if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY &&
              anotherDate.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.AFTER_DAY )
      {
        // I am more than a week after the rule's day
        if (theDay.calendarDay > anotherDate.theDay.calendarDay+7)
        {
          return(true);
        }
        // I am before the earliest day the rule can fall on
        else{
          if (theDay.calendarDay < anotherDate.theDay.calendarDay)
          {
            return(false);
          }
        }
      }

      // Both dates cannot be annual at this point, so an annual date borrows the other's year when
      // resolving relative days.
      short theccYear = theYear;
      if (theYear == HistoricalTimeZoneDate.ANNUAL) theccYear = anotherDate.theYear;

      // ok, so we have an ambiguous setup
      boolean thisExactDate = false;
      boolean anotherExactDate = false;
      Calendar thisDate = null;
      Calendar anotherDateCal = null;

      if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY) 
        thisExactDate = true;
      if (anotherDate.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && anotherDate.theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY) 
        anotherExactDate = true;

      // Only relative days are resolved to calendars. An exact day stays null and is compared
      // field by field against the other date's calendar.
      if (!thisExactDate)
        thisDate = toGregorianCalendar(theccYear);
      if (!anotherExactDate)
        anotherDateCal = anotherDate.toGregorianCalendar(theccYear);
        
      if (!thisExactDate && !anotherExactDate)
      {
        //two relative dates, both resolved to calendars, so you can compare them
        if (theTimeOfDayIsExpressedIn != anotherDate.theTimeOfDayIsExpressedIn)
        {
          System.out.println("Can't compare: "+this+" to "+anotherDate);
          throw new TimeZoneException("ERROR: occursAfterAbsolute comparing 2 times expressed differently");                
        }
          // Calendar.after compares instants. Both calendars are built in UTC from the raw fields,
          // so the result is equivalent to a field-by-field comparison.
          return(thisDate.after(anotherDateCal));
      }
      //one is exact, one is relative.
      if (!thisExactDate) // anotherExact is true, so anotherDateCal is null.
        {
          // Months are already known to be equal here, so comparing the day of month and then the
          // time fields orders the two dates.
          if (thisDate.get(Calendar.DAY_OF_MONTH) < anotherDate.theDay.calendarDay) return(false);
          if (thisDate.get(Calendar.DAY_OF_MONTH) > anotherDate.theDay.calendarDay) return(true);
          
          //they match...
          if (theTimeOfDayIsExpressedIn != anotherDate.theTimeOfDayIsExpressedIn)
            {
              System.out.println("Can't compare: "+this+" to "+anotherDate);
              throw new TimeZoneException("ERROR: occursAfterAbsolute comparing 2 times expressed differently");                
            }
          // its hour wise
          if (thisDate.get(Calendar.HOUR_OF_DAY)<anotherDate.theTimeOfDay.getHour()) return(false);
          if (thisDate.get(Calendar.HOUR_OF_DAY)>anotherDate.theTimeOfDay.getHour()) return(true);

          // its minute wise
          if (thisDate.get(Calendar.MINUTE)<anotherDate.theTimeOfDay.getMinute()) return(false);
          if (thisDate.get(Calendar.MINUTE)>anotherDate.theTimeOfDay.getMinute()) return(true);

          // its sec wise
          if (thisDate.get(Calendar.SECOND)<anotherDate.theTimeOfDay.getSecond()) return(false);
          if (thisDate.get(Calendar.SECOND)>anotherDate.theTimeOfDay.getSecond()) return(true);

          return(thisDate.get(Calendar.MILLISECOND)>anotherDate.theTimeOfDay.getMillisecond());
        }
      else // (thisExactDate is true, so thisDate is null)
        {
          if (theDay.calendarDay < anotherDateCal.get(Calendar.DAY_OF_MONTH)) return(false);
          if (theDay.calendarDay > anotherDateCal.get(Calendar.DAY_OF_MONTH)) return(true);
          
          //they match...
          if (theTimeOfDayIsExpressedIn != anotherDate.theTimeOfDayIsExpressedIn)
            {
              System.out.println("Can't compare: "+this+" to "+anotherDate);
              throw new TimeZoneException("ERROR: occursAfteAbsolute comparing 2 times expressed differently");                
            }
          // its hour wise
          if (theTimeOfDay.getHour() < anotherDateCal.get(Calendar.HOUR_OF_DAY)) return(false);
          if (theTimeOfDay.getHour() > anotherDateCal.get(Calendar.HOUR_OF_DAY)) return(true);

          // its minute wise
          if (theTimeOfDay.getMinute() < anotherDateCal.get(Calendar.MINUTE)) return(false);
          if (theTimeOfDay.getMinute() > anotherDateCal.get(Calendar.MINUTE)) return(true);

          // its sec wise
          if (theTimeOfDay.getSecond() < anotherDateCal.get(Calendar.SECOND)) return(false);
          if (theTimeOfDay.getSecond() >anotherDateCal.get(Calendar.SECOND)) return(true);

          return(theTimeOfDay.getMillisecond() > anotherDateCal.get(Calendar.MILLISECOND));
        }
    }

    /**
     * Returns true if I occur strictly before the other date.  An annual
     * date takes the year of the other date.
     * @param anotherDate another date
     * @return true if I occur before the other date
     * @throws TimeZoneException if both dates are annual or the times
     * must be compared but are expressed differently
     */
    public final boolean occursBeforeAbsolute(HistoricalTimeZoneDate anotherDate)
        throws TimeZoneException
    {
      if (this.theYear == HistoricalTimeZoneDate.ANNUAL && anotherDate.theYear == HistoricalTimeZoneDate.ANNUAL)
      {
        throw new TimeZoneException("ERROR: occursBeforeAbsolute comparing 2 annual dates, use occursAfterForYear instead");
      }
      else
      {
      if(theYear!= HistoricalTimeZoneDate.ANNUAL && anotherDate.theYear != HistoricalTimeZoneDate.ANNUAL)
        {
          if (theYear < anotherDate.theYear) return(true);
          else if (theYear > anotherDate.theYear) return(false);
        }
      }

      if (theMonth.getMonthOfYear() < anotherDate.theMonth.getMonthOfYear()) return(true);
      else if (theMonth.getMonthOfYear() > anotherDate.theMonth.getMonthOfYear()) return(false);

      // two exact days
      if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY
          && anotherDate.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && 
          anotherDate.theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY)
        {
          if (theDay.calendarDay < anotherDate.theDay.calendarDay) return(true);
          else if (theDay.calendarDay > anotherDate.theDay.calendarDay) return(false);
          else
            {
              if (theTimeOfDayIsExpressedIn != anotherDate.theTimeOfDayIsExpressedIn)
                {
                  System.out.println("Can't compare: "+this +" to "+anotherDate);
                  throw new TimeZoneException("ERROR: occursBeforeAbsolute comparing 2 times expressed differently");            
                }
              else return(theTimeOfDay.isBefore(anotherDate.theTimeOfDay));
            } 
        }

      // exact day against an 'on or after' rule day
      if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY
           && anotherDate.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.AFTER_DAY )
        {
          // I am before the earliest day the rule can fall on
          if (theDay.calendarDay < anotherDate.theDay.calendarDay) 
            {
              return(true);
            }
          // I am more than a week after the rule's day
          else{
          if (theDay.calendarDay > anotherDate.theDay.calendarDay+7) return(false);
          }
        }

      // exact day against an 'on or before' rule day
      if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY
           && anotherDate.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.BEFORE_DAY)
        {
          // I am more than a week before the rule's day
          if (theDay.calendarDay < anotherDate.theDay.calendarDay-7) 
            {
              return(true);
            }
          // I am after the latest day the rule can fall on
          else
          {
            if (theDay.calendarDay > anotherDate.theDay.calendarDay) return(false);
          }
        }

      short theccYear = theYear;
      if (theYear == HistoricalTimeZoneDate.ANNUAL) theccYear = anotherDate.theYear;

      // ok, so we have an ambiguous setup
      boolean thisExactDate = false;
      boolean anotherExactDate = false;
      Calendar thisDate = null;
      Calendar anotherDateCal = null;

      if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY) 
          thisExactDate = true;
      if (anotherDate.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && anotherDate.theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY) 
          anotherExactDate = true;

      if (!thisExactDate)
        thisDate = toGregorianCalendar(theccYear);
      if (!anotherExactDate)
        anotherDateCal = anotherDate.toGregorianCalendar(theccYear);
        
      if (!thisExactDate && !anotherExactDate)
      {
          //two relative dates, both resolved to calendars, so you can compare them
          if (theTimeOfDayIsExpressedIn != anotherDate.theTimeOfDayIsExpressedIn)
          {
            System.out.println("Can't compare: "+this+" to "+anotherDate);
            throw new TimeZoneException("ERROR: occursBeforeAbsolute comparing 2 times expressed differently");                
          }          
          return(thisDate.before(anotherDateCal));
      }

      //one is exact, one is relative.
      if (!thisExactDate) // anotherExact is true, so anotherDateCal is null.
        {
          if (thisDate.get(Calendar.DAY_OF_MONTH) < anotherDate.theDay.calendarDay) return(true);
          if (thisDate.get(Calendar.DAY_OF_MONTH) > anotherDate.theDay.calendarDay) return(false);
          
          //they match...
          if (theTimeOfDayIsExpressedIn != anotherDate.theTimeOfDayIsExpressedIn)
            {
              System.out.println("Can't compare: "+this+" to "+anotherDate);
              throw new TimeZoneException("ERROR: occursBeforeAbsolute comparing 2 times expressed differently");                
            }
          // its hour wise
          if (thisDate.get(Calendar.HOUR_OF_DAY)<anotherDate.theTimeOfDay.getHour()) return(true);
          if (thisDate.get(Calendar.HOUR_OF_DAY)>anotherDate.theTimeOfDay.getHour()) return(false);

          // its minute wise
          if (thisDate.get(Calendar.MINUTE)<anotherDate.theTimeOfDay.getMinute()) return(true);
          if (thisDate.get(Calendar.MINUTE)>anotherDate.theTimeOfDay.getMinute()) return(false);

          // its sec wise
          if (thisDate.get(Calendar.SECOND)<anotherDate.theTimeOfDay.getSecond()) return(true);
          if (thisDate.get(Calendar.SECOND)>anotherDate.theTimeOfDay.getSecond()) return(false);

          return(thisDate.get(Calendar.MILLISECOND)<anotherDate.theTimeOfDay.getMillisecond());
        }
      else // (thisExactDate is true, so thisDate is null)
        {
          if (theDay.calendarDay < anotherDateCal.get(Calendar.DAY_OF_MONTH)) return(true);
          if (theDay.calendarDay > anotherDateCal.get(Calendar.DAY_OF_MONTH)) return(false);
          
          //they match...
          if (theTimeOfDayIsExpressedIn != anotherDate.theTimeOfDayIsExpressedIn)
            {
              System.out.println("Can't compare: "+this+" to "+anotherDate);
              throw new TimeZoneException("ERROR: occursBeforeAbsolute comparing 2 times expressed differently");                
            }
          // its hour wise
          if (theTimeOfDay.getHour() < anotherDateCal.get(Calendar.HOUR_OF_DAY)) return(true);
          if (theTimeOfDay.getHour() > anotherDateCal.get(Calendar.HOUR_OF_DAY)) return(false);

          // its minute wise
          if (theTimeOfDay.getMinute() < anotherDateCal.get(Calendar.MINUTE)) return(true);
          if (theTimeOfDay.getMinute() > anotherDateCal.get(Calendar.MINUTE)) return(false);

          // its sec wise
          if (theTimeOfDay.getSecond() < anotherDateCal.get(Calendar.SECOND)) return(true);
          if (theTimeOfDay.getSecond() >anotherDateCal.get(Calendar.SECOND)) return(false);

          return(theTimeOfDay.getMillisecond() < anotherDateCal.get(Calendar.MILLISECOND));
        }
    }


    
    /**
     * Returns true if I occur at the same point in time as the other
     * date.  An annual date takes the year of the other date.
     * @param anotherDate another date, for our case the 'transition' date
     * @return true if the date objects represent the same YMDT
     * @throws TimeZoneException if both dates are annual or the times
     * must be compared but are expressed differently
     */
    public final boolean occursOnAbsolute(HistoricalTimeZoneDate anotherDate)
    throws TimeZoneException
    {
      if (this.theYear == HistoricalTimeZoneDate.ANNUAL && anotherDate.theYear == HistoricalTimeZoneDate.ANNUAL)
      {
      throw new TimeZoneException("ERROR: occursOnAbsolute comparing 2 annual dates, use occursOnForYear instead");
      }
      else
      {
      // Two dates in different explicit years are never on the same instant. An annual date
      // matches any year.
      if(theYear!= HistoricalTimeZoneDate.ANNUAL && anotherDate.theYear != HistoricalTimeZoneDate.ANNUAL && theYear != anotherDate.theYear)
          return(false);
      }
      if (theMonth.getMonthOfYear() != anotherDate.theMonth.getMonthOfYear())
      {
          return(false);
      }
      // two exact days
      if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY
           && anotherDate.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && 
           anotherDate.theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY)
      {
          if (theDay.calendarDay != anotherDate.theDay.calendarDay) 
            {
              return(false);
            }
          else
          {
            if (theTimeOfDayIsExpressedIn != anotherDate.theTimeOfDayIsExpressedIn)
            {
              System.out.println("Can't compare: "+this +" to "+anotherDate);
              throw new TimeZoneException("ERROR: occursOnAbsolute comparing 2 times expressed differently");                
            }
            else return(theTimeOfDay.equivalent(anotherDate.theTimeOfDay));
          } 
      }

      // exact day against an 'on or after' rule day
      if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY
           && anotherDate.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.AFTER_DAY )
      {
        // if I am before the earliest day the rule can fall on, then it is never 'on' the rule
        if (theDay.calendarDay < anotherDate.theDay.calendarDay) 
        {
          return(false);
        }
        // more than a week after the rule's day, so never 'on' the rule
        else{
            if (theDay.calendarDay > anotherDate.theDay.calendarDay+7) return(false);
        }
      }

      // exact day against an 'on or before' rule day
      if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY
          && anotherDate.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.BEFORE_DAY)
      {
          // more than a week before the rule's day, so never 'on' the rule
          if (theDay.calendarDay < anotherDate.theDay.calendarDay-7) 
          {
            return(false);
          }
          // after the latest day the rule can fall on
          else
          {
            if (theDay.calendarDay > anotherDate.theDay.calendarDay) return(false);
          }
      }

      // if I made it this far, I can only be 'on' if we resolve to the same on-occurrence
      
      short theccYear = theYear;
      if (theYear == HistoricalTimeZoneDate.ANNUAL) theccYear = anotherDate.theYear;

      // ok, so we have an ambiguous setup
      boolean thisExactDate = false;
      boolean anotherExactDate = false;
      Calendar thisDate = null;
      Calendar anotherDateCal = null;

      if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY) 
        thisExactDate = true;
      if (anotherDate.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && anotherDate.theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY) 
        anotherExactDate = true;

      if (!thisExactDate)
        thisDate = toGregorianCalendar(theccYear);
      if (!anotherExactDate)
        anotherDateCal = anotherDate.toGregorianCalendar(theccYear);
        
      if (!thisExactDate && !anotherExactDate)
      {
        //two relative dates, both resolved to calendars, so you can compare them
        if (theTimeOfDayIsExpressedIn != anotherDate.theTimeOfDayIsExpressedIn)
        {
          System.out.println("Can't compare: "+this+" to "+anotherDate);
          throw new TimeZoneException("ERROR: occursOnAbsolute comparing 2 times expressed differently");                
        }
        // Calendar.equals also compares calendar settings. Both calendars are built the same way,
        // so in practice this compares the instant.
        return(thisDate.equals(anotherDateCal));
      }
      
      //one is exact, one is relative.
      if (!thisExactDate) // anotherExact is true, so anotherDateCal is null.
        {
          if (thisDate.get(Calendar.DAY_OF_MONTH) != anotherDate.theDay.calendarDay) return(false);
          
          //they match...
          if (theTimeOfDayIsExpressedIn != anotherDate.theTimeOfDayIsExpressedIn)
          {
            System.out.println("Can't compare: "+this+" to "+anotherDate);
            throw new TimeZoneException("ERROR: occursOnAbsolute comparing 2 times expressed differently");                
          }
          return(thisDate.get(Calendar.HOUR_OF_DAY) == anotherDate.theTimeOfDay.getHour() &&
                    thisDate.get(Calendar.MINUTE) == anotherDate.theTimeOfDay.getMinute() &&
                    thisDate.get(Calendar.SECOND) == anotherDate.theTimeOfDay.getSecond() &&
                    thisDate.get(Calendar.MILLISECOND) == anotherDate.theTimeOfDay.getMillisecond());
        }
      else // (thisExactDate is true, so thisDate is null)
        {
          if (theDay.calendarDay != anotherDateCal.get(Calendar.DAY_OF_MONTH)) return(false);
          
          //they match...
          if (theTimeOfDayIsExpressedIn != anotherDate.theTimeOfDayIsExpressedIn)
          {
            System.out.println("Can't compare: "+this+" to "+anotherDate);
            throw new TimeZoneException("ERROR: occursOnAbsolute comparing 2 times expressed differently");                
          }

          return(theTimeOfDay.getHour() == anotherDateCal.get(Calendar.HOUR_OF_DAY) &&
                    theTimeOfDay.getMinute() == anotherDateCal.get(Calendar.MINUTE) &&
                    theTimeOfDay.getSecond() == anotherDateCal.get(Calendar.SECOND) &&
                    theTimeOfDay.getMillisecond() == anotherDateCal.get(Calendar.MILLISECOND));
        }

    }

    /**
     * After-On-Dates convenience.
     * if I come after you, or occur concurrently return true 
     * @param anotherDate date of interest
     * @return true if I come after the other or if we occur at the same time
     */
    public final boolean occursAfterOrOnAbsolute(HistoricalTimeZoneDate anotherDate)
     throws TimeZoneException
    {
      try
      {
        return(this.occursOnAbsolute(anotherDate) || 
               this.occursAfterAbsolute(anotherDate));
      }
      catch(TimeZoneException tzi)
      {
      // Every exception thrown by the called methods has a message starting with "ERROR", so those
      // are rethrown unchanged. Any other message is replaced with the annual-dates wording.
      if (tzi.getMessage().startsWith("ERROR"))
    throw tzi;
      else
    throw new TimeZoneException("ERROR: occursAfterOrOnAbsolute comparing 2 annual dates, use occursAfterOrOnForYear instead");
      }
    }

    /**
     * Before-On-Dates convenience
     * If I am either before or on the other date, return true 
     * @param anotherDate date of interest
     * @return true if I am first or if we occur at the same time
     */
    public final boolean occursBeforeOrOnAbsolute(HistoricalTimeZoneDate anotherDate)
     throws TimeZoneException
    {
      try
      {
        return(this.occursOnAbsolute(anotherDate) || 
               this.occursBeforeAbsolute(anotherDate));
      }
      catch(TimeZoneException tzi)
      {
    if (tzi.getMessage().startsWith("ERROR"))
    throw tzi;
    else
        throw new TimeZoneException("ERROR: occursBeforeOrOnAbsolute comparing 2 annual dates, use occursBeforeOrOnForYear instead");
      }
    }


    /**
     * Returns true if I occur after the other date in the given year.
     * Throws if an absolute date does not fall on the given year, or
     * two absolute dates fall on different years.
     * @param d other date
     * @param year
     * @return true if I occur after the other date
     */
    public final boolean occursAfterForYear(HistoricalTimeZoneDate d, short year)
        throws TimeZoneException
    {
      boolean sAnn = (this.theYear == HistoricalTimeZoneDate.ANNUAL);
      boolean oAnn = (d.theYear == HistoricalTimeZoneDate.ANNUAL);

      // Year rules: two absolute dates must share a year, and that year must equal the year
      // argument. A single absolute date must lie in the year argument. Only when both dates are
      // annual is the comparison done here. Otherwise it is handed to the Absolute variant.
      if (sAnn == false && oAnn == false && (this.theYear != d.theYear))
        {
          throw new TimeZoneException("ERROR: occursAfterForYear comparing 2 absolute dates that don't fall on the same year, use OccursAfterAbsolute instead");
        }
      
      // (both false or one sided)
      if (sAnn == false && oAnn == false && (this.theYear != year) )
        {
          throw new TimeZoneException("ERROR: occursAfterForYear comparing 2 absolute dates for a different year than their own");
        }
        
      if (sAnn != false && oAnn == false && (year != d.theYear) )
        {
          throw new TimeZoneException("ERROR: occursAfterForYear comparing absolute date for a different year than its own");
        }

      if (sAnn == false && oAnn != false && (year != this.theYear))
        {
          throw new TimeZoneException("ERROR: occursAfterForYear comparing absolute date for a different year than its own");
        }

      // both annual: compare within the given year
      if (sAnn != false && oAnn != false)
        {
          if (theMonth.getMonthOfYear() < d.theMonth.getMonthOfYear()) return(false);
          else if (theMonth.getMonthOfYear() > d.theMonth.getMonthOfYear()) return(true);
          
          if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY
              && d.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && d.theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY)
            {
              if (theDay.calendarDay < d.theDay.calendarDay) return(false);
              else if (theDay.calendarDay > d.theDay.calendarDay) return(true);
              else
                {
                  if (theTimeOfDayIsExpressedIn != d.theTimeOfDayIsExpressedIn)
                    {
                      System.out.println("Can't compare: "+this+" to "+d);
                      throw new TimeZoneException("ERROR: occursAfterForYear comparing 2 times expressed differently");                
                    }
                  else return(theTimeOfDay.isAfter(d.theTimeOfDay));
                } 
            }
          
            // exact day against an 'on or before' rule day
            if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY &&
                    d.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.BEFORE_DAY )
              {
                  if (theDay.calendarDay > d.theDay.calendarDay)
            {
              return(true);
            }
                  //more than 7 days before the other one
                  else{
                    if (theDay.calendarDay < d.theDay.calendarDay-7) 
                      return(false);
                  }
              }
          
            // exact day against an 'on or after' rule day
            if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY &&
                    d.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.AFTER_DAY )
              {
                  //more than 7 days after the other one
                  if (theDay.calendarDay > d.theDay.calendarDay+7) return(true);
                  else{
                    if (theDay.calendarDay < d.theDay.calendarDay)
                      return(false);
                  }
              }
          
          // ok, so we have an ambiguous setup (third sunday of march, essentially)
          boolean thisExactDate = false;
          boolean anotherExactDate = false;
          Calendar thisDate = null;
          Calendar anotherDateCal = null;
          
          if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY) 
            thisExactDate = true;
          if (d.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && d.theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY) 
            anotherExactDate = true;
          
          // Relative days are resolved in the year argument, so "last Sunday in March" moves with
          // the year.
          if (!thisExactDate)
            thisDate = toGregorianCalendar(year);
          if (!anotherExactDate)
            anotherDateCal = d.toGregorianCalendar(year);
          
          if (!thisExactDate && !anotherExactDate)
            {
              //two relative dates, both resolved to calendars, so you can compare them
              if (theTimeOfDayIsExpressedIn != d.theTimeOfDayIsExpressedIn)
                {
                  System.out.println("Can't compare: "+this+" to "+d);
                  throw new TimeZoneException("ERROR: occursAfterForYear comparing 2 times expressed differently");                
                }
              return(thisDate.after(anotherDateCal));
            }
        
          //one is exact, one is relative.
          if (!thisExactDate) // anotherExact is true, so anotherDateCal is null.
            {
              if (thisDate.get(Calendar.DAY_OF_MONTH) < d.theDay.calendarDay) return(false);
              if (thisDate.get(Calendar.DAY_OF_MONTH) > d.theDay.calendarDay) return(true);
          
              //they match...
              if (theTimeOfDayIsExpressedIn != d.theTimeOfDayIsExpressedIn)
                {
                  System.out.println("Can't compare: "+this+" to "+d);
                  throw new TimeZoneException("ERROR: occursAfterForYear comparing 2 times expressed differently");                
                }
              // its hour wise
              if (thisDate.get(Calendar.HOUR_OF_DAY)<d.theTimeOfDay.getHour()) return(false);
              if (thisDate.get(Calendar.HOUR_OF_DAY)>d.theTimeOfDay.getHour()) return(true);
              
              // its minute wise
              if (thisDate.get(Calendar.MINUTE)<d.theTimeOfDay.getMinute()) return(false);
              if (thisDate.get(Calendar.MINUTE)>d.theTimeOfDay.getMinute()) return(true);
              
              // its sec wise
              if (thisDate.get(Calendar.SECOND)<d.theTimeOfDay.getSecond()) return(false);
              if (thisDate.get(Calendar.SECOND)>d.theTimeOfDay.getSecond()) return(true);
              
              return(thisDate.get(Calendar.MILLISECOND)>d.theTimeOfDay.getMillisecond());
            }
          else // (thisExactDate is true, so thisDate is null)
            {
              if (theDay.calendarDay < anotherDateCal.get(Calendar.DAY_OF_MONTH)) return(false);
              if (theDay.calendarDay > anotherDateCal.get(Calendar.DAY_OF_MONTH)) return(true);
          
              //they match...
              if (theTimeOfDayIsExpressedIn != d.theTimeOfDayIsExpressedIn)
                {
                  System.out.println("Can't compare: "+this+" to "+d);
                  throw new TimeZoneException("ERROR: occursAfterForYear comparing 2 times expressed differently");                
                }
              // its hour wise
              if (theTimeOfDay.getHour() < anotherDateCal.get(Calendar.HOUR_OF_DAY)) return(false);
              if (theTimeOfDay.getHour() > anotherDateCal.get(Calendar.HOUR_OF_DAY)) return(true);
              
              // its minute wise
              if (theTimeOfDay.getMinute() < anotherDateCal.get(Calendar.MINUTE)) return(false);
              if (theTimeOfDay.getMinute() > anotherDateCal.get(Calendar.MINUTE)) return(true);
              
              // its sec wise
              if (theTimeOfDay.getSecond() < anotherDateCal.get(Calendar.SECOND)) return(false);
              if (theTimeOfDay.getSecond() > anotherDateCal.get(Calendar.SECOND)) return(true);
              
              return(theTimeOfDay.getMillisecond() > anotherDateCal.get(Calendar.MILLISECOND));
            }
        }
      // at least one absolute date, so compare absolutely
      else
        {
          // At least one date is absolute and its year equals the year argument, so the absolute
          // comparison gives the same answer.
          return(this.occursAfterAbsolute(d));
        }
    }

    /**
     * Return true if both dates occur on/for the given year and I
     * occur before d
     * @param d other date
     * @param year absolute
     * @return true if I occur before the other date
     * @see occursBeforeAbsolute
     */
    public final boolean occursBeforeForYear(HistoricalTimeZoneDate d, short year)
    throws TimeZoneException
    {
      boolean sAnn = (this.theYear == HistoricalTimeZoneDate.ANNUAL);
      boolean oAnn = (d.theYear == HistoricalTimeZoneDate.ANNUAL);

      if (sAnn == false && oAnn == false && (this.theYear != d.theYear))
        {
          throw new TimeZoneException("ERROR: occursBeforeForYear comparing 2 absolute dates that don't fall on the same year, use OccursAfterAbsolute instead");
        }
      
      // (both false or one sided)
      if (sAnn == false && oAnn == false && (this.theYear != year) )
        {
          throw new TimeZoneException("ERROR: occursBeforeForYear comparing 2 absolute dates for a different year than their own");
        }
        
      if (sAnn != false && oAnn == false && (year != d.theYear) )
        {
          throw new TimeZoneException("ERROR: occursBeforeForYear comparing absolute date for a different year than its own");
        }

      if (sAnn == false && oAnn != false && (year != this.theYear))
        {
          throw new TimeZoneException("ERROR: occursBeforeForYear comparing absolute date for a different year than its own");
        }

      // both annual: compare within the given year
      if (sAnn != false && oAnn != false)
        {
          if (theMonth.getMonthOfYear() < d.theMonth.getMonthOfYear()) return(true);
          else if (theMonth.getMonthOfYear() > d.theMonth.getMonthOfYear()) return(false);
      
          if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY
              && d.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && d.theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY)
            {
              if (theDay.calendarDay < d.theDay.calendarDay) return(true);
              else if (theDay.calendarDay > d.theDay.calendarDay) return(false);
              else
                {
                  if (theTimeOfDayIsExpressedIn != d.theTimeOfDayIsExpressedIn)
                    {
                      System.out.println("Can't compare: "+this+" to "+d);
                      throw new TimeZoneException("ERROR: occursBeforeForYear comparing 2 times expressed differently");                
                    }
                  else return(theTimeOfDay.isBefore(d.theTimeOfDay));
                } 
            }
          
          // exact day against an 'on or after' rule day
          if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY &&
              d.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.AFTER_DAY )
            {
              // before the earliest day the rule can fall on
              if (theDay.calendarDay < d.theDay.calendarDay) 
                return(true);
              else{
                if (theDay.calendarDay > d.theDay.calendarDay+7) return(false);
              }
            }
          
          // exact day against an 'on or before' rule day
          if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY &&
              d.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.BEFORE_DAY)
            {
              // more than a week before the rule's day
              if (theDay.calendarDay < d.theDay.calendarDay-7) 
                return(true);
              else{
                if (theDay.calendarDay > d.theDay.calendarDay) return(false);
              }
            }
          
          // ok, so we have an ambiguous setup
          boolean thisExactDate = false;
          boolean anotherExactDate = false;
          Calendar thisDate = null;
          Calendar anotherDateCal = null;
          
          if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY) 
            thisExactDate = true;
          if (d.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && d.theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY) 
            anotherExactDate = true;
          
          if (!thisExactDate)
            thisDate = toGregorianCalendar(year);
          if (!anotherExactDate)
            anotherDateCal = d.toGregorianCalendar(year);
          
          if (!thisExactDate && !anotherExactDate)
            {
              //two relative dates, both resolved to calendars, so you can compare them
              if (theTimeOfDayIsExpressedIn != d.theTimeOfDayIsExpressedIn)
                {
                  System.out.println("Can't compare: "+this+" to "+d);
                  throw new TimeZoneException("ERROR: occursBeforeForYear comparing 2 times expressed differently");                
                }
              return(thisDate.before(anotherDateCal));
            }
        
          //one is exact, one is relative.
          if (!thisExactDate) // anotherExact is true, so anotherDateCal is null.
            {
              if (thisDate.get(Calendar.DAY_OF_MONTH) < d.theDay.calendarDay) return(true);
              if (thisDate.get(Calendar.DAY_OF_MONTH) > d.theDay.calendarDay) return(false);
          
              //they match...
              if (theTimeOfDayIsExpressedIn != d.theTimeOfDayIsExpressedIn)
                {
                  System.out.println("Can't compare: "+this+" to "+d);
                  throw new TimeZoneException("ERROR: occursBeforeForYear comparing 2 times expressed differently");                
                }
              // its hour wise
              if (thisDate.get(Calendar.HOUR_OF_DAY)<d.theTimeOfDay.getHour()) return(true);
              if (thisDate.get(Calendar.HOUR_OF_DAY)>d.theTimeOfDay.getHour()) return(false);
              
              // its minute wise
              if (thisDate.get(Calendar.MINUTE)<d.theTimeOfDay.getMinute()) return(true);
              if (thisDate.get(Calendar.MINUTE)>d.theTimeOfDay.getMinute()) return(false);
              
              // its sec wise
              if (thisDate.get(Calendar.SECOND)<d.theTimeOfDay.getSecond()) return(true);
              if (thisDate.get(Calendar.SECOND)>d.theTimeOfDay.getSecond()) return(false);
              
              return(thisDate.get(Calendar.MILLISECOND)<d.theTimeOfDay.getMillisecond());
            }
          else // (thisExactDate is true, so thisDate is null)
            {
              if (theDay.calendarDay < anotherDateCal.get(Calendar.DAY_OF_MONTH)) return(true);
              if (theDay.calendarDay > anotherDateCal.get(Calendar.DAY_OF_MONTH)) return(false);
          
              //they match...
              if (theTimeOfDayIsExpressedIn != d.theTimeOfDayIsExpressedIn)
                {
                  System.out.println("Can't compare: "+this+" to "+d);
                  throw new TimeZoneException("ERROR: occursBeforeForYear comparing 2 times expressed differently");                
                }
              // its hour wise
              if (theTimeOfDay.getHour() < anotherDateCal.get(Calendar.HOUR_OF_DAY)) return(true);
              if (theTimeOfDay.getHour() > anotherDateCal.get(Calendar.HOUR_OF_DAY)) return(false);
              
              // its minute wise
              if (theTimeOfDay.getMinute() < anotherDateCal.get(Calendar.MINUTE)) return(true);
              if (theTimeOfDay.getMinute() > anotherDateCal.get(Calendar.MINUTE)) return(false);
              
              // its sec wise
              if (theTimeOfDay.getSecond() < anotherDateCal.get(Calendar.SECOND)) return(true);
              if (theTimeOfDay.getSecond() > anotherDateCal.get(Calendar.SECOND)) return(false);
              
              return(theTimeOfDay.getMillisecond() < anotherDateCal.get(Calendar.MILLISECOND));
            }
        }
    
      // at least one absolute date, so compare absolutely
      else
        {
          return(this.occursBeforeAbsolute(d));
        }
    }
    


    /** 
     * Return true if both dates occur on/for the given year and d
     * is the same as my date, else false.
     * @param d other date
     * @param year absolute
     * @return true if we occur at the same time
     */
    public final boolean occursOnForYear(HistoricalTimeZoneDate d, short year)
    throws TimeZoneException
    {
      boolean sAnn = (this.theYear == HistoricalTimeZoneDate.ANNUAL);
      boolean oAnn = (d.theYear == HistoricalTimeZoneDate.ANNUAL);

    if (sAnn == false && oAnn == false && (this.theYear != d.theYear))
    {
      throw new TimeZoneException("ERROR: occursOnForYear comparing 2 absolute dates that don't fall on the same year, use OccursAfterAbsolute instead");
    }
      
      // one is only a one-sided absolute
    if (sAnn == false && oAnn == false && (this.theYear != year) )
    {
      throw new TimeZoneException("ERROR: occursOnForYear comparing 2 absolute dates for a different year than their own");
    }
        
      if (sAnn != false && oAnn == false && (year != d.theYear) )
    throw new TimeZoneException("ERROR: occursOnForYear comparing absolute date for a different year than its own");

      if (sAnn == false && oAnn != false && (year != this.theYear))
        throw new TimeZoneException("ERROR: occursOnForYear comparing absolute date for a different year than its own");

      // both annual: compare within the given year
      if (sAnn != false && oAnn != false)
      {
        if (theMonth.getMonthOfYear() != d.theMonth.getMonthOfYear())
        {
          return(false);
        }
        if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY
            && d.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && d.theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY)
        {
          //if one day is greater than or less than the other
          if (theDay.calendarDay != d.theDay.calendarDay) 
            {
            return(false);
            }
          else
          {
            //but we cant compare times if they are expressed differently...
                      if (theTimeOfDayIsExpressedIn != d.theTimeOfDayIsExpressedIn)
            {
              System.out.println("Can't compare: "+this +" to "+d);
              throw new TimeZoneException("ERROR: occursOnForYear comparing 2 times expressed differently");                
            }
            else return(theTimeOfDay.equivalent(d.theTimeOfDay));
          } 
        }
    
        // exact day against an 'on or after' rule day
        if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY &&
            d.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.AFTER_DAY )
        {
          // if I am before the earliest day the rule can fall on, then it is never 'on' the rule
          if (theDay.calendarDay < d.theDay.calendarDay) 
            {
            return(false);
          }
          // more than a week after the rule's day, so never 'on' the rule
          else{
            if (theDay.calendarDay > d.theDay.calendarDay+7) return(false);
          }
        }
      
        // exact day against an 'on or before' rule day
        if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY &&
            d.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.BEFORE_DAY)
        {
          // more than a week before the rule's day, so never 'on' the rule
          if (theDay.calendarDay < d.theDay.calendarDay-7) 
          {
            return(false);
          }
          // after the latest day the rule can fall on
          else
          {
            if (theDay.calendarDay > d.theDay.calendarDay) return(false);
          }
        }
      
        // ok, so we have an ambiguous setup
        boolean thisExactDate = false;
        boolean anotherExactDate = false;
        Calendar thisDate = null;
        Calendar anotherDateCal = null;
      
        if (theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY) 
          thisExactDate = true;
        if (d.theDay.getDayExpressedAs() == HistoricalTimeZoneDay.EXACT_DAY && d.theDay.calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY) 
          anotherExactDate = true;
      
        if (!thisExactDate)
          thisDate = toGregorianCalendar(year);
        if (!anotherExactDate)
          anotherDateCal = d.toGregorianCalendar(year);
        
        if (!thisExactDate && !anotherExactDate)
        {
          //two relative dates, both resolved to calendars, so you can compare them
          if (theTimeOfDayIsExpressedIn != d.theTimeOfDayIsExpressedIn)
          {
            System.out.println("Can't compare: "+this+" to "+d);
            throw new TimeZoneException("ERROR: occursOnForYear comparing 2 times expressed differently");                
          }
          return(thisDate.equals(anotherDateCal));
        }
        
        //one is exact, one is relative.
        if (!thisExactDate) // anotherExact is true, so anotherDateCal is null.
        {
          if (thisDate.get(Calendar.DAY_OF_MONTH) != d.theDay.calendarDay) return(false);
          
          //they match...
          if (theTimeOfDayIsExpressedIn != d.theTimeOfDayIsExpressedIn)
          {
            System.out.println("Can't compare: "+this+" to "+d);
            throw new TimeZoneException("ERROR: occursOnForYear comparing 2 times expressed differently");                
          }
          return(thisDate.get(Calendar.HOUR_OF_DAY) == d.theTimeOfDay.getHour() &&
                    thisDate.get(Calendar.MINUTE) == d.theTimeOfDay.getMinute() &&
                    thisDate.get(Calendar.SECOND) == d.theTimeOfDay.getSecond() &&
                    thisDate.get(Calendar.MILLISECOND) == d.theTimeOfDay.getMillisecond());
        }
        else // (thisExactDate is true, so thisDate is null)
        {
          if (theDay.calendarDay != anotherDateCal.get(Calendar.DAY_OF_MONTH)) return(false);
          
          //they match...
          if (theTimeOfDayIsExpressedIn != d.theTimeOfDayIsExpressedIn)
          {
            System.out.println("Can't compare: "+this+" to "+d);
            throw new TimeZoneException("ERROR: occursOnForYear comparing 2 times expressed differently");                
          }
          return(theTimeOfDay.getHour() == anotherDateCal.get(Calendar.HOUR_OF_DAY) &&
                    theTimeOfDay.getMinute() == anotherDateCal.get(Calendar.MINUTE) &&
                    theTimeOfDay.getSecond() == anotherDateCal.get(Calendar.SECOND) &&
                    theTimeOfDay.getMillisecond() == anotherDateCal.get(Calendar.MILLISECOND));
        }
      }
      // at least one absolute date, so compare absolutely
      else
      {
        return(this.occursOnAbsolute(d));
      }
    }

    /**
     * After-On-Dates convenience.
     * if I come after you, or occur concurrently return true 
     * @param d date of interest
     * @param year absolute
     * @return true if I come after the other or if we occur at the same time
     */
    public final boolean occursAfterOrOnForYear(HistoricalTimeZoneDate d, short year)
    throws TimeZoneException
    {
      try
      {
        // On is tested first, so an equal date returns true before the stricter After check can
        // throw on a time-expression mismatch for a different day.
        return(occursOnForYear(d,year) || occursAfterForYear(d,year));
      }
      catch(TimeZoneException tzi)
      {
      if (tzi.getMessage().startsWith("ERROR"))
    throw tzi;
      else
    throw new TimeZoneException("ERROR: occursAfterOrOnForYear comparing 2 absolute dates that don't fall on the same year, use OccursAfterOrOnAbsolute instead");
      }
    }

    /**
     * Before-On-Dates convenience
     * If I am either before or on the other date, return true 
     * @param d date of interest
     * @return true if I am first or if we occur at the same time
     * @param year absolute
     */
    public final boolean occursBeforeOrOnForYear(HistoricalTimeZoneDate d, short year)
    throws TimeZoneException
    {
      try
      {
        return(occursOnForYear(d,year) || occursBeforeForYear(d,year));
      }
      catch(TimeZoneException tzi)
      {
    if (tzi.getMessage().startsWith("ERROR"))
      throw tzi;
    else
      throw new TimeZoneException("ERROR: occursBeforeOrOnForYear comparing 2 absolute dates that don't fall on the same year, use OccursBeforeOrOnAbsolute instead");
      } 
    }

    
    //******************************* Accessor Support ********************************

    public final HistoricalTimeZoneDay getTheDay()
    {
      return(theDay);
    }
    
    public final BMonth getTheMonth()
    {
      return(theMonth);
    }
    
    public final short getTheTimeOfDayIsExpressedAs()
    {
      return(theTimeOfDayIsExpressedIn);
    }
    
    public final BTime getTheTimeOfDay()
    {
      return(theTimeOfDay);
    }

    public final short getTheYear()
    {
      return(theYear);
    }
    
    /**
     * Private, so outside code cannot move an annual date into a year without going through
     * convertAnnualDateForYear.
     */
    private void setTheYear(short year)
    {
      theYear = year;
    }

    /**
     * Returns this so the call can be chained after a make.
     */
    public HistoricalTimeZoneDate setTheTimeOfDayIsExpressedAs(short newVal)
    {
      theTimeOfDayIsExpressedIn = newVal;
      return(this);
    }

    private short theYear;
    private short theTimeOfDayIsExpressedIn;
    private BMonth theMonth;
    private HistoricalTimeZoneDay theDay;
    private BTime theTimeOfDay;


    /**
     * Day of a month, either an exact calendar day or a weekday
     * relative to a calendar day or to the month
     */
    public final static class HistoricalTimeZoneDay
    {
      public final static HistoricalTimeZoneDay FIRST_DAY_OF_YEAR = HistoricalTimeZoneDay.makeExactDay((short)1);
      /**
       * Exact day 31 is the last day of the year only because it is paired with December.
       */
      public final static HistoricalTimeZoneDay LAST_DAY_OF_YEAR = HistoricalTimeZoneDay.makeExactDay((short)31);

      /**
       * The meaning of this code depends on calendarDay, because the kind codes overlap.
       */
      private short dayExpressedAs; // EXACT_DAY, AFTER_DAY, BEFORE_DAY or the nth weekday
      private short calendarDay;   // calendar day 1-31, or NO_EXACT_DAY
      /**
       * Only meaningful for relative days. Exact days hold Sunday.
       */
      private BWeekday dayOfWeek;        // if day is only a week signifier


      public static final String encodePolicy(short dayExpressedAs, short calendarDay)
      {
        // The before and specific-weekday kinds render as "First" when a calendarDay is set.
        // Because AFTER_DAY shares its code with SPECIFIC_WEEKDAY, an on-or-after day also renders
        // as "First".
        if(dayExpressedAs == HistoricalTimeZoneDay.BEFORE_DAY && calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY)
            return("First");
        else if (dayExpressedAs == HistoricalTimeZoneDay.SPECIFIC_WEEKDAY && calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY)
      return("First");
        else if (dayExpressedAs == HistoricalTimeZoneDay.EXACT_DAY && calendarDay != HistoricalTimeZoneDay.NO_EXACT_DAY)
      return("Exact");
        else if (dayExpressedAs == HistoricalTimeZoneDay.FIRST)
          return("First");
        else if (dayExpressedAs == HistoricalTimeZoneDay.SECOND)
          return("Second");
        else if (dayExpressedAs == HistoricalTimeZoneDay.THIRD)
          return("Third");
        else if (dayExpressedAs == HistoricalTimeZoneDay.FOURTH)
          return("Fourth");
        else if (dayExpressedAs == HistoricalTimeZoneDay.FIFTH)
          return("Fifth");
        else if (dayExpressedAs == HistoricalTimeZoneDay.LAST_SPECIFIC_WEEKDAY)
          return("Last");
        else return("Undefined");
      }

      public static final String encodeDay(short day)
      {
      switch(day)
      {
      case 0:
        return("Sunday");
      case 1:
        return("Monday");
      case 2:
        return("Tuesday");
      case 3:
        return("Wednesday");
      case 4:
        return("Thursday");
      case 5:
        return("Friday");
      case 6:
        return("Saturday");
      default:
        return("Undefined");
      }
      }


      private HistoricalTimeZoneDay()
      {

      }
      
      public HistoricalTimeZoneDay(HistoricalTimeZoneDay e)
      {
      calendarDay = e.calendarDay;
      dayExpressedAs = e.dayExpressedAs;
      // A copied day with no weekday gets Sunday, so the copy always has a non-null dayOfWeek.
      dayOfWeek = e.dayOfWeek != null ? BWeekday.make(e.dayOfWeek.getOrdinal()) : BWeekday.sunday;
      }

      /**
       * Decodes a day token such as:
       *    "24"
       *    "lastSun"
       *    "Sun>=8"
       *    "Thu<=15"
       */
      public static HistoricalTimeZoneDay decodeFromString(String c)
      {
      short dowSpecifierType = HistoricalTimeZoneDay.NO_EXACT_DAY;
      short dowSpecifierCalendarDay = HistoricalTimeZoneDay.NO_EXACT_DAY;
      BWeekday dowSpecifierDOW = BWeekday.sunday;
      short offIndex = 0;

      // One- or two-character tokens such as "5" or "24" are exact days. Anything longer is
      // treated as a relative day and must contain a weekday name.
      if (c.length() <= 2)
      {
        dowSpecifierType = HistoricalTimeZoneDay.EXACT_DAY;
        dowSpecifierCalendarDay = (short)Integer.parseInt(c);
      }
      else
      {
        // In "Thu<=15", the digits after the operator give calendarDay 15. A non-numeric tail
        // throws NumberFormatException.
        if ((offIndex = (short)c.indexOf("<=")) != -1)
          {
          dowSpecifierType = HistoricalTimeZoneDay.BEFORE_DAY;
          String theValue = c.substring(offIndex+2,c.length());
          dowSpecifierCalendarDay = (short)Integer.parseInt(theValue);
          }
        else if ((offIndex = (short)c.indexOf(">=")) != -1)
          {
          dowSpecifierType = HistoricalTimeZoneDay.AFTER_DAY;
          String theValue = c.substring(offIndex+2,c.length());
          dowSpecifierCalendarDay = (short)Integer.parseInt(theValue);
          }
        else
          {
          // The ordinal prefixes are matched in lower case only, so "lastSun" is recognised but
          // "LastSun" is not. A token with no recognised prefix and no "<=" or ">=" keeps kind
          // NO_EXACT_DAY (0) and calendarDay 0, which reads as the first weekday.
          if (c.startsWith("first"))
            dowSpecifierType = HistoricalTimeZoneDay.FIRST;
          else if (c.startsWith("second"))
            dowSpecifierType = HistoricalTimeZoneDay.SECOND;
          else if (c.startsWith("third"))
            dowSpecifierType = HistoricalTimeZoneDay.THIRD;
          else if (c.startsWith("fourth"))
            dowSpecifierType = HistoricalTimeZoneDay.FOURTH;
          else if (c.startsWith("fifth"))
            dowSpecifierType = HistoricalTimeZoneDay.FIFTH;
          else if (c.startsWith("last"))
            dowSpecifierType = HistoricalTimeZoneDay.LAST_SPECIFIC_WEEKDAY;
          }

        // The weekday is found by a case-sensitive substring search, and Sunday is the default
        // when no name matches.
        if (c.indexOf("Sun")!=-1)
          dowSpecifierDOW = BWeekday.sunday;
        else if (c.indexOf("Mon")!=-1)
          dowSpecifierDOW = BWeekday.monday;
        else if (c.indexOf("Tue")!=-1)
          dowSpecifierDOW = BWeekday.tuesday;
        else if (c.indexOf("Wed")!=-1)
          dowSpecifierDOW = BWeekday.wednesday;
        else if (c.indexOf("Thu")!=-1)
          dowSpecifierDOW = BWeekday.thursday;
        else if (c.indexOf("Fri")!=-1)
          dowSpecifierDOW = BWeekday.friday;
        else if (c.indexOf("Sat")!=-1)
          dowSpecifierDOW = BWeekday.saturday;
      }
      return(HistoricalTimeZoneDay.make(dowSpecifierCalendarDay,dowSpecifierType,dowSpecifierDOW));
      }

      public static final HistoricalTimeZoneDay make()
      {
        return(HistoricalTimeZoneDay.makeExactDay((short)1));
      }

      public static final HistoricalTimeZoneDay make(short aCalendarDay, short aDayExpressedAs, BWeekday aDayOfWeek)
      {
        HistoricalTimeZoneDay thisDay = new HistoricalTimeZoneDay();
        thisDay.calendarDay = aCalendarDay;
        thisDay.dayExpressedAs = aDayExpressedAs;
        thisDay.dayOfWeek = aDayOfWeek;
        return(thisDay);
      }

      public void update(short aCalendarDay, short aDayExpressedAs, BWeekday aDayOfWeek)
      {
        calendarDay = aCalendarDay;
        dayExpressedAs = aDayExpressedAs;
        dayOfWeek = aDayOfWeek;
      }
      public void update(HistoricalTimeZoneDay d)
      {
        update(d.calendarDay, d.dayExpressedAs, d.dayOfWeek);
      }

      public static final HistoricalTimeZoneDay makeExactDay(short aCalendarDay)
      {
        // Exact days carry Sunday as a placeholder weekday so that equals and hashCode see a
        // non-null value.
        return(HistoricalTimeZoneDay.make(aCalendarDay,HistoricalTimeZoneDay.EXACT_DAY,BWeekday.sunday));
      }
      public static final HistoricalTimeZoneDay makeOnOrAfter(BWeekday BWeekday, short onOrAfterCalendarDay)
      {
        return(HistoricalTimeZoneDay.make(onOrAfterCalendarDay,HistoricalTimeZoneDay.AFTER_DAY,BWeekday));
      }
      public static final HistoricalTimeZoneDay makeOnOrBefore(BWeekday BWeekday, short onOrBeforeCalendarDay)
      {
        return(HistoricalTimeZoneDay.make(onOrBeforeCalendarDay,HistoricalTimeZoneDay.BEFORE_DAY,BWeekday));
      }
      public static final HistoricalTimeZoneDay makeNthWeekday(short nthOrdinalWeek, BWeekday BWeekday)
      {
        // nthOrdinalWeek is one of FIRST..FIFTH or LAST_SPECIFIC_WEEKDAY. calendarDay is left at
        // NO_EXACT_DAY, which is what marks the day as an nth weekday.
        return(HistoricalTimeZoneDay.make(HistoricalTimeZoneDay.NO_EXACT_DAY,nthOrdinalWeek,BWeekday));
      }

      public final boolean equals(Object o) {
        if(o == this) return(true);
        if(o instanceof HistoricalTimeZoneDay)
      {
        HistoricalTimeZoneDay d = (HistoricalTimeZoneDay)o;
        // dayOfWeek is compared by identity, so equality relies on BWeekday.make returning shared
        // instances for the same ordinal.
        return(dayExpressedAs == d.dayExpressedAs && dayOfWeek == d.dayOfWeek && calendarDay == d.calendarDay);
      } 
        else return(false);
      }
      
      public final int hashCode()
      {
        return(Objects.hash(dayExpressedAs,dayOfWeek,calendarDay));
      }
      
      public final String toString()
      {
        // The tests follow the same order as toGregorianCalendar, so an overlapping code is read
        // according to whether calendarDay is set.
        if (dayExpressedAs == EXACT_DAY && calendarDay != NO_EXACT_DAY)
          return(new String(""+calendarDay+""));
      else if (dayExpressedAs == BEFORE_DAY && calendarDay != NO_EXACT_DAY)
        return(new String(encodePolicy(dayExpressedAs,calendarDay)+" "+encodeDay((short)dayOfWeek.getOrdinal())+" on or before "+calendarDay+" in"));
      else if (dayExpressedAs == AFTER_DAY && calendarDay != NO_EXACT_DAY)
        return(new String(encodePolicy(dayExpressedAs,calendarDay)+" "+encodeDay((short)dayOfWeek.getOrdinal())+" on or after "+calendarDay+" in"));
      else if (dayExpressedAs == FIRST || dayExpressedAs == SECOND || dayExpressedAs == THIRD || dayExpressedAs == FOURTH || dayExpressedAs == FIFTH || dayExpressedAs == LAST_SPECIFIC_WEEKDAY)
        return(new String(encodePolicy(dayExpressedAs,calendarDay)+" "+encodeDay((short)dayOfWeek.getOrdinal())+" in"));
      else return(new String("Invalid Policy"));
      }

      /**
       * Several kind codes share a value: EXACT_DAY and FIRST are 0, AFTER_DAY, SECOND and
       * SPECIFIC_WEEKDAY are 1, and BEFORE_DAY and THIRD are 2. The kind is told apart by
       * calendarDay. NO_EXACT_DAY (0) means an nth weekday of the month, and any other value means
       * an exact, on-or-after or on-or-before day. For example, kind 1 with calendarDay 8 means
       * "on or after the 8th", while kind 1 with calendarDay 0 means "second weekday".
       */
      public final static short EXACT_DAY = 0;
      public final static short LAST_SPECIFIC_WEEKDAY = 5;
      public final static short FIFTH = 4;
      public final static short FOURTH = 3;
      public final static short THIRD = 2;
      public final static short SECOND = 1;
      public final static short FIRST = 0;
      public final static short SPECIFIC_WEEKDAY = 1;
      public final static short AFTER_DAY = 1;
      public final static short BEFORE_DAY = 2;
      public final static short NO_EXACT_DAY = 0;
      
      
      public final short getCalendarDay()
      {
      return(calendarDay);
      }
      
      public final short getDayExpressedAs()
      {
      return(dayExpressedAs);
      }
      
      public final BWeekday getDayOfWeek()
      {
      return(dayOfWeek);
      }
    }
}
