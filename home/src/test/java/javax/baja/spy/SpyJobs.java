package javax.baja.spy;

import static org.junit.Assert.*;

import com.tridium.session.SessionManager;
import com.tridium.session.SuperSessionPrincipal;
import com.tridium.sys.Nre;
import com.tridium.sys.spy.ConsoleSpyDir;
import com.tridium.sys.station.TestStation;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.firewall.BServerPort;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.session.CsrfException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BStation;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.security.auth.Subject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The core's spy pages, resolved through the spy ord scheme in the running
 * station and written into a SpyWriter.
 */
public class SpyJobs
{
  @BeforeClass
  public static void boot()
    throws Exception
  {
    TestStation.boot();
  }

  /**
   * The spy scheme refuses a user who is not a super user, in the user's
   * language.
   */
  @Test
  public void spyOrdNeedsSuperUser()
    throws Exception
  {
    try
    {
      // Resolved with a plain user, who is not a super user.
      BOrd.make("spy:/sysInfo").resolve(Sys.getStation(), new BUser());
      fail();
    }
    catch (UnresolvedException e)
    {
      assertEquals("Only a super user may resolve spy ords", e.getMessage());
    }
  }

  /**
   * sysInfo shows the station's name and component count; systemProperties
   * shows a property that the test sets.
   */
  @Test
  public void sysInfoAndSystemProperties()
    throws Exception
  {
    BStation station = Sys.getStation();
    String info = page("spy:/sysInfo");
    assertTrue(info, info.contains(prop("station.name", "demo")));
    // Read after the page is written, so no component may be added in between.
    assertTrue(info, info.contains(prop("componentCount", "" + station.getComponentSpace().getComponentCount())));

    System.setProperty("spyJobs.property", "spy value");
    String props = page("spy:/systemProperties");
    assertTrue(props, props.contains(prop("spyJobs.property", "spy value")));
  }

  /**
   * logSetup lists a logger of the station; its level link, followed in a
   * session with the page's own csrf token, sets the logger's level, and
   * DEFAULT drops it again; a link without the token is refused.
   */
  @Test
  public void logSetupSetsLevel()
    throws Exception
  {
    Logger log = Logger.getLogger("spyJobs.log");
    // In a session the level links carry the session's csrf token.
    inSession(() ->
    {
      String table = page("spy:/logSetup");
      assertTrue(table, table.contains(">spyJobs.log<"));
      // The link starting with that name; the rest of it carries the token.
      String fine = href(table, "FINE-spyJobs.log");
      String msg = page("spy:/logSetup/" + fine);
      // The quotes in the message are written as &#39;.
      assertTrue(msg, msg.contains("Changed spyJobs.log log to level &#39;FINE&#39;."));
      assertEquals(Level.FINE, log.getLevel());
      assertTrue(msg, msg.contains(">spyJobs.log</td><td align='left' nowrap='true'>FINE<"));

      // DEFAULT clears the logger's own level, leaving it null.
      page("spy:/logSetup/" + href(page("spy:/logSetup"), "DEFAULT-spyJobs.log"));
      assertNull(log.getLevel());

      try
      {
        // The same link without a token is refused and the level stays null.
        page("spy:/logSetup/FINE-spyJobs.log");
        fail();
      }
      catch (CsrfException e)
      {
      }
      assertNull(log.getLevel());
      return null;
    });
  }

  /**
   * util lists gc with a csrf token in a session; gc runs with it, and is
   * refused without it; outside a session gc runs without a token. JMX Info
   * shows the thread counts.
   */
  @Test
  public void utilGcAndJmx()
    throws Exception
  {
    inSession(() ->
    {
      String list = page("spy:/util");
      String gc = href(list, "gc");
      // In a session the gc link carries the token in its query.
      assertTrue(gc, gc.startsWith("gc$3ftoken$3d"));
      assertTrue(page("spy:/util/" + gc).contains("Force Garbage Collection"));
      try
      {
        page("spy:/util/gc");
        fail();
      }
      catch (CsrfException e)
      {
      }
      return null;
    });
    // Outside a session the link is plain gc and runs without a token.
    assertTrue(page("spy:/util").contains("href='gc'"));
    assertTrue(page("spy:/util/gc").contains("Force Garbage Collection"));
    assertTrue(page("spy:/util/JMX Info").contains("current thread count"));
  }

  /**
   * The console directory lists the console files in the station's protected
   * home, and shows their text escaped.
   */
  @Test
  public void consoleFiles()
    throws Exception
  {
    assertTrue(page("spy:/console").startsWith("<ul>"));

    File f = new File(Sys.getProtectedStationHome(), "console.txt");
    Files.write(f.toPath(), "Station started <demo>\n".getBytes(StandardCharsets.UTF_8));
    ConsoleSpyDir dir = new ConsoleSpyDir();
    assertTrue(write(dir, "spy:/console").contains("<a href='console.txt'>console.txt</a>"));
    // The file's text is escaped, so < and > become &lt; and &gt;.
    assertEquals("<pre>\nStation started &lt;demo&gt;\n</pre>\n", write(dir.find("console.txt"), "spy:/console/console.txt"));
    // Removed so the console listing is as before for other tests.
    f.delete();
  }

  /**
   * The diagnostics summary pauses and resets through its own links.
   */
  @Test
  public void diagnosticsPauseReset()
    throws Exception
  {
    String summary = page("spy:/sysManagers/diagnosticManager");
    assertTrue(summary, summary.contains(prop("State", "Available")));
    // Each link is read from the page as it is now.
    page("spy:/sysManagers/diagnosticManager/" + href(summary, "pause"));
    summary = page("spy:/sysManagers/diagnosticManager");
    assertTrue(summary, summary.contains(prop("State", "Paused")));
    page("spy:/sysManagers/diagnosticManager/" + href(summary, "resetAll"));
    assertTrue(page("spy:/sysManagers/diagnosticManager").contains(prop("State", "Available")));
  }

  /**
   * The resource manager's page shows the resource units of the station, as
   * its update counts them, and the table of cpu and memory readings.
   */
  @Test
  public void resourceManagerCountsStation()
    throws Exception
  {
    // Updated first, so the page counts the station as it is now.
    Nre.getResourceManager().update();
    String page = page("spy:/sysManagers/resourceManager");
    Matcher m = Pattern.compile("snapshot.ruTotal</td><td class='spy-prop-value'>(\\d+)<").matcher(page);
    assertTrue(page, m.find());
    // 21 units for each component at least
    assertTrue(page, Integer.parseInt(m.group(1)) >= 21 * Sys.getStation().getComponentSpace().getComponentCount());
    assertTrue(page, page.contains("<tr><td>0%</td><td>0kb</td></tr>"));
  }

  /**
   * Without a capacity licence the metrics page shows every count unlimited.
   */
  @Test
  public void metricsUnlimited()
    throws Exception
  {
    String page = page("spy:/metrics");
    assertTrue(page, page.contains("Global Capacity"));
    assertTrue(page, page.contains("<td align='left' nowrap='true'>Links</td><td align='right' nowrap='true'>none</td>"));
  }

  /**
   * A server port that starts in the station adds its rule to the firewall
   * rules page; a change of its port replaces the rule, and its removal
   * drops it.
   */
  @Test
  public void firewallRulesListPorts()
    throws Exception
  {
    BComponent folder = new BComponent();
    BServerPort port = new BServerPort(18431);
    // Added to the folder before the folder enters the station, so the port starts with it.
    folder.add("port", port);
    Sys.getStation().add("SpyJobsPorts", folder);
    String rules = page("spy:/Firewall Rules");
    assertTrue(rules, rules.contains("<td>18431</td><td>18431</td><td>TCP</td><td>any</td>"));

    // A change of port replaces the rule rather than adding one.
    port.set(BServerPort.publicServerPort, BInteger.make(18432), new BasicContext());
    rules = page("spy:/Firewall Rules");
    assertTrue(rules, rules.contains("<td>18432</td>"));
    assertFalse(rules, rules.contains("<td>18431</td>"));

    // Removing the folder drops the port and its rule.
    Sys.getStation().remove("SpyJobsPorts");
    assertFalse(page("spy:/Firewall Rules").contains("<td>18432</td>"));
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /** Resolves a spy ord and writes its page. */
  static String page(String ord)
    throws Exception
  {
    BSpy spy = (BSpy)BOrd.make(ord).get();
    return write(spy.get(), ord);
  }

  static String write(Spy spy, String ord)
    throws Exception
  {
    StringWriter s = new StringWriter();
    // The first part of the parsed ord is cast to the file path the writer builds its links from.
    SpyWriter w = new SpyWriter(s, (javax.baja.file.FilePath)BOrd.make(ord).parse()[0]);
    spy.write(w);
    w.flush();
    return s.toString();
  }

  static String prop(String name, String value)
  {
    return "<td class='spy-prop-name'>" + name + "</td><td class='spy-prop-value'>" + value + "</td>";
  }

  /** The href on the page that starts with the name. */
  static String href(String page, String name)
  {
    // A link may be relative or start with spy:/ and a page; the group keeps everything from the
    // name to the closing quote, token included.
    Matcher m = Pattern.compile("href='(?:spy:/[^/]*/)?(" + Pattern.quote(name) + "[^']*)'").matcher(page);
    assertTrue(page, m.find());
    return m.group(1);
  }

  /** Runs the code as a subject of a new super session, as a logged-in web request does. */
  static void inSession(Callable<Void> code)
    throws Exception
  {
    Subject subject = new Subject();
    subject.getPrincipals().add(new SuperSessionPrincipal(SessionManager.createSession("127.0.0.1")));
    try
    {
      Subject.doAs(subject, (PrivilegedExceptionAction<Void>)code::call);
    }
    catch (PrivilegedActionException e)
    {
      // The code's own checked exception, such as a CsrfException, reaches the caller unwrapped.
      throw e.getException();
    }
  }
}
