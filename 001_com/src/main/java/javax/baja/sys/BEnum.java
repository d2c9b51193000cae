/*
 * Abstract base for immutable enumerated values: subclasses supply ordinal, tag, display tag,
 * range and active state, and the base turns them into enum facets and an ordering. getEnum
 * returns the value itself, and the package-private constructor keeps subclasses inside this
 * package.
 */
package javax.baja.sys;

/**
 * BEnum represents an immutable enumerated value.  Its
 * constructor is package-private, so it cannot be
 * derived from outside this package.
 */
public abstract class BEnum
    extends BSimple
    implements BIEnum, BIComparable
{

  BEnum() {}

////////////////////////////////////////////////////////////////
// BIEnum
////////////////////////////////////////////////////////////////

  public final BEnum getEnum()
  {
    return this;
  }

  public final BFacets getEnumFacets()
  {
    return BFacets.make("range", getRange());
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public final int compareTo(Object obj)
  {
    // Orders by ordinal difference, e.g. ordinals 5 and 2 give 3; a non-BEnum argument throws
    // ClassCastException.
    return getOrdinal() - ((BEnum)obj).getOrdinal();
  }

  public abstract boolean isActive();

  public abstract int getOrdinal();

  public abstract String getTag();

  public abstract String getDisplayTag(Context cx);

  public abstract BEnumRange getRange();

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BEnum.class);
}
