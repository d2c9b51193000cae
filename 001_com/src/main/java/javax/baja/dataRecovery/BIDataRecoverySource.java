package javax.baja.dataRecovery;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataRecoverySource is implemented by the parts of a station that
 * keep records with the data recovery service; the service files the
 * records it is given under their source.
 */
public interface BIDataRecoverySource
  extends BInterface
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIDataRecoverySource.class);
}
