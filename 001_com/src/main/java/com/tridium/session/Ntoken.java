/*
 * Tracks a token bound to one session id that becomes invalid once its lifetime passes, its use
 * count reaches a limit, or it is used on a URI outside a fixed set of prefixes. The lifetime and
 * use limit are read once from system properties in the static initializer and clamped to fixed
 * ranges. Callers pass each request URI to use(uri) and check the outcome with isValid(). use()
 * never rejects a call itself; it only counts and invalidates.
 */
package com.tridium.session;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.sys.BRelTime;

/**
 * Limited use and expiring tokens
 */
public final class Ntoken
{
  private String sessionID;

  private volatile boolean valid = true;

  private final long created = System.currentTimeMillis();

  private volatile int used;

  private static final long DEFAULT_NTOKEN_TIME = BRelTime.makeMinutes(10).getMillis();
  /**
   * Lifetime bounds are 10 minutes by default, 20 minutes at most and 1 minute at least.
   */
  private static final long MAX_NTOKEN_TIME = DEFAULT_NTOKEN_TIME * 2;
  private static final long MIN_NTOKEN_TIME = BRelTime.makeMinutes(1).getMillis();
  private static final long NTOKEN_TIME;

  private static final int DEFAULT_NTOKEN_USAGE = 22;
  private static final int MAX_NTOKEN_USAGE = 32;
  private static final int MIN_NTOKEN_USAGE = 18;
  private static final int NTOKEN_USAGE;

  private static final List<Pattern> validUris = new ArrayList<>();

  private static final Logger log = Logger.getLogger("niagara.ntoken");

  static
  {
    long ntokenTime = AccessController.doPrivileged(
        (PrivilegedAction<Long>) () -> Long.getLong("niagara.ntoken.time", DEFAULT_NTOKEN_TIME));

    // Clamped to between 1 and 20 minutes in milliseconds; e.g. 30000 becomes 60000 and 3600000
    // becomes 1200000.
    ntokenTime = Math.max(ntokenTime, MIN_NTOKEN_TIME);

    if (ntokenTime > MAX_NTOKEN_TIME)
    {
      ntokenTime = MAX_NTOKEN_TIME;
    }

    NTOKEN_TIME = ntokenTime;

    int ntokenUse = AccessController.doPrivileged(
        (PrivilegedAction<Integer>) () -> Integer.getInteger("niagara.ntoken.usage", DEFAULT_NTOKEN_USAGE));

    // Clamped to between 18 and 32; e.g. a property of 5 gives 18 and 40 gives 32.
    ntokenUse = Math.max(ntokenUse, MIN_NTOKEN_USAGE);

    if (ntokenUse > MAX_NTOKEN_USAGE)
    {
      ntokenUse = MAX_NTOKEN_USAGE;
    }

    NTOKEN_USAGE = ntokenUse;

    // Add regex matches for URIs that are allowed to be accessed using an NToken
    validUris.add(Pattern.compile("^/wb/"));
    // Matches /ord/ or /ord? at the start, so /ordx is rejected.
    validUris.add(Pattern.compile("^/ord([/]|[?])"));
    validUris.add(Pattern.compile("^/module/"));
  }

  /**
   * Constructor. Main constructor
   * @param sessionID
   */
  public Ntoken(String sessionID)
  {
    Objects.requireNonNull(sessionID);
    this.sessionID = sessionID;
  }

  public void invalidate()
  {
    valid = false;
    if (log.isLoggable(Level.FINE))
    {
      log.fine("Ntoken invalidated");
    }
  }

  public boolean isValid()
  {
    if (valid)
    {
      // Age counts from construction, and expiry is applied lazily here: valid flips on the first
      // check after the lifetime passes.
      long timeElapsed = System.currentTimeMillis() - created;
      if (timeElapsed > NTOKEN_TIME)
      {
        if (log.isLoggable(Level.FINE))
        {
          log.fine("Ntoken time expired");
        }

        invalidate();
      }
    }

    return valid;
  }

  public String getSessionId()
  {
    return sessionID;
  }

  /**
   * Uses the NToken checks if it has been used too often or if it has been
   * used for an unauthorized URI then it will be automatically invalidated.
   * @param uri
   */
  public void use(String uri)
  {
    used++;

    if (log.isLoggable(Level.FINE))
    {
      log.fine(String.format("Ntoken use (%d) -> %s", used, uri));
    }

    // With the default limit of 22, the 22nd call invalidates, so 21 uses keep the token valid.
    if (used >= NTOKEN_USAGE)
    {
      if (log.isLoggable((Level.FINE)))
      {
        log.fine("Ntoken exceeded usage count");
      }

      invalidate();
    }
    else if (!validUris.stream().filter(r -> r.matcher(uri).find()).findFirst().isPresent())
    {
      if (log.isLoggable(Level.FINE))
      {
        log.fine("Ntoken URL mismatch");
      }

      // Patterns are tested with find() but anchored by ^, so the URI must begin with an allowed
      // prefix; e.g. /wb/x passes and /x/wb/ fails.
      invalidate();
    }
  }
}
