package com.tridium.session;

import com.tridium.authn.LoginFailureCause;
import com.tridium.nre.security.NiagaraBasicPermission;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.Objects;

import javax.baja.security.AuditEvent;
import javax.baja.user.BUser;
import javax.security.auth.Subject;

public interface NiagaraSession
{
  /**
   * Return a table of session information where keys are names of fields and values are string versions of those
   * fields.
   */
  Map<String, String> getSessionInfo();

  /**
   * Gets the remote host for this session	an arbitrary identifier or the IP address
   * of the remote host for a prior user session associated with this session.
   *
   * @return the IP address of the remote host.
   */
  String getRemoteHost();

  /**
   * Gets the creation time for this session.
   *
   * @return the creation time for this session.
   */
  long getCreationTime();

  /**
   * Gets the session identifier associated with this session.
   *
   * @return the session identifier.
   */
  String getId();

  /**
   * Gets the session identifier for the super session associated with this session.
   *
   * @return the super-sessionn identifier
   */
  String getSuperId();

  void setSuperId(String superId);

  /**
   * Sets an authenticated JAAS {@link javax.security.auth.Subject Subject}
   * within this {@code NiagaraSession} thereby associating it with a
   * particular authenticated {@link BUser}. The execution thread must be
   * granted the {@code SET_SESSION_AUTHENTICATED} permission in order to
   * complete the operation.
   *
   * @param subject a non-null JAAS {@code Subject} corresponding to a valid user account
   * @throws SecurityException if the current thread does not have
   *     the {@code SET_SESSION_AUTHENTICATED} permission
   */
  default void setAuthenticated(Subject subject)
  {
    // The permission check happens before any session state changes, so a refused caller changes
    // nothing.
    NiagaraBasicPermission perm = new NiagaraBasicPermission("SET_SESSION_AUTHENTICATED");

    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkPermission(perm);

    // Authentication is stored on the super session, so every connection that shares it becomes
    // authenticated.
    SessionManager.setAuthenticated(getSuperId(), subject);

    // The user is looked up again from the stored subject under privilege, and the implementation
    // hook runs without further checks.
    AccessController.doPrivileged((PrivilegedAction<Void>) () ->
    {
      BUser authenticatedUser = SessionManager.getAuthenticatedUserFromSession(getSuperId());
      doSetAuthenticated(authenticatedUser);
      return null;
    });
  }

  /**
   * NiagaraSession implementations should implement the setAuthenticated without the security checks implemented.
   *
   * @param authenticatedUser the authenticated user if known, or null if unknown
   */
  void doSetAuthenticated(BUser authenticatedUser);

  /**
   * Returns true if this session is an unsupported legacy browser connection.
   */
  default boolean isLegacyConnection()
  {
    return false;
  }

  /**
   * Invalidates this NiagaraSession.
   */
  void invalidate();

  /**
   * Invalidate this NiagaraSession with a LoginFailureCause outlining the reason for the invalidation, if there is one.
   *
   * @param cause The cause for why the session is being removed
   */
  void invalidate(LoginFailureCause cause);

  /**
   * Get the audit slot when auditing a log in/out.
   */
  default String getAuditSlotName()
  {
    return getRemoteHost();
  }

  /**
   * Get the audit target for this session when auditing a login/logout event.
   */
  String getAuditTarget();

  /**
   * Return the audit old value for the given operation.
   */
  default String getAuditOldValue(String operation)
  {
    return "";
  }

  /**
   * Return the audit new value for the given operation.
   */
  default String getAuditValue(String operation, BUser user)
  {
    // A null operation throws NullPointerException, and any operation outside these four throws
    // IllegalArgumentException.
    switch (Objects.requireNonNull(operation))
    {
      case "Login":
        return "true";
      case "Login Failure":
        return "false";
      case "Logout":
      case "Logout (Timeout)":
        return "";
      default:
        throw new IllegalArgumentException("Unsupported operation: " + operation);
    }
  }

  /**
   * Return an audit event for the given operation.
   */
  default AuditEvent makeAuditEvent(String operation, BUser user)
  {
    Objects.requireNonNull(operation);
    // The user is required even when the operation's value does not use it.
    Objects.requireNonNull(user);
    return new AuditEvent(
        operation,
        getAuditTarget(),
        getAuditSlotName(),
        getAuditOldValue(operation),
        getAuditValue(operation, user),
        user.getUsername());
  }

  /**
   * Returns true if the session should not time out.
   */
  default boolean getAutoLogoffDisabled()
  {
    return false;
  }

  /**
   * Delegate to NiagaraSuperSession. Returns the remaining time in milliseconds before invalidating the super session or -1 if session should not time out.
   */
  default long getSessionTimeRemaining()
  {
    // All timeout calls below do nothing, or return -1 or null, when this session has no super
    // session.
    NiagaraSuperSession niagaraSuperSession = SessionManager.getNiagaraSuperSession(this);
    if (niagaraSuperSession != null)
    {
      return niagaraSuperSession.getSessionTimeRemaining();
    }

    return -1;
  }

  /**
   * Reset any pending timeouts. Call when we do something with this session to prevent timing out.
   */
  default void resetSessionTimeout()
  {
    NiagaraSuperSession niagaraSuperSession = SessionManager.getNiagaraSuperSession(this);
    if (niagaraSuperSession != null)
    {
      niagaraSuperSession.resetSessionTimeout();
    }
  }

  /**
   * Reset any pending timeouts. Call when we do something with this session to prevent timing out at a specified
   * offset earlier than the current time.
   *
   * @param offset the offset in ticks relative to the current time.
   */
  default void resetSessionTimeout(long offset)
  {
    NiagaraSuperSession niagaraSuperSession = SessionManager.getNiagaraSuperSession(this);
    if (niagaraSuperSession != null)
    {
      niagaraSuperSession.resetSessionTimeout(offset);
    }
  }

  /**
   * Prevent the session from timing out unless explicitly resumed.
   *
   * @return an object that was used to pause the session. This object should be passed to {@link #resumeSessionTimeout(Object)}
   */
  default Object pauseSessionTimeout()
  {
    NiagaraSuperSession niagaraSuperSession = SessionManager.getNiagaraSuperSession(this);
    if (niagaraSuperSession != null)
    {
      return niagaraSuperSession.pauseSessionTimeout();
    }

    // A null token passed back to resumeSessionTimeout is allowed.
    return null;
  }

  /**
   * Resume a paused session.
   *
   * @param pauseToken the token previously returned by a call to {@link #pauseSessionTimeout()}
   */
  default void resumeSessionTimeout(Object pauseToken)
  {
    NiagaraSuperSession niagaraSuperSession = SessionManager.getNiagaraSuperSession(this);
    if (niagaraSuperSession != null)
    {
      niagaraSuperSession.resumeSessionTimeout(pauseToken);
    }
  }
}
