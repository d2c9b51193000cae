/*
 * Shows every registered logger with its configured level in a table with one link per level, and
 * applies a clicked link through find. find strips the CSRF token, splits the name at the first
 * '-' into a directive and an optional logger name, and passes them to change or
 * removeConfiguredLog. Those methods record the request in logToLevel or removedLogs and call
 * saveChanges, which writes the requests into settings and reloads the logging service. Both paths
 * use the loggingService, settings and logs fields that write fills in. Each result is a
 * MessageLogSetupSpy that prints a message and then renders the table again.
 */
package com.tridium.sys.spy;

import com.tridium.logging.BILoggingService;
import com.tridium.logging.LogSettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.baja.naming.BOrd;
import javax.baja.spy.ISpyDir;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;

import org.owasp.encoder.Encode;

/**
 * <b>LogSetupSpy Class</b><br>
 * <i>NOTE: This is a log spy , used to  represent log levels for logs in the platform and then
 *  this spy allow the user controls over changing of log levels on both station and workbench.</i>
 */
public class LogSetupSpy extends  Spy implements ISpyDir
{
  /**
   * Rebuilt from the service on every write; saveChanges edits this copy and pushes its raw
   * properties back.
   */
  private LogSettings                settings;
  /**
   * Requested explicit levels keyed by logger name; saveChanges parses each value back from its
   * toString form.
   */
  private Map<String,Object>         logToLevel       = new HashMap<>();
  private BILoggingService           loggingService;
  /**
   * Names to reset to default. saveChanges clears this set, but it never clears logToLevel, so
   * earlier level requests are applied again on every later save.
   */
  private Set<String>                removedLogs      = new HashSet<>();
  private List<String>               logs;
  /**
   * Pseudo logger name for the default row; change routes it to root_sev instead of logToLevel.
   */
  private final String               ROOT      = ".level";
  /**
   * Once set it is never reset, so the root level is applied again on every later save.
   */
  private Boolean                    rootChange       = false;
  private Level                      root_sev         = null;
  /**
   * Empty, so no children are listed; find treats every name as a command instead.
   */
  private static final String[]      childSpyName     = new String[]{};

  public String[] list() { return childSpyName; }

  /**
   * This method has a request Like command and related pre/post data,
   *
   * @param command value of command
   */
  public Spy find( String command )
  {

    String ret;
    // "ErrorPage" has no token to strip. It matches no case below and falls to the default, which
    // gives the not-found message page.
    if (!command.equals( "ErrorPage" ))
    {
      ret = SpyWriter.getNameWithoutCsrfToken( command );
    }
    else
    {
      ret = command;
    }
    String post = null;
    // Only a '-' after the first character splits the name. For example, "FINE-com.foo-bar" gives
    // name "FINE" and post "com.foo-bar". With no '-' (or a leading one) post stays null, and
    // change and removeConfiguredLog then act on every logger.
    int idx = ret.indexOf( '-' );
    String name = null;
    Object value = null;
    if(idx > 0)
    {
      name =  ret.substring( 0, idx );
      post = ret.substring( idx + 1 );
    }
    else
    {
      name = ret;
    }

    Spy spy = null;
    switch( name )
    {
      case "DEFAULT":
        spy = removeConfiguredLog( post );
        break;
        case "OFF":
          spy = change( post, Level.OFF );
        break;
      case "SEVERE":
          spy = change( post, Level.SEVERE );
        break;
      case "WARNING":
        spy = change( post, Level.WARNING );
        break;
      case "INFO":
        spy = change( post, Level.INFO );
        break;
      case "CONFIG":
        spy = change( post, Level.CONFIG );
        break;
      case "FINE":
        spy = change( post, Level.FINE );
        break;
      case "FINER":
        spy = change( post, Level.FINER );
        break;
      case "FINEST":
        spy = change( post, Level.FINEST );
        break;
      case "ALL":
        spy = change( post, Level.ALL );
        break;
      default:
        spy = new DefaultSpy("Desired Log Page Could Not Be Found !! ");
        break;
    }
    return spy;
  }

  /**
   * This method has handle for writing print all the log Levels for configured logs in the given platform
   */
  public void write( SpyWriter sw )
  {
    try
    {
      //this is null when running LoggerConfigurationTool within workbench.
      if ( Sys.getStation() != null )
      {
        // With a running station the service comes from the station; otherwise the workbench tool
        // resolved by ord plays that role.
        loggingService = (BILoggingService)Sys.getService( BILoggingService.TYPE );
      }
      else
      {
        loggingService =
          (BILoggingService)BOrd.make( "workbench:/tools/workbench:LoggerConfigurationTool" ).get();
      }

      settings = new LogSettings( loggingService.readLogSettings() );

      logs = loggingService.getRegisteredLoggers();

      List<String> configuredLogs = settings.getDeclaredLogs();

      // Sorts, in place, the list the service returned; removeConfiguredLog and change later walk
      // this same list.
      Collections.sort( logs, String.CASE_INSENSITIVE_ORDER );

      Iterator itr = logs.iterator();

      sw.startTable( true );
      sw.trTitle( "Log Configuration", 12 );

      sw.w("<tr>");
      // Header links carry no logger name, so clicking one applies that level, or the default, to
      // every listed logger.
      sw.thTitle("Log").thTitle( "Level" )
        .thTitle( "<a color='black' href='spy:/logSetup/" + cmdToHref( "OFF",null ) + "'>" + "OFF" + "</a>")
        .thTitle( "<a color='black' href='spy:/logSetup/" + cmdToHref( "SEVERE",null ) + "'>" + "SEVERE" + "</a>")
        .thTitle( "<a color='black' href='spy:/logSetup/" + cmdToHref( "WARNING",null ) + "'>" + "WARNING" + "</a>")
        .thTitle( "<a color='black' href='spy:/logSetup/" + cmdToHref( "INFO",null ) + "'>" + "INFO" + "</a>")
        .thTitle( "<a color='black' href='spy:/logSetup/" + cmdToHref( "CONFIG",null ) + "'>" + "CONFIG" + "</a>")
        .thTitle( "<a color='black' href='spy:/logSetup/" + cmdToHref( "FINE",null ) + "'>" + "FINE" + "</a>")
        .thTitle( "<a color='black' href='spy:/logSetup/" + cmdToHref( "FINER",null ) + "'>" + "FINER" + "</a>")
        .thTitle( "<a color='black' href='spy:/logSetup/" + cmdToHref( "FINEST",null ) + "'>" + "FINEST" + "</a>")
        .thTitle( "<a color='black' href='spy:/logSetup/" + cmdToHref( "ALL",null ) + "'>" + "ALL" + "</a>")
        .thTitle( "<a color='black' href='spy:/logSetup/" + cmdToHref( "DEFAULT",null ) + "'>" + "DEFAULT" + "</a>").w("</tr>");

      // The default row comes first, with its level taken from the first entry of the declared
      // logs.
      writeLogRow( ".level", sw, (Level)settings.getLogLevel( configuredLogs.get( 0 ) ) );
      while( itr.hasNext() )
      {
        String logName = (String) itr.next();
        if ( logName == null || logName.trim().equals( "" ) )
        {
          continue;
        }
        Level level = null;
        // Loggers with no declared level get null, which writeLogRow shows as DEFAULT.
        if ( configuredLogs.contains( logName ) )
        {
          level = ( Level ) settings.getLogLevel( logName );
        }
        writeLogRow(logName, sw, level);
      }
      sw.endTable();
    }
    catch( Exception exc )
    {
      // Any failure while reading settings or rendering falls back to the not-found message page
      // resolved by find.
      try{
        find("ErrorPage").write(sw);
      }
      catch(Exception e){e.printStackTrace();}
    }
  }

  // writes log Name and its corresponding log Level on the configured log Configuration platform
  private void writeLogRow(String logName, SpyWriter sw, Level level)
  {
    // Each cell starts as a link whose command is the directive and logger name joined by '-', for
    // example "FINE-com.foo" plus the CSRF token.
    String off =_b( "OFF", logName );
    String severe =_b( "SEVERE", logName );
    String warning = _b( "WARNING", logName );
    String info = _b( "INFO", logName );
    String config = _b( "CONFIG", logName );
    String fine = _b( "FINE", logName );
    String finer = _b( "FINER", logName );
    String finest = _b( "FINEST", logName );
    String all = _b( "ALL", logName );
    String defaultValue = _b( "DEFAULT", logName );

    // Levels are compared by identity with the standard Level constants; the column matching the
    // current level becomes the "[X]" mark, and null marks the DEFAULT column.
    if ( level == Level.OFF )
    {
      off = _X();
    }
    if ( level == Level.SEVERE )
    {
      severe = _X();
    }
    if ( level == Level.WARNING )
    {
      warning = _X();
    }
    if ( level == Level.INFO )
    {
      info = _X();
    }
    if ( level == Level.CONFIG )
    {
      config = _X();
    }
    if ( level == Level.FINE )
    {
      fine = _X();
    }
    if ( level == Level.FINER ) {
      finer = _X();
    }
    if ( level == Level.FINEST )
    {
      finest = _X();;
    }
    if ( level == Level.ALL )
    {
      all = _X();
    }
    if ( level == null )
    {
      defaultValue = _X();
    }
    sw.w("<tr>");

   // Runs after the links were built, so the root row's links still target ".level", while its
   // label reads DEFAULT and its default cell is replaced.
   if ( logName.equals( ".level" )) { logName = "DEFAULT"; defaultValue = "Not Applicable";}

    sw.w( "<td align='left' nowrap='true'>" ).w( logName ).w("</td>");
    if ( level == null )
    {
      sw.w("<td align='left' nowrap='true'>").w( "DEFAULT").w("</td>");
    }
    else
    {
      sw.w("<td align='left' nowrap='true'>").w( level ).w("</td>");
    }
    sw.w("<td align='center' nowrap='true'>").w( off).w("</td>");
    sw.w("<td align='center' nowrap='true'>").w( severe).w("</td>");
    sw.w("<td align='center' nowrap='true'>").w( warning).w("</td>");
    sw.w("<td align='center' nowrap='true'>").w( info).w("</td>");
    sw.w("<td align='center' nowrap='true'>").w( config).w("</td>");
    sw.w("<td align='center' nowrap='true'>").w( fine).w("</td>");
    sw.w("<td align='center' nowrap='true'>").w( finer).w("</td>");
    sw.w("<td align='center' nowrap='true'>").w( finest).w("</td>");
    sw.w("<td align='center' nowrap='true'>").w( all).w("</td>");
    sw.w("<td align='center' nowrap='true'>").w( defaultValue).w("</td>");
    sw.w("</tr>\n");

  }

  private String _X() { return "[X]"; }
  private String _b( String directive, String logName ) { return "[<a href='spy:/logSetup/" + cmdToHref(directive,logName) + "'>_</a>]"; }

  /**
   * The '-' joiner matches the split in find; for example ("INFO", "a.b") yields "INFO-a.b" with
   * the CSRF token added.
   */
  public String cmdToHref( String cmd, String extension )
  {
    if ( extension == null ) {return SpyWriter.addCsrfToken( cmd );}
    else {return SpyWriter.addCsrfToken( cmd + '-' + extension );}
  }

  // applies removed and changed log levels to the settings and reloads the logging service
  public void saveChanges()
  {
    Iterator itr = removedLogs.iterator();
    String modifiedLogName;

    while( itr.hasNext() )
    {
      String logName = (String) itr.next();

      // A ':' or '=' in a name is backslash-escaped before it is used as a settings key; for
      // example "a:b=c" becomes "a\:b\=c".
      if ( logName.contains( ":" ) || logName.contains( "=" ) )
      {
        modifiedLogName = logName.replace( ":", "\\:" ).replace( "=", "\\=" );
        settings.removeLogSettings( modifiedLogName );
      }
      else
      {
        settings.removeLogSettings( logName );
      }
    }

    // Applies every entry gathered since this instance was created, not just the latest request.
    itr = logToLevel.entrySet().iterator();
    while( itr.hasNext() )
    {
      Map.Entry pair = (Map.Entry) itr.next();

      if ( ((String)pair.getKey() ).contains( ":" ) || ( (String)pair.getKey() ).contains( "=" ) )
      {
        modifiedLogName = ( (String)pair.getKey() ).replace( ":", "\\:" ).replace( "=", "\\=" );
        settings.setLogLevel( modifiedLogName, Level.parse( (pair.getValue().toString()) ) );
      }
      else
      {
        settings.setLogLevel( (String)pair.getKey(), Level.parse( (pair.getValue().toString()) ) );
      }
    }

    // The root level is stored under the empty key "".
    if(rootChange){settings.setLogLevel( "", root_sev ); }
    try
    {
      // A reload failure is only printed; removedLogs is still cleared afterwards.
      loggingService.reload( settings.getRawProperties() );
    }
    catch( Exception ex )
    {
      ex.printStackTrace();
    }
    removedLogs.clear();

  }

  // resets a given log, or all logs when none is given, to the default log level
  private Spy removeConfiguredLog( String logName )
  {
    // A null name means every logger from the list loaded by the last write is reset.
    if ( logName != null )
    {
      logToLevel.remove( logName );
      removedLogs.add( logName );
      saveChanges();
      return new MessageLogSetupSpy( "The Log " + logName + " has been set to default Log level" );
    }
    else
    {
      for( int i = 0; i < logs.size(); i++ )
      {
        logToLevel.remove( logs.get( i ) );
        removedLogs.add( logs.get( i ));

      }
      saveChanges();
      return new MessageLogSetupSpy( "All the Logs have been set to default" );
    }
  }

  // sets expected level for a passed log name and update internal data structure
  public Spy change( String logName, Level expectedLevel )
  {
    if ( logName != null )
    {
      // The ".level" pseudo logger changes only the root level and leaves logToLevel untouched.
      if ( logName.equals( ROOT ) )
      {
        root_sev = expectedLevel;
        rootChange = true;
        saveChanges();
        return new MessageLogSetupSpy( "Changed Default log to level '" + expectedLevel + "'." );
      }
        logToLevel.put( logName, expectedLevel );

        saveChanges();
      return new MessageLogSetupSpy( "Changed " + logName + " log to level '" + expectedLevel + "'." );
    }
    else
    {
      // A null name sets the same level on every logger from the list loaded by the last write.
      for( int i = 0; i < logs.size(); i++ )
      {
          logToLevel.put( logs.get( i ), expectedLevel );
      }
      saveChanges();
    }
    return new MessageLogSetupSpy( "All logs changed to level '" + expectedLevel + "'." );
  }

  /**
   * Prints the escaped message, then super.write reloads the settings and renders the full table
   * below it.
   */
  private static class MessageLogSetupSpy extends LogSetupSpy
  {
    public MessageLogSetupSpy(String message)
    {
      this.message = message;
    }

    public void write(SpyWriter out) { out.write("<br><b>"); out.write( Encode.forHtml( message )); out.write("</b><br><br>"); super.write(out); }
    String message;
  }

  /**
   * Prints only the message, with no table.
   */
  private static class DefaultSpy extends LogSetupSpy
  {
    public DefaultSpy(String message)
    {
      this.message = message;
    }

    public void write(SpyWriter out) { out.write("<br><b>"); out.write( message); out.write("</b><br><br>"); }
    String message;
  }
}
