package javax.baja.naming;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAlias is an object that stands for the object of another ord;
 * the "resolve:" scheme resolves that ord in its place.
 */
public interface BIAlias
  extends BInterface
{
  Type TYPE = Sys.loadType(BIAlias.class);

  /**
   * Get the ord of the object this alias stands for.
   */
  BOrd getOrd();
}
