/*
 * Presents the JVM logging configuration as a component service. Callers can read the settings,
 * reload them and list the registered loggers. The public interface methods go through the
 * component actions, which dispatch to the doX methods. Reading and reloading check admin
 * permissions via LogSettings before touching settings. Settings pass between java.util.Properties
 * and a BNameMap of BFormat values through toMap and toProperties. Logger names are slot-escaped
 * when listed and unescaped when returned. The spy page shows each logger's effective level and
 * any legacy Log severity.
 */
package com.tridium.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.LoggingMXBean;

import javax.baja.agent.AgentList;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BNameList;
import javax.baja.util.BNameMap;

/**
 * The BLoggingService service provides a workbench interface to read and write
 * the local logging configuration settings.
 */
public final class BLoggingService
  extends BComponent
  implements BILoggingService, BIService, BIRestrictedComponent
{
//////////////////////////////////////////////////////////////////////////
// BILoggingService
//////////////////////////////////////////////////////////////////////////
  @Override
  public Properties readLogSettings()
  {
    // Goes through the readSettings action, so the admin-read check in doReadSettings applies
    // before the map is turned back into Properties.
    return toProperties(readSettings());
  }

  @Override
  public void reload(Properties raw) throws Exception
  {
    // The map reaches doReloadSettings through the reloadSettings action, which rejects callers
    // without admin write.
    reloadSettings(toMap(raw));
  }

  @Override
  public List<String> getRegisteredLoggers()
  {
    List<String> names = new ArrayList<String>(32);
    // loadKnownLogs returns slot-escaped names, so each is unescaped here to recover the real
    // logger name.
    for (String name : loadKnownLogs().getNames())
    {
      names.add(SlotPath.unescape(name));
    }
    return names;
  }

  //////////////////////////////////////////////////////////////////////////
// Settings
//////////////////////////////////////////////////////////////////////////
  public BNameMap doReadSettings(Context cx) throws Exception
  {
    // Throws before any settings are read.
    if (!LogSettings.getPermissions(cx).hasAdminRead()) throw new PermissionException();
    LogSettings ls = new LogSettings();
    Properties props = ls.getRawProperties();
    return toMap(props);
  }

  public void doReloadSettings(BNameMap map, Context cx) throws Exception
  {
    // Throws before anything is reloaded.
    if (!LogSettings.getPermissions(cx).hasAdminWrite()) throw new PermissionException();
    LogSettings.reload(toProperties(map));
  }

  public BNameList doLoadKnownLogs()
  {
    List<String> names = new ArrayList<String>();
    LoggingMXBean loggingBean = LogManager.getLoggingMXBean();
    List<String> loggerNames = loggingBean.getLoggerNames();
    for(String logName : loggerNames)
    {
      // Skips the root logger, whose name in java.util.logging is the empty string.
      if (logName != null && logName.isEmpty())
        continue;
      // Escaped into slot-path form, which getRegisteredLoggers reverses.
      names.add(SlotPath.escape(logName));
    }
    return BNameList.make(names.toArray(new String[names.size()]));
  }

  //////////////////////////////////////////////////////////////////////////
// Utilities
//////////////////////////////////////////////////////////////////////////
  @Override
  public BPermissions getPermissions(Context cx)
  {
    // A known user who is not a super user only gets default permissions.
    if (cx != null && cx.getUser() != null
      && !cx.getUser().getPermissions().isSuperUser())
    {
      // A null context, or a context without a user, falls through to the inherited permissions.
      return BPermissions.DEFAULT;
    }
    else
    {
      return super.getPermissions(cx);
    }
  }

  private BNameMap toMap(Properties props)
  {
    HashMap<String, BFormat> result = new HashMap<String, BFormat>();
    // stringPropertyNames covers defaults too, but only entries whose key and value are both
    // strings.
    Iterator<String> keys = props.stringPropertyNames().iterator();
    while (keys.hasNext())
    {
      String key = keys.next();
      String val = props.getProperty(key);
      result.put(key, BFormat.make(val));
    }
    return BNameMap.make(result);
  }

  private Properties toProperties(BNameMap map)
  {
    Properties props = new Properties();
    String[] names = map.list();
    for (String name : names)
    {
      // The cast relies on every value being a BFormat, as toMap produces; getFormat gives back
      // the original string.
      BFormat val = (BFormat) map.get(name);
      props.setProperty(name, val.getFormat());
    }
    return props;
  }

  //////////////////////////////////////////////////////////////////////////
// BService
//////////////////////////////////////////////////////////////////////////
  public Type[] getServiceTypes() { return new Type[] { TYPE, BILoggingService.TYPE }; }

  /**
   * No start or stop work is needed; all state lives in the JVM logging system.
   */
  public void serviceStarted() throws Exception {}
  public void serviceStopped() throws Exception {}
  
  //////////////////////////////////////////////////////////////////////////
// BComponent
//////////////////////////////////////////////////////////////////////////

  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    // Puts the logger configuration view first in the agent list.
    list.toTop("workbench:LoggerConfiguration");
    return list;
  }

  public void spy(SpyWriter out) throws Exception
  {
    super.spy(out);

    out.startProps();
    out.trTitle("RegisteredLoggers", 2);
  
    List<String> names = getRegisteredLoggers();
    // Case-insensitive order, so "bar" sorts before "Foo".
    Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
    for (String name : names)
    {
      boolean isLog = Log.isLog(name);
      String logVal = "";
      Logger l = Logger.getLogger(name);
      if (isLog) logVal = Log.getLog(name).getSeverityString();
      Level value = l.getLevel();
      boolean inherit = false;
      // walk up the parents until a logger with an explicit level is found
      while (value == null && l != null)
      {
        // Marks that the reported level came from an ancestor, whose name is then shown.
        inherit = true;
        l = l.getParent();
        value = l.getLevel();
      }
      String logger = l.getName();
      if (logger.isEmpty()) logger = "default";
      // Example: logger "a.b" has no level and its parent is the root at INFO. The root name ""
      // becomes "default", and the text is " default.level=INFO".
      String desc = inherit ? ' ' + logger + '.' : " ";
  
      desc += "level=" + value;
      if (isLog)
        desc += ", (Log) " + logVal;
      out.prop(name, desc);
    }
    out.endProps();
  }

  public BIcon getIcon() { return Icon; }

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////  
  
  public static final Action readSettings = newAction(4, null);
  
  /**
   * Invoked with a null context; the result is cast from the action's return value.
   */
  public BNameMap readSettings() { return (BNameMap)invoke(readSettings, null, null); }
  
  /**
   * Takes one BNameMap argument, defaulting to BNameMap.DEFAULT.
   */
  public static final Action reloadSettings = newAction(4, BNameMap.DEFAULT, null);
  
  public void reloadSettings(BNameMap newSettings) { invoke(reloadSettings, newSettings, null); }
  
  public static final Action loadKnownLogs = newAction(4, null);
  
  public BNameList loadKnownLogs() { return (BNameList)invoke(loadKnownLogs, null, null); }
  
  //////////////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////////////
  
  public Type getType()                                  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLoggingService.class);

  private static final BIcon Icon = BIcon.std("log.png");

}
