/*
 * Frozen enum with two values, union at ordinal 0 and intersection at ordinal 1, used as a
 * category's mode. Union is the default. Both factories look values up in the enum's range,
 * reached through the union instance.
 */
package javax.baja.category;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCategoryMode to control category judgements.
 *
 */
public final class BCategoryMode
  extends BFrozenEnum
{

////////////////////////////////////////////////////////////////
// BFrozenEnum
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BCategoryMode make(int ordinal)
  {
    // Looks up by ordinal, so make(INTERSECTION) returns intersection.
    return (BCategoryMode)union.getRange().get(ordinal, false);
  }

  public static BCategoryMode make(String key)
  {
    // Same range as above, but looks up by key string instead of ordinal.
    return (BCategoryMode)union.getRange().get(key);
  }

////////////////////////////////////////////////////////////////
// Java
////////////////////////////////////////////////////////////////

  private BCategoryMode(int ordinal) { super(ordinal); }

////////////////////////////////////////////////////////////////
// Variants
////////////////////////////////////////////////////////////////

  public static final int UNION          = 0;
  public static final int INTERSECTION   = 1;

  /**
   * Each instance takes its ordinal from the int constant above, so make(UNION) returns this
   * instance.
   */
  public static final BCategoryMode union        = new BCategoryMode(UNION);
  public static final BCategoryMode intersection = new BCategoryMode(INTERSECTION);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BCategoryMode.class);

  /**
   * DEFAULT is the same instance as union, so identity comparisons against either one match.
   */
  public static final BCategoryMode DEFAULT = union;
}
