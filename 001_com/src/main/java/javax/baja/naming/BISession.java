package javax.baja.naming;

import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BISession is a session within a host, in which ords are resolved;
 * its nav children are the spaces mounted in it.
 */
public interface BISession
  extends BINavNode
{
  Type TYPE = Sys.loadType(BISession.class);

  /**
   * Get the session as an object.
   */
  BObject asObject();
}
