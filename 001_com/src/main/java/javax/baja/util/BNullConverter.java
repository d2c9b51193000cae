/*
 * Converter that reports itself null and performs no real conversion.
 */
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNullConverter extends BConverter
{
  public boolean isNull() { return true; }

  /**
   * Ignores from and cx; the caller's to object comes back as given.
   */
  public BObject convert(BObject from, BObject to, Context cx) { return to; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullConverter.class);
}
