package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BConverter converts a value of one type into a value of another;
 * conversion links run one on each value they propagate.
 */
public abstract class BConverter
  extends BStruct
{

  /**
   * Convert the value from, given the target's current value to,
   * and return the value for the target.
   */
  public abstract BObject convert(BObject from, BObject to, Context cx);

  /**
   * A subclass that does not override this answers the BConverter type rather than its own.
   */
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConverter.class);
}
