package javax.baja.sys;

/**
 * BINumeric is an object that answers a numeric value.
 */
public interface BINumeric
  extends BInterface
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BINumeric.class);
}
