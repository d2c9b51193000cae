package javax.baja.web;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * WebDev is a switch of the web development mode, by name: the switch
 * {@code js} is on when the system property {@code niagara.webdev.js} is
 * true.
 */
public final class WebDev
{
  private WebDev(String name)
  {
    this.name = name;
  }

  /**
   * The switch of the given name.
   */
  public static WebDev get(String name)
  {
    return new WebDev(name);
  }

  /**
   * Is the switch on?
   */
  public boolean isEnabled()
  {
    // Read on every call, so a changed property takes effect at once. Privileged, so a caller
    // without property permission can still read it.
    return AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> Boolean.getBoolean("niagara.webdev." + name));
  }

  private final String name;
}
