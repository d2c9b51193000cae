package javax.baja.sys;

/**
 * BIUnlinkable marks values that may be neither the source nor the
 * target of a link.
 */
public interface BIUnlinkable
  extends BInterface
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIUnlinkable.class);
}
