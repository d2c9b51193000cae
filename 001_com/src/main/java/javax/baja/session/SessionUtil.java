package javax.baja.session;

import com.tridium.session.SessionManager;

/**
 * Access to the session of the calling code.
 */
public final class SessionUtil
{
  /**
   * Only static access is offered, so no instances are made.
   */
  private SessionUtil()
  {
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the super session of the subject the calling code runs as, or null when it runs
   * outside any session.
   */
  public static INiagaraSuperSession getCurrentNiagaraSuperSession()
  {
    // A null result means no session, so callers must check it before asking for or verifying a
    // token.
    return SessionManager.getCurrentNiagaraSuperSession();
  }
}
