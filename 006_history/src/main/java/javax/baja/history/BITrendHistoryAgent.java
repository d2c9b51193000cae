package javax.baja.history;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Marks an agent (view) of a history that only works on trend records.
 */
public interface BITrendHistoryAgent
  extends BInterface
{
  Type TYPE = Sys.loadType(BITrendHistoryAgent.class);
}
