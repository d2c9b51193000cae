import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * The desktop web launcher: opens a window with a browser view on a station's web service.
 *
 *   java WbWebStartApp http://host:port/login
 *
 * Its parameters are system properties (-DjxbrowserLogLevel=WARNING); its words come from its
 * lexicon (lexicon/webLauncher.lexicon).
 */
public final class WbWebStartApp
{
  private WbWebStartApp()
  {
    try (InputStream in = WbWebStartApp.class.getResourceAsStream("/lexicon/webLauncher.lexicon"))
    {
      // A missing lexicon leaves every text at its default.
      if (in != null) { lexicon.load(new InputStreamReader(in, StandardCharsets.UTF_8)); }
    }
    catch (IOException e)
    {
      // A failed read is only printed, and the launcher still starts.
      e.printStackTrace();
    }
  }

  /** Opens a launcher window on the station URL given first. */
  public static void main(String[] args)
  {
    // args[0] must be given. The window is made on the event dispatch thread, as Swing requires.
    SwingUtilities.invokeLater(() -> instance().open(args[0]));
  }

  /** The launcher. */
  public static synchronized WbWebStartApp instance()
  {
    // Synchronized, so every thread gets the one instance.
    if (instance == null) { instance = new WbWebStartApp(); }
    return instance;
  }

  /**
   * Opens a window whose view loads the URL; the first URL opened is the launcher's codebase.
   * Runs on the event dispatch thread.
   */
  WbWebStartContentView open(String url)
  {
    try
    {
      if (codeBase == null) { codeBase = new URL(new URL(url), "/"); }
    }
    catch (MalformedURLException e)
    {
      // A malformed URL leaves the codebase null, and the window still opens.
      e.printStackTrace();
    }
    WbWebStartFrame frame = new WbWebStartFrame();
    WbWebStartContentView view = new WbWebStartContentViewJX(frame);
    frame.setView(view);
    view.initView(url);
    frame.setVisible(true);
    return view;
  }

  /** The root URL of the station that the launcher was opened on; null before. */
  URL getCodeBase()
  {
    return codeBase;
  }

  /** A parameter: the system property of that name, or the default. */
  String getParameter(String name, String def)
  {
    // The property is read again on each call.
    return System.getProperty(name, def);
  }

  /** The text of a key of the launcher's lexicon, or the default. */
  String getLexString(String key, String def)
  {
    return lexicon.getProperty(key, def);
  }

  private static WbWebStartApp instance;

  private final Properties lexicon = new Properties();
  private URL codeBase;
}
