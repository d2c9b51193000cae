package javax.baja.virtual;

import javax.baja.naming.BSlotScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <b>virtual:</b> scheme allows specifying an ord to a component in a virtual space.
 */
public final class BVirtualScheme
    extends BSlotScheme
{
  /**
   * Created before TYPE is loaded; the private constructor makes this the only instance.
   */
  public static final BVirtualScheme INSTANCE = new BVirtualScheme();
  public static final Type TYPE = Sys.loadType(BVirtualScheme.class);

  private BVirtualScheme()
  {
    super("virtual");
  }

  /**
   * @param ordBody the ord portion of the scheme to be parsed
   */
  @Override
  public OrdQuery parse(String ordBody)
  {
    // Each parse yields a new VirtualPath that carries this scheme's id, so the resulting query
    // keeps reporting the virtual scheme.
    return new VirtualPath(getId(), ordBody);
  }

  @Override
  public Type getType() { return TYPE; }

}
