package javax.baja.agent;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAgent marks the types that may be registered as agents on other types.
 */
public interface BIAgent
  extends BInterface
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIAgent.class);
}
