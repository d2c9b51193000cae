package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BServiceContainer is the station's "Services" folder: it lives
 * directly under the station and holds the station's services.
 */
public class BServiceContainer
  extends BComponent
  implements BIService, BIRestrictedComponent
{

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  /**
   * The container registers as a service of its own type.
   */
  @Override
  public Type[] getServiceTypes()
  {
    // The container is found as a service under its own type.
    return new Type[] { TYPE };
  }

  /**
   * Nothing to start: the contained services start themselves.
   */
  @Override
  public void serviceStarted()
    throws Exception
  {
  }

  /**
   * Nothing to stop: the contained services stop themselves.
   */
  @Override
  public void serviceStopped()
    throws Exception
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * Loaded once; getType returns it for every instance.
   */
  public static final Type TYPE = Sys.loadType(BServiceContainer.class);
}
