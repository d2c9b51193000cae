package javax.baja.sys;

/**
 * BIComparable is a value that orders against values of its own kind
 * with compareTo(Object).
 */
public interface BIComparable
  extends BInterface, Comparable<Object>
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIComparable.class);
}
