package javax.baja.history;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Marks an agent (view) of a history that charts trend values.
 */
public interface BIChartableHistoryAgent
  extends BITrendHistoryAgent
{
  /**
   * Chartable agents are also trend agents, so they work only on trend records.
   */
  Type TYPE = Sys.loadType(BIChartableHistoryAgent.class);
}
