package javax.baja.sys;

/**
 * BIBoolean is an object that answers a boolean value.
 */
public interface BIBoolean
  extends BInterface
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIBoolean.class);
}
