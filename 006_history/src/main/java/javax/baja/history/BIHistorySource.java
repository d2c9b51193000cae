package javax.baja.history;

import javax.baja.sys.BInterface;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A component whose data is recorded into a history; it holds that history's
 * BHistoryConfig and is told when the config changes.
 */
public interface BIHistorySource
  extends BInterface
{
  /**
   * The given history config of this source changed its property p.
   */
  void historyConfigChanged(BHistoryConfig config, Property p);

  Type TYPE = Sys.loadType(BIHistorySource.class);
}
