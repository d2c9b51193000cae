/*
 * Drives a web-start content view end to end against a booted test station. Each test builds a
 * frame and a Recorder view on the Swing event thread, then polls the recorded events, the address
 * field or the open windows until the expected state appears. The class setup boots the station
 * once and adds a super-user role and a user with HTTP basic login, which the download and history
 * tests log in as. Recorder overrides the view's hooks to append markers to a thread-safe list, so
 * a test can assert the exact sequence that a page load produces.
 */
import static org.junit.Assert.*;

import com.tridium.sys.Nre;
import com.tridium.sys.station.TestSession;
import com.tridium.sys.station.TestStation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URL;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.role.BRole;
import javax.baja.role.BRoleService;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPermissionsMap;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desktop web launcher's browser view (on the JxBrowser stand-in) on the web service of the
 * demo station: the login page and its load events, the error page of a URL that fails, a
 * download, and a page's callback.
 */
public class WebLauncherTest
{
  @BeforeClass
  public static void boot()
    throws Exception
  {
    // Points user.home at a fresh temporary directory before the boot, so the download test saves
    // its file there.
    System.setProperty("user.home", Files.createTempDirectory("launcherUser").toString());
    TestStation.boot();
    base = "http://127.0.0.1:" + TestStation.webPort;
    // The role grants SUPER_USER and is added as launcherAdmin, the name that the user's roles
    // refer to.
    BRole admin = new BRole();
    admin.setPermissions(BPermissionsMap.SUPER_USER);
    BRoleService.getService().add("launcherAdmin", admin);
    BUser user = new BUser();
    user.setAuthenticationSchemeName("HTTPBasicScheme");
    user.setRoles("launcherAdmin");
    ((BPasswordAuthenticator)user.getAuthenticator()).setPassword(BPassword.make(PASSWORD));
    BUserService.getService().add("launcher", user);
  }

  /** The view opens the station's login page, and the load events come in a page load's order. */
  @Test
  public void loginPage()
    throws Exception
  {
    // Clears stored cookies, only when the default handler is a CookieManager, so a session left
    // by an earlier test cannot skip the login page.
    if (CookieHandler.getDefault() instanceof CookieManager) { ((CookieManager)CookieHandler.getDefault()).getCookieStore().removeAll(); }
    Recorder v = open(base + "/login");
    await(() -> v.events.contains("loaded"));
    // The wait cursor comes first, then the move from /login to /prelogin, then the load's end.
    assertEquals(List.of("start", "location " + base + "/prelogin", "loaded"), v.events);
    onEdt(() -> {
      assertEquals(base + "/prelogin", v.addressTxtField.getText());
      assertFalse(v.frame.getTitle().equals("Web Launcher"));
    });
  }

  /** A URL that fails shows the error page, whose style sheet and icon are whole data URIs. */
  @Test
  public void errorPage()
    throws Exception
  {
    int port;
    // Binds an ephemeral port and closes it at once, so the test has a port with no listener and
    // the connection is refused.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    Recorder v = open("http://127.0.0.1:" + port + "/login");
    await(() -> v.events.contains("loaded"));
    // The failed load starts, reports its error, and the error page loaded as an HTML string
    // starts a second load at about:blank.
    assertEquals(List.of("start", "error", "start", "location about:blank", "loaded"), v.events);
    assertTrue(v.html, v.html.contains("CONNECTION_REFUSED"));

    // Captures each data URI's MIME type and base64 payload, skipping an optional charset.
    Matcher m = Pattern.compile("(?:href|src)=\"data:([^;\"]+)(?:;charset=[^;\"]+)?;base64,([^\"]*)\"").matcher(v.html);
    // The expected pairs are in document order: the style sheet first, then the icon, because each
    // find continues after the previous match.
    for (String[] r : new String[][] { { "text/css", "rc/error.css" }, { "image/png", "rc/x32/error.png" } })
    {
      assertTrue(v.html, m.find());
      assertEquals(r[0], m.group(1));
      try (InputStream in = WbWebStartContentViewJX.class.getResourceAsStream(r[1]))
      {
        // The decoded payload must equal the resource byte for byte.
        assertArrayEquals(r[1], in.readAllBytes(), Base64.getDecoder().decode(m.group(2)));
      }
    }
  }

  /** A download asks for its file (named after the ord) and is saved there. */
  @Test
  public void download()
    throws Exception
  {
    Recorder v = open(base + "/login");
    await(() -> v.events.contains("loaded"));
    login();
    // The seeded Random(1) gives the same 20000 bytes on every run.
    byte[] data = new byte[20000];
    new Random(1).nextBytes(data);
    Files.write(Nre.protectedStationHome.toPath().resolve("shared/launcher.zip"), data);

    // %5E is the encoded ^ of the ord, which names the file written under the station's shared
    // folder.
    v.loadURL(new URL(base + "/ord?file:%5Elauncher.zip"));
    JFileChooser[] chooser = new JFileChooser[1];
    await(() -> (chooser[0] = chooser()) != null);
    File target = new File(System.getProperty("user.home"), "saved.zip");
    onEdt(() -> {
      assertEquals("launcher.zip", chooser[0].getSelectedFile().getName());
      chooser[0].setSelectedFile(target);
      chooser[0].approveSelection();
    });
    // Waits for the full length and for the download dialog to close before the bytes are
    // compared.
    await(() -> target.length() == data.length && !showing(WbDownloadDialog.class));
    assertArrayEquals(data, Files.readAllBytes(target.toPath()));
  }

  /** The page's onPushHistoryState callback reaches the view: the address follows the page. */
  @Test
  public void pushHistoryCallback()
    throws Exception
  {
    Recorder v = open(base + "/login");
    await(() -> v.events.contains("loaded"));
    login();
    // Drops the events of the login page, so the next await sees only the new page's loaded
    // marker.
    v.events.clear();
    v.loadURL(new URL(base + "/ord?station:%7Cslot:/"));
    await(() -> v.events.contains("loaded"));
    // pushState changes the page URL without a load, so the address can only follow through the
    // callback.
    v.executeJsOnBrowserThread("history.pushState(null, '', '/ord?station:%7Cslot:/Source');\n"
      + "window.niagaraWebStart_onPushHistoryState();");
    String pushed = base + "/ord?station:%7Cslot:/Source";
    await(() -> pushed.equals(v.addressTxtField.getText()));
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /** The view, recording what its browser's events make it do. */
  static class Recorder
    extends WbWebStartContentViewJX
  {
    Recorder(WbWebStartFrame frame) { super(frame); }

    @Override
    public void setCursor(Cursor c)
    {
      // Only the wait cursor counts as a start; restoring another cursor records nothing.
      if (c.getType() == Cursor.WAIT_CURSOR) { events.add("start"); }
      super.setCursor(c);
    }

    @Override
    protected void onLocationChanged(String url)
    {
      events.add("location " + url);
      super.onLocationChanged(url);
    }

    @Override
    protected void displayPageLoadFailureMessage(String err)
    {
      events.add("error");
      super.displayPageLoadFailureMessage(err);
    }

    @Override
    protected void browserLoadHtmlString(String content)
    {
      html = content;
      super.browserLoadHtmlString(content);
    }

    @Override
    protected void pageLoaded()
    {
      // The marker goes after super, so a test that sees loaded knows the view has finished its
      // own handling.
      super.pageLoaded();
      events.add("loaded");
    }

    /**
     * Browser threads append while the test thread reads, hence the copy-on-write list and the
     * volatile html.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    volatile String html;
  }

  private static Recorder open(String url)
    throws Exception
  {
    // The one-element array carries the view out of the event-thread lambda.
    Recorder[] v = new Recorder[1];
    SwingUtilities.invokeAndWait(() -> {
      WbWebStartFrame frame = new WbWebStartFrame();
      v[0] = new Recorder(frame);
      frame.setView(v[0]);
      v[0].initView(url);
      frame.setVisible(true);
    });
    return v[0];
  }

  /** Logs the user in over the default cookie handler, which holds the browser's cookies. */
  private static void login()
    throws Exception
  {
    HttpClient c = HttpClient.newBuilder().cookieHandler(CookieHandler.getDefault()).build();
    // A 302 redirect is the expected reply to a login that succeeds.
    assertEquals(302, TestSession.login(c, "launcher", PASSWORD).statusCode());
  }

  private static JFileChooser chooser()
  {
    for (Window w : Window.getWindows())
    {
      // Only showing windows are searched, so a chooser closed by an earlier test is not returned.
      JFileChooser c = w.isShowing() ? find(w, JFileChooser.class) : null;
      if (c != null) { return c; }
    }
    return null;
  }

  private static boolean showing(Class<?> cls)
  {
    return Arrays.stream(Window.getWindows()).anyMatch(w -> cls.isInstance(w) && w.isShowing());
  }

  private static <T> T find(Container c, Class<T> cls)
  {
    for (Component k : c.getComponents())
    {
      if (cls.isInstance(k)) { return cls.cast(k); }
      // Searches nested containers depth first and returns the first match.
      T t = k instanceof Container ? find((Container)k, cls) : null;
      if (t != null) { return t; }
    }
    return null;
  }

  private static void onEdt(Runnable r)
    throws Exception
  {
    SwingUtilities.invokeAndWait(r);
  }

  private static void await(BooleanSupplier done)
    throws Exception
  {
    // Polls up to 300 times at 100 ms, about 30 seconds, then flushes the event queue so pending
    // Swing updates land before the final check.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) { Thread.sleep(100); }
    onEdt(() -> {});
    assertTrue(done.getAsBoolean());
  }

  private static final String PASSWORD = "Launcher.Pass1";
  private static String base;
}
