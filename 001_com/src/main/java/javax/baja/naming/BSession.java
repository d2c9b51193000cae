/*
 * Abstract navigable container that acts as a session within which ords are resolved. Session
 * context and session info both return null here, so callers get values only from subclasses that
 * override them.
 */
package javax.baja.naming;

import com.tridium.util.BSessionInfo;

import javax.baja.nav.BNavContainer;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BSession models a client/server session within which ords are resolved.
 */
public abstract class BSession extends BNavContainer implements BISession
{
  protected BSession(String name)
  {
    super(name);
  }

  protected BSession(String name, LexiconText description)
  {
    super(name, description);
  }

  public Context getSessionContext()
  {
    return null;
  }

  public BSessionInfo getSessionInfo()
  {
    return null;
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSession.class);

}
