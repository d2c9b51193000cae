package javax.baja.history;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A history source that can be polled on demand while its history is subscribed.
 */
public interface BIPollableHistorySource
  extends BIHistorySource
{
  /**
   * Whether polling on demand is enabled for the source's history.
   */
  boolean historyPollingEnabled();

  Type TYPE = Sys.loadType(BIPollableHistorySource.class);
}
