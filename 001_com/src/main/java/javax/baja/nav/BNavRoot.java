/*
 * Holds the single top-level navigation container, reachable through the root: ord, and acts as
 * the event hub for the whole nav tree. Containers send their NavEvents here, and fireNavEvent
 * logs each one at FINE and delivers it to every registered listener. The listener list is guarded
 * by its own lock, while delivery works on a copy taken under that lock.
 */
package javax.baja.nav;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

public final class BNavRoot
  extends BNavContainer
{

//////////////////////////////////////////////////////////////////
// Singleton
//////////////////////////////////////////////////////////////////

  private BNavRoot()
  {
    super("root", LexiconText.make("baja", "nav.root"));
  }

  public BOrd getNavOrd()
  {
    return BRootScheme.ORD;
  }

  public NavListener[] getNavListeners()
  {
    synchronized (listeners)
    {
      return listeners.toArray(new NavListener[listeners.size()]);
    }
  }

  /**
   * Listeners are compared by identity, so adding the same object twice registers it only once.
   */
  public void addNavListener(NavListener listener)
  {
    synchronized (listeners)
    {
      for (int i=0; i<listeners.size(); ++i)
        if (listeners.get(i) == listener) return;
      listeners.add(listener);
    }
  }

  /**
   * Removes only the first identical entry, which is the only one since add rejects duplicates.
   */
  public void removeNavListener(NavListener listener)
  {
    synchronized (listeners)
    {
      for (int i=0; i<listeners.size(); ++i)
        if (listeners.get(i) == listener)
        { listeners.remove(i); break; }
    }
  }

  /**
   * Working from a snapshot lets listeners add or remove listeners during delivery. A listener
   * that throws is printed and skipped, so the remaining listeners still get the event.
   */
  public void fireNavEvent(NavEvent event)
  {
    if (eventLogger.isLoggable(Level.FINE))
      eventLogger.fine(event.toString());

    NavListener[] ls = getNavListeners();
    for (int i=0; i<ls.length; ++i)
    {
      try
      {
        ls[i].navEvent(event);
      }
      catch(Throwable e)
      {
        e.printStackTrace();
      }
    }
  }

  static final Logger eventLogger = Logger.getLogger("nav.event");

  public static final BNavRoot INSTANCE = new BNavRoot();

//////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavRoot.class);

  /**
   * Use a fixed icon for the root.
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon;

  static
  {
    BLocalHost.INSTANCE.getHostname();
    icon = BIcon.std("planet.png");
  }

//////////////////////////////////////////////////////////////////
// Spy
//////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out)
    throws Exception
  {                          
    super.spy(out);                

    NavListener[] ls = getNavListeners();

    out.startTable(false);
    out.trTitle("Listeners", 1);
    for (int i=0; i<ls.length; ++i)
      out.tr(ls[i]);
    out.endTable();
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  List<NavListener> listeners = new ArrayList<NavListener>();

}
