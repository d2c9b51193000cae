package javax.baja.sys;

/**
 * BIEnum is an object that answers an enum value and the facets that
 * describe its range.
 */
public interface BIEnum
  extends BInterface
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIEnum.class);
}
