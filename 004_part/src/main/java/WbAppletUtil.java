import java.io.File;
import java.net.URL;

/**
 * Where the web launcher keeps its data on this computer.
 */
final class WbAppletUtil
{
  private WbAppletUtil() {}

  /**
   * The launcher's user home for the station of a codebase: webLauncher/&lt;host&gt;_&lt;port&gt;
   * in the user's home folder (webLauncher/&lt;host&gt; for the scheme's own port).
   */
  static File getNiagaraUserHome(URL codebase)
  {
    String name = codebase.getHost() + (codebase.getPort() == -1 ? "" : "_" + codebase.getPort());
    return new File(new File(System.getProperty("user.home"), "webLauncher"), name);
  }
}
