package javax.baja.web;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWebServlet is a view of an ord target in a browser: an agent on the
 * target's type that the web service's ord servlet ("/ord?ord") gives the
 * target to when it is the first such agent of the target.
 */
@NiagaraType
public abstract class BWebServlet
  extends BObject
  implements BIAgent
{
  @Override
  public Type getType() { return TYPE; }
  /**
   * As a BIAgent, a subclass is reached through the agents of a target's type, not through a
   * servlet mapping.
   */
  public static final Type TYPE = Sys.loadType(BWebServlet.class);

  /**
   * Answer the operation.
   */
  public abstract void service(WebOp op)
    throws Exception;
}
