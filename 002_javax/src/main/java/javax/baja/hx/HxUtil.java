package javax.baja.hx;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BasicContext;

/**
 * HxUtil holds the utilities of hx views.
 */
public final class HxUtil
{
  private HxUtil()
  {
  }

  /**
   * The target of the same ord for the same user and language, resolved anew, so
   * that it holds on to nothing of the request that it was first resolved in (its
   * operation, session or response).
   */
  public static OrdTarget getMinimalOrdTarget(OrdTarget target)
  {
    // Only the user and the language are carried over into the new context.
    return target.getOrd().resolve(BLocalHost.INSTANCE, new BasicContext(target.getUser(), target.getLanguage()));
  }

  /**
   * How often, in milliseconds, a browser asks a view for its updates, and the cache of px
   * views checks the bindings of its entries: the system property
   * {@code niagara.hx.pollFreq}, 2000 by default.
   */
  public static int getPollFreq()
  {
    return POLL_FREQ;
  }

  /**
   * Read once, when the class loads, so later changes to the property have no effect. A value that
   * is not an integer gives 2000; any integer, zero or negative included, is used as it is.
   */
  private static final int POLL_FREQ = AccessController.doPrivileged((PrivilegedAction<Integer>) () ->
    Integer.getInteger("niagara.hx.pollFreq", 2000));
}
