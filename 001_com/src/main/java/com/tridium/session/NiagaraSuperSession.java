package com.tridium.session;

import com.tridium.authn.LoginFailureCause;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.baja.session.CsrfException;
import javax.baja.session.INiagaraSuperSession;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.user.BAutoLogoffSettings;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.security.auth.Subject;

/**
 * A NiagaraSuperSession tracks one or more NiagaraSessions. An authenticated NiagaraSuperSession can have more
 * than one underlying transport-layer session (also known as a connection).
 *
 */
public class NiagaraSuperSession implements INiagaraSuperSession
{
  public final static int CSRF_TOKEN_BIT_LEN = 192;

  private final static SecureRandom rand = new SecureRandom();

  private boolean invalidating = false;

  private String  sessionId;
  private String csrfToken = null;

  private final String remoteHost;
  private final long creationTime;
  private Set<NiagaraSession>   sessions = null;
  private NiagaraSession masterSession = null;
  private AuthenticationInfo authnInfo = new AuthenticationInfo();

  private Subscriber subscriber;
  private ScheduledFuture<?> timeoutScheduledFuture;
  private volatile long logoffPeriod = -1;
  long lastActivity = Long.MIN_VALUE;
  private final Set<Object> pauseSet = Collections.synchronizedSet(new HashSet<>());

  private static final ThreadFactory daemonThreadFactory = new ThreadFactory()
  {
    @Override
    public Thread newThread(Runnable runnable)
    {
      Thread t = Executors.defaultThreadFactory().newThread(runnable);
      t.setDaemon(true);
      t.setName("SessionTimeout");
      return t;
    }
  };

  private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(daemonThreadFactory);

  /**
   * Constructor.
   *
   * @param id the session's ID
   */
  protected NiagaraSuperSession(String id, String remoteHost)
  {
    // Only ids reserved earlier through SessionManager are accepted.
    if (!SessionManager.idReserved(id))
    {
      throw new IllegalArgumentException(
          "Cannot create new NiagaraSuperSession: requested sessionId has not been reserved.");
    }

    this.sessionId = id;
    this.remoteHost = remoteHost;
    this.creationTime = System.currentTimeMillis();

    this.sessions = new HashSet<>();
  }

  public void addSession(NiagaraSession session)
  {
    if (!this.sessionId.equals(session.getSuperId()))
    {
      throw new IllegalArgumentException(
          "Cannot add NiagaraSession to NiagaraSuperSession: session IDs do not match.");
    }

    if (!this.sessions.contains(session))
    {
      // The first session added becomes the master. Removing it later invalidates the whole super
      // session.
      if (this.sessions.isEmpty())
      {
        this.masterSession = session;
      }

      this.sessions.add(session);
    }
  }

  protected boolean removeSession(NiagaraSession session)
  {
    if (!this.sessionId.equals(session.getSuperId()))
    {
      throw new IllegalArgumentException(
          "Cannot remove NiagaraSession from NiagaraSuperSession: session IDs do not match.");
    }

    boolean removed = this.sessions.remove(session);
    // Invalidation also happens when the session was not in the set, if the set is empty or the
    // session is the master.
    if (this.sessions.isEmpty() || session.equals(this.masterSession))
    {
      invalidate();
    }

    return removed;
  }

  protected void invalidate()
  {
    invalidate(null);
  }

  protected void invalidate(LoginFailureCause reason)
  {
    // Guards against re-entry, since invalidating each child session can lead back to
    // removeSession on this object.
    if (invalidating)
    {
      return;
    }
    invalidating = true;

    // Iterates over a copy because children may remove themselves from the set during
    // invalidation.
    Object[] sessionArray = this.sessions.toArray();
    for (Object session : sessionArray)
    {
      ((NiagaraSession)session).invalidate(reason);
    }
    SessionManager.removeSession(this);

    if (subscriber != null)
    {
      subscriber.unsubscribeAll();
    }
  }

  protected boolean isValid()
  {
    return !invalidating;
  }

  public String getRemoteHost()
  {
    return this.remoteHost;
  }

  public long getCreationTime()
  {
    return this.creationTime;
  }

  public String getId()
  {
    return this.sessionId;
  }

  public <T extends NiagaraSession> T getSession(Class<T> type)
  {
    if (this.sessions == null || this.sessions.isEmpty())
    {
      return null;
    }

    for (NiagaraSession session : this.sessions)
    {
      if (type.isInstance(session))
      {
        return (T)session;
      }
    }

    return null;
  }

  public Set<NiagaraSession> getSessions()
  {
    return this.sessions;
  }

  void setAuthentication(Subject subject)
  {
    boolean isAuthenticated;

    // Counts as authenticated only when the subject resolves to a user. A null subject still
    // resets the timeout below.
    if (subject != null && BUser.getUserFromSubject(subject) != null)
    {
      isAuthenticated = true;

      // Set up a subscription so when the user is updated we can update the session timeout
      BUser user = BUser.getUserFromSubject(subject);
      // The subscription covers changes to the user and to the user service, and either one
      // recomputes the logoff period.
      subscriber = Subscriber.make(e -> updateSessionTimeout());
      subscriber.subscribe(user);

      // Subscribe to user service if it exists
      try
      {
        BUserService userService = (BUserService) Sys.getService(BUserService.TYPE);
        subscriber.subscribe(userService);
      }
      catch (ServiceNotFoundException e)
      {
        // ignore
      }
    }
    else
    {
      isAuthenticated = false;
    }

    this.authnInfo.subject = subject;
    this.authnInfo.authenticated = isAuthenticated;

    // Initialize session timeout. If null, it won't affect current session time
    this.logoffPeriod = getLogoffPeriod();
    resetSessionTimeout();
    scheduleTimeout();
  }

  boolean isAuthenticated()
  {
    return this.authnInfo.authenticated && this.authnInfo.subject != null;
  }

  Subject getAuthenticatedSubject()
  {
    Subject subject = null;

    if (this.authnInfo.authenticated)
    {
      subject = this.authnInfo.subject;
    }

    return subject;
  }

  @Override
  public String getCsrfToken()
  {
    // The token is created lazily once and then stays fixed for the whole super session.
    synchronized (this) // protect non-volatile this.csrfToken from multiple threads reading a null value and possibly generating a token for each thread.
    {
      if (this.csrfToken == null)
      {
        // 192 bits is 24 bytes, which Base64 encodes as 32 characters.
        byte[] tokenBytes = new byte[CSRF_TOKEN_BIT_LEN / 8];
        rand.nextBytes(tokenBytes);
        this.csrfToken = Base64.getEncoder().encodeToString(tokenBytes);
      }

      return this.csrfToken;
    }
  }

  @Override
  public void verifyCsrfToken(String csrfToken) throws CsrfException
  {
    // Verification fails if no token has been issued yet, so getCsrfToken must run first.
    if (Objects.isNull(csrfToken) || Objects.isNull(this.csrfToken))
      throw new CsrfException("csrf token missing");

    if (!this.csrfToken.equals(csrfToken))
      throw new CsrfException("invalid csrf token");
  }

  /**
   * Returns the remaining time in milliseconds before the session times out, or -1 if it does not time out.
   * While paused, the full logoff period is returned.
   */
  long getSessionTimeRemaining()
  {
    if (!pauseSet.isEmpty())
      return logoffPeriod;

    if (this.logoffPeriod == -1)
      return -1;
    else
      return Math.max(logoffPeriod - Clock.ticks() + lastActivity, 0);
  }

  /**
   * Reset any pending timeouts. Call when we do something with this session to prevent timing out
   */
  void resetSessionTimeout()
  {
    resetSessionTimeout(0);
  }

  /**
   * Reset any pending timeouts. Call when we do something with this session to to prevent timing out at a specified
   * offset earlier than the current time.
   *
   * @param offset the offset in ticks relative to the current time.
   */
  void resetSessionTimeout(long offset)
  {
    // Set the lastActivity to whichever happened later.
    lastActivity = Math.max(Clock.ticks() - Math.max(offset, 0), lastActivity);
  }

  /**
   * Prevents the session from timing out until the returned token is resumed.
   */
  Object pauseSessionTimeout()
  {
    Object pauseToken = new Object();
    pauseSet.add(pauseToken);

    return pauseToken;
  }

  /**
   * Releases a pause token; once no pauses remain, the timeout is reset.
   */
  void resumeSessionTimeout(Object pauseToken)
  {
    pauseSet.remove(pauseToken);
    // When the last pause is released, the countdown restarts from now.
    if (pauseSet.isEmpty())
      resetSessionTimeout();
  }

  /**
   * Returns logoff period in millis
   */
  private long getLogoffPeriod()
  {
    // Disabled if any session disables auto logoff
    for (NiagaraSession session : this.sessions)
    {
      // A single session that disables auto logoff disables it for the whole super session.
      if (session.getAutoLogoffDisabled())
        return -1;
    }

    BUser user = BUser.getUserFromSubject(getAuthenticatedSubject());
    if (user == null)
    {
      return -1;
    }

    BAutoLogoffSettings autoLogoffSettings = user.getAutoLogoffSettings();

    if (!autoLogoffSettings.getAutoLogoffEnabled())
    {
      return -1;
    }

    BRelTime period;

    if (autoLogoffSettings.getUseDefaultAutoLogoffPeriod())
    {
      try
      {
        BUserService userService = (BUserService) Sys.getService(BUserService.TYPE);
        period = userService.getDefaultAutoLogoffPeriod();
      }
      catch (ServiceNotFoundException e)
      {
        // With no user service, the user's own period is used even though the default was
        // requested.
        period = autoLogoffSettings.getAutoLogoffPeriod();
      }
    }
    else
    {
      period = autoLogoffSettings.getAutoLogoffPeriod();
    }

    return period.getMillis();
  }

  /**
   * Update session timeouts when the user or user service is updated
   */
  private void updateSessionTimeout()
  {
    long oldLogoffPeriod = logoffPeriod;
    logoffPeriod = getLogoffPeriod();
    resetSessionTimeout();

    // Only a shorter or newly enabled period is rescheduled at once. A longer one is picked up when the existing
    // timer fires and finds time still left.
    if (logoffPeriod > -1 && (oldLogoffPeriod == -1 || logoffPeriod < oldLogoffPeriod))
    {
      if (timeoutScheduledFuture != null)
        timeoutScheduledFuture.cancel(false);

      scheduleTimeout();
    }
  }

  private void scheduleTimeout()
  {
    long nextTimeout = getSessionTimeRemaining();

    // Nothing is scheduled when the timeout is disabled (-1) or already at 0.
    if (nextTimeout > 0)
    {
      SessionTimeoutRunnable r = new SessionTimeoutRunnable();
      timeoutScheduledFuture = executor.schedule(r, nextTimeout, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Invalidates the super session once its timeout has elapsed, otherwise reschedules itself.
   */
  private class SessionTimeoutRunnable implements Runnable
  {
    @Override
    public void run()
    {
      if (!isValid())
        return;

      // Reaching exactly 0 ends the session. While paused, the full period is returned, so the
      // runnable keeps rescheduling.
      if (getSessionTimeRemaining() == 0)
        invalidate(LoginFailureCause.SESSION_TIMEOUT);
      else
        scheduleTimeout();
    }
  }

  /**
   * A private inner class for keeping track of the authenticated subject
   * within this {@code NiagaraSuperSession}.
   */
  private class AuthenticationInfo
  {
    private Subject subject = null;
    private boolean authenticated = false;
  }
}
