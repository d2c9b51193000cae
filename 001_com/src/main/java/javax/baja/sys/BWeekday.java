package javax.baja.sys;

import javax.baja.util.Lexicon;

/**
 * BWeekday is an enum of the days of the week, sunday (0) to
 * saturday (6).
 */
public final class BWeekday
  extends BFrozenEnum
{

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  public static final BWeekday sunday    = new BWeekday(0);
  /**
   * Ordinals must run 0 to 6 in week order so that make(ordinal) maps back to these constants.
   */
  public static final BWeekday monday    = new BWeekday(1);
  public static final BWeekday tuesday   = new BWeekday(2);
  public static final BWeekday wednesday = new BWeekday(3);
  public static final BWeekday thursday  = new BWeekday(4);
  public static final BWeekday friday    = new BWeekday(5);
  public static final BWeekday saturday  = new BWeekday(6);

  public Type getType() { return TYPE; }

  /**
   * TYPE is loaded after the seven instances are created, so the type
   * sees the full range when it is built.
   */
  public static final Type TYPE = Sys.loadType(BWeekday.class);
  /**
   * DEFAULT is sunday, ordinal 0.
   */
  public static final BWeekday DEFAULT = sunday;

  /**
   * Make from the ordinal (sunday=0..saturday=6).
   */
  public static BWeekday make(int ordinal)
  {
    // The day is looked up in the enum range rather than built, so make never creates an instance
    // beyond the seven declared above.
    return (BWeekday)sunday.getRange().get(ordinal, false);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BWeekday(int ordinal)
  {
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// BWeekday
////////////////////////////////////////////////////////////////

  /**
   * Get the short display name from the baja lexicon, keyed by the
   * tag plus ".short".
   */
  public String getShortDisplayTag(Context cx)
  {
    // The lookup key is the tag plus ".short"; for example a tag of "friday" is looked up as
    // "friday.short".
    return Lexicon.make(Sys.getBajaModule(), cx).getText(getTag() + ".short");
  }

}
