/*
 * Defines the twelve months as fixed enum instances with ordinals 0 through 11 and looks them up
 * by ordinal or tag through the range that every instance shares. The arithmetic methods step to
 * the next or previous month, wrapping at the ends of the year, and getMonthOfYear turns the
 * zero-based ordinal into a calendar month number from 1 to 12. getShortDisplayTag builds a
 * lexicon key from the month's tag and resolves it in the baja module's lexicon.
 */
package javax.baja.sys;

import javax.baja.util.Lexicon;

/**
 * BMonth is an enum with JANUARY..DECEMBER
 * choices.
 */
public final class BMonth extends BFrozenEnum
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
  
  
/**
 * January
 */
  public static final int JANUARY   = 0;

/**
 * February
 */
  public static final int FEBRUARY  = 1;

/**
 * March
 */
  public static final int MARCH     = 2;

/**
 * April
 */
  public static final int APRIL     = 3;

/**
 * May
 */
  public static final int MAY       = 4;

/**
 * June
 */
  public static final int JUNE      = 5;

/**
 * July
 */
  public static final int JULY      = 6;

/**
 * August
 */
  public static final int AUGUST    = 7;

/**
 * September
 */
  public static final int SEPTEMBER = 8;

/**
 * October
 */
  public static final int OCTOBER   = 9;

/**
 * November
 */
  public static final int NOVEMBER  = 10;

/**
 * December
 */
  public static final int DECEMBER  = 11;
  
////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  public static final BMonth january   = new BMonth(JANUARY);
  /**
   * Each month gets exactly one instance, built here from its ordinal constant, and the lookups
   * below return these shared instances.
   */
  public static final BMonth february  = new BMonth(FEBRUARY);
  public static final BMonth march     = new BMonth(MARCH);
  public static final BMonth april     = new BMonth(APRIL);
  public static final BMonth may       = new BMonth(MAY);
  public static final BMonth june      = new BMonth(JUNE);
  public static final BMonth july      = new BMonth(JULY);
  public static final BMonth august    = new BMonth(AUGUST);
  public static final BMonth september = new BMonth(SEPTEMBER);
  public static final BMonth october   = new BMonth(OCTOBER);
  public static final BMonth november  = new BMonth(NOVEMBER);
  public static final BMonth december  = new BMonth(DECEMBER);

  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BMonth.class);
  /**
   * DEFAULT is declared after january, so it holds the instance that was already built.
   */
  public static final BMonth DEFAULT = january;
  
/**
 * Make from int ordinal (0..11).  
 */
  public static BMonth make(int key)
  {
    // Any instance would do as the entry to the shared range; make(3) returns april.
    return (BMonth)january.getRange().get(key, false);
  }
  
/**
 * Make from string tag.
 */
  public static BMonth make(String tag)
  {
    return (BMonth)january.getRange().get(tag);
  }
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  private BMonth(int ordinal)
  {
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// BMonth
////////////////////////////////////////////////////////////////

/**
 * Get the month of the year (January=1..December=12).
 */
  public int getMonthOfYear() { return getOrdinal() + 1; }

/**
 * Get the short display name from the baja lexicon.
 */
  public String getShortDisplayTag(Context cx)
  {
    // The lexicon key is the month's tag followed by ".short".
    return Lexicon.make(Sys.getBajaModule(), cx).getText(getTag() + ".short");
  }
  
////////////////////////////////////////////////////////////////
// Arithmetic
////////////////////////////////////////////////////////////////
  
/**
 * Get the next month (January=>February..December=>January).
 */
  public BMonth next()
  {
    int t = getOrdinal();
    // The modulo wraps the end of the year: December has ordinal 11, and (11+1)%12 gives 0, which
    // is January.
    t = (t+1)%12;
    return make(t);
  }
  
/**
 * Get the prev month (January=>December..December=>November).
 */
  public BMonth previous()
  {
    int t = getOrdinal() - 1;
    // January has ordinal 0, which steps to -1, so it is reset to 11 for December.
    if (t == -1) t = 11;
    return make(t);
  }
}
