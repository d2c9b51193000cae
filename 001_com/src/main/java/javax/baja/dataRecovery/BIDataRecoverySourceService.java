package javax.baja.dataRecovery;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataRecoverySourceService is implemented by services that keep
 * records with the data recovery service.  The service manager hands
 * them the recovery service once it is enabled.
 */
public interface BIDataRecoverySourceService
  extends BInterface
{
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Start keeping records with the given, enabled, recovery service.
   */
  void initDataRecoverySource(BIDataRecoveryService service);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIDataRecoverySourceService.class);
}
