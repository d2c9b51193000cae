package javax.baja.sys;

/**
 * BInterface is the root of the interfaces of the object model; an
 * interface that extends it is reported as an interface of the types
 * that implement it.
 */
public interface BInterface
  extends BIObject
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BInterface.class);
}
