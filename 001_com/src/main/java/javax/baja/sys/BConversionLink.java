package javax.baja.sys;

import javax.baja.naming.BOrd;
import javax.baja.util.BConverter;
import javax.baja.util.BNullConverter;

/**
 * BConversionLink is a link between slots of different types which
 * runs its converter on each value given to the target.
 */
public class BConversionLink
  extends BLink
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * The converter from the source type to the target type.
   */
  public static final Property converter = newProperty(0, new BNullConverter(), null);
  public BConverter getConverter() { return (BConverter)get(converter); }
  public void setConverter(BConverter v) { set(converter, v, null); }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make an empty conversion link.
   */
  public BConversionLink()
  {
  }

  /**
   * Make a conversion link from the slot of the component at the
   * source ord, using the converter.
   */
  public BConversionLink(BOrd source, String sourceSlot, String targetSlot, boolean enabled, BConverter converter)
  {
    // Source, slot names and enabled are set by BLink before the converter is stored.
    super(source, sourceSlot, targetSlot, enabled);
    setConverter(converter);
  }

////////////////////////////////////////////////////////////////
// BLink
////////////////////////////////////////////////////////////////

  /**
   * Convert the source value with the converter.
   */
  @Override
  BValue convert(BValue from, BValue to)
  {
    // The converter is called with a null context.
    BObject v = getConverter().convert(from, to, null);
    // A null result, or a result that is a BObject but not a BValue, is answered as null.
    return (v instanceof BValue) ? (BValue)v : null;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConversionLink.class);
}
