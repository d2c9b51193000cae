package javax.baja.virtual;

import static org.junit.Assert.*;

import com.tridium.sys.station.TestStation;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BStation;
import javax.baja.sys.Flags;
import javax.baja.sys.Subscriber;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Virtual components in the virtual space of a gateway in the running
 * station: they resolve through "virtual:" and leave the space once no
 * longer used.
 */
public class VirtualJobs
{
  static
  {
    // a short cache life, read when the virtual cache first loads
    System.setProperty("niagara.virtual.cache.maxLifeDefault", "1000");
  }

  @BeforeClass public static void boot() throws Exception { station = TestStation.boot(); }

  /**
   * A virtual component resolves by its "virtual:" nav ord below the
   * gateway; once unsubscribed and idle it is removed, while a subscribed
   * one and the parent of a subscribed one stay.
   */
  @Test
  public void virtualResolvesAndIsDropped()
    throws Exception
  {
    // the smallest gateway, as a driver module would make it; it has no
    // type of its own, so it answers the type of BVirtualGateway
    BVirtualGateway gw = new BVirtualGateway() {};
    // Transient, so the gateway is not saved with the station.
    station.add("VirtualJobsGw", gw, Flags.TRANSIENT);
    BComponent root = gw.getVirtualSpace().getRootComponent();
    BVirtualComponent point = new BVirtualComponent();
    BVirtualComponent folder = new BVirtualComponent();
    BVirtualComponent kept = new BVirtualComponent();
    // "$20" is the escape of a space in a slot name, so this component's ord ends in "/a b".
    root.add("a$20b", point);
    root.add("f", folder);
    folder.add("k", kept);

    BOrd ord = point.getNavOrd();
    assertEquals("local:|station:|slot:/VirtualJobsGw|virtual:/a b", ord.toString());
    assertSame(point, ord.get());
    assertSame(point, BOrd.make("station:|slot:/VirtualJobsGw|virtual:/a b").get());
    assertSame(kept, BOrd.make("station:|slot:/VirtualJobsGw|virtual:/f/k").get());
    assertSame(gw.getVirtualSpace(), BOrd.make("station:|slot:/VirtualJobsGw|virtual:").get());

    Subscriber sub = new Subscriber() { public void event(BComponentEvent e) {} };
    sub.subscribe(point);
    sub.subscribe(kept);
    long life = VirtualCacheCallbacks.MAX_CACHE_LIFE.getMillis();
    // Waits one full cache life plus a margin, which a subscribed component must outlast.
    Thread.sleep(life + 2000);
    assertSame(point, root.get("a$20b"));
    assertTrue(point.isRunning());

    sub.unsubscribe(point);
    // Polls every 100 ms for at most two lives plus 5 s (7000 ms for a 1000 ms life).
    for (long t = 0; t < 2 * life + 5000 && root.get("a$20b") != null; t += 100) Thread.sleep(100);
    assertNull(root.get("a$20b"));
    assertFalse(point.isRunning());
    // Never subscribed, yet kept as the parent of the subscribed "k".
    assertSame(folder, root.get("f"));
    assertSame(kept, folder.get("k"));
    sub.unsubscribeAll();
    station.remove("VirtualJobsGw");
  }

  private static BStation station;
}
