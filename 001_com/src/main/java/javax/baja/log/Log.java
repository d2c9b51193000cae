/*
 * Wraps java.util.logging Loggers behind integer severities, from TRACE through NONE, and caches
 * one wrapper per logger name in a shared table guarded by the class lock. getLog finds a logger's
 * effective JDK level by walking up its ancestors, converts it to a severity and builds the
 * wrapper, which then sets that level directly on the Logger. Each logging call maps its severity
 * to a JDK Level through severityToLevel, and levelToSeverity maps the other way by thresholds.
 * deleteLog turns a logger off and asks the logging service, taken from the running station or a
 * workbench tool, to reload its settings without that name.
 */
package javax.baja.log;

import com.tridium.logging.BILoggingService;
import com.tridium.logging.LogSettings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.Sys;

/**
 * Log provides a facade on the logging service's usage of a Log.
 *
 */
public final class Log
{

  /**
   * The level is set explicitly here, so a logger that only inherited its level keeps that value
   * on itself even if an ancestor changes later.
   */
  private Log(String logName, int severity)
  {
    delegate = Logger.getLogger(logName);
    delegate.setLevel(severityToLevel(severity));
    this.logName = logName;
  }

  private final Logger delegate;
  private final String logName;

////////////////////////////////////////////////////////////////
// constants
////////////////////////////////////////////////////////////////

  /** The severity level of trace */
  public final static int TRACE      = 0;

  /** The severity level of messages */
  public final static int MESSAGE    = 1;

  /** The severity level of warnings */
  public final static int WARNING    = 2;

  /** The severity level of errors */
  public final static int ERROR      = 3;

  /** No Trace */
  public final static int NONE       = 4;

////////////////////////////////////////////////////////////////
// severity
////////////////////////////////////////////////////////////////

  /** Severity index to debugging String literal. **/
  public static String severityToString(int severity)
  {
    // Only 0 to 4 are accepted; any other value throws rather than producing a default name.
    switch(severity)
    {
      case TRACE:   return "trace";
      case MESSAGE: return "message";
      case WARNING: return "warning";
      case ERROR:   return "error";
      case NONE:    return "none";
      default:      throw new IllegalArgumentException();
    }
  }

  /** Debugging String literal to severity index. **/
  public static int severityFromString(String severity)
  {
    // Matching is case-sensitive and null-tolerant, so "Trace" or null both fall through to the
    // exception.
    if ("trace".equals(severity))   return TRACE;
    if ("message".equals(severity)) return MESSAGE;
    if ("warning".equals(severity)) return WARNING;
    if ("error".equals(severity))   return ERROR;
    if ("none".equals(severity))    return NONE;
    throw new IllegalArgumentException();
  }

////////////////////////////////////////////////////////////////
// factory
////////////////////////////////////////////////////////////////

  /** Access to all the Logs in use. */
  public synchronized static Log[] getLogs()
  {
    // The snapshot is built under the class lock; names holds lowercased keys in step with tmp, so
    // the returned order ignores case.
    Log[] tmp = new Log[logs.size()];
    String[] names = new String[tmp.length];

    Enumeration<Log> e = logs.elements();
    for(int i=0; e.hasMoreElements(); i++)
    {
      tmp[i] = e.nextElement();
      names[i] = tmp[i].getLogName().toLowerCase();
    }

    SortUtil.sort(names, (Object[]) tmp);
    return tmp;
  }

  /** Determine whether logName exists. */
  public synchronized static boolean isLog(String logName)
  {
    return logs.containsKey(logName);
  }

  /** Get the named Log. */
  public synchronized static Log getLog(String logName)
  {
    // Cached wrappers are returned as they are, so the level lookup below runs only the first time
    // a name is requested.
    Log log = logs.get(logName);
    if (log != null) return log;

    Logger l = Logger.getLogger(logName);
    Level currLevel = l.getLevel();

    // if the default level is null, traverse up the tree
    // to find a level set to know what to set
    Level level;
    // For example, if logger "a.b" has no level and its parent "a" is at WARNING, the loop stops
    // at "a" and the new Log gets severity WARNING (2).
    if (currLevel == null)
    {
      Logger parent = l.getParent();
      while (parent != null)
      {
        currLevel = parent.getLevel();
        if (currLevel != null)
          break;
        parent = parent.getParent();
      }

      // If no ancestor has a level, the root logger's level is used; if that is also null,
      // levelToSeverity yields NONE.
      if (currLevel == null)
      {
        // if still null, go to the root and get the level
        level = Logger.getLogger("").getLevel();
      }
      else
      {
        level = currLevel;
      }
    }
    else
    {
      level = currLevel;
    }

    int severity = levelToSeverity(level);

    // Construction runs in doPrivileged because setting a JDK logger's level needs logging control
    // permission when a security manager is active.
    log = AccessController.doPrivileged((PrivilegedAction<Log>) () -> new Log(logName, severity));
    logs.put(logName, log);
    return log;
  }

  public synchronized static void deleteLog(String logName)
  {
    Log log = logs.get(logName);

    if (log != null)
    {
      // remove the settings
      log.delegate.setLevel(Level.OFF);
      // Any exception from reading or reloading the settings is printed and swallowed, so the name
      // is still removed from the table below.
      BILoggingService service = getLoggingService();
      LogSettings lSettings;
      try
      {
        lSettings = new LogSettings(service.readLogSettings());
        lSettings.removeLogSettings(logName);

        service.reload(lSettings.getRawProperties());
      }
      catch(Exception e1)
      {
        e1.printStackTrace();
      }
    }

    logs.remove(logName);
  }

  /** Convert a JDK Level to a severity index. */
  public static int levelToSeverity(Level lvl)
  {
    if (lvl == null)
       return NONE;
    int val = lvl.intValue();



    // Thresholds are inclusive. CONFIG (700) is below INFO (800) and maps to TRACE, while a custom
    // level of 950 lies between WARNING (900) and SEVERE (1000) and maps to WARNING.
    if (val >= Level.OFF.intValue())
    {
      return NONE;
    }
    else if (val >= Level.SEVERE.intValue())
    {
      return ERROR;
    }
    else if (val >= Level.WARNING.intValue())
    {
      return WARNING;
    }
    else if (val >= Level.INFO.intValue())
    {
      return MESSAGE;
    }

   return TRACE;
  }

  /**
   * Unknown severities map to ALL, whereas severityToString throws for the same input.
   */
  private static Level severityToLevel(int severity)
  {
    switch (severity)
    {
      case TRACE:
        return Level.FINE;
      case MESSAGE:
        return Level.INFO;
      case WARNING:
        return Level.WARNING;
      case ERROR:
        return Level.SEVERE;
      case NONE:
        return Level.OFF;
      default:
        return Level.ALL;
    }
  }

  private static BILoggingService getLoggingService()
  {
    BILoggingService service;
    // A running station supplies the logging service; otherwise the service is resolved from the
    // workbench logger configuration tool ord.
    if (Sys.getStation() != null)
    {
      service = (BILoggingService) Sys.getService(BILoggingService.TYPE);
    }
    else
    {
      service = (BILoggingService) BOrd.make("workbench:/tools/workbench:LoggerConfigurationTool").get();
    }

    return service;
  }

  private static Hashtable<String, Log> logs = new Hashtable<>();
  private static Properties props = null;

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String getLogName()
  {
    return logName;
  }


  public boolean isLoggable(int severity)
  {
    return delegate.isLoggable(severityToLevel(severity));
  }

  public boolean isTraceOn()
  {
    // Trace output is written at FINE, so this is the same check as isLoggable(TRACE).
    return delegate.isLoggable(Level.FINE);
  }

  public int getSeverity()
  {
    // The effective severity comes from the nearest ancestor with a level, because the delegate's
    // own level may be null.
    Level currLevel  = delegate.getLevel();
    Logger parent = delegate;
    while (currLevel == null && parent != null)
    {
      parent = parent.getParent();
      currLevel = parent.getLevel();
    }
    return levelToSeverity(currLevel);

  }

  public String getSeverityString() { return severityToString(getSeverity()); }

  public void setSeverity(int severity)
  {
    delegate.setLevel(severityToLevel(severity));

    // Setting NONE stops here, before the logging service is looked up.
    if (delegate.getLevel().equals(Level.OFF)) return;

    BILoggingService service = getLoggingService();

    try
    {
      new LogSettings(service.readLogSettings());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }


  public void error(String s)
  {
    delegate.severe(s);
  }

  public void error(String s, Throwable t)
  {
    delegate.log(Level.SEVERE, s, t);
  }
  public void warning(String s)
  {
    delegate.warning(s);
  }

  public void warning(String s, Throwable t)
  {
    delegate.log(Level.WARNING, s, t);
  }

  public void message(String s)
  {
    delegate.info(s);
  }

  public void message(String s, Throwable t)
  {
    delegate.log(Level.INFO, s, t);
  }
  public void trace(String s)
  {
    delegate.fine(s);
  }

  public void trace(String s, Throwable t)
  {
    delegate.log(Level.FINE, s, t);
  }


  public void trace(byte[] b)
  {
    // The array must not be null, since its length is read before log is called.
    log(TRACE, "", null, b, 0, b.length);
  }

  public void trace(byte[] b, int offset, int len)
  {
    log(TRACE, "", null, b, offset, len);
  }

  public void trace(String s, byte[] b)
  {
    log(TRACE, s, null, b, 0, b.length);
  }


  public void trace(String s, byte[] b, int offset, int len)
  {
    log(TRACE, s, null, b, offset, len);
  }

////////////////////////////////////////////////////////////////
// log
////////////////////////////////////////////////////////////////

  public void log(int severity, String s, Throwable t)
  {
    delegate.log(severityToLevel(severity), s, t);
  }

  public void log(int severity, String s, Throwable t, byte[] b)
  {
    // Here too b must be non-null for b.length; the six-argument form tolerates null only when it
    // is called directly.
    log(severity, s, t, b, 0, b.length);
  }

  public void log(int severity, String s, Throwable t, byte[] b, int offset, int len)
  {
    // A null message becomes empty, so the hex dump can still be appended.
    if (s == null) s = "";

    // The dump goes on a new line after the message and only for a non-empty array; offset and len
    // are passed to hexDump without any check here.
    if (b != null && b.length > 0)
    {
      StringWriter out = new StringWriter();
      ByteArrayUtil.hexDump(new PrintWriter(out), b, offset, len);
      s += '\n' + out.toString();
    }

    delegate.log(severityToLevel(severity), s, t);
  }


}
