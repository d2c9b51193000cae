package javax.baja.sync;

import static org.junit.Assert.*;

import com.tridium.sys.station.Station;
import com.tridium.sys.station.TestStation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.space.TrapCallbacks;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Context;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sync: a change made in the station is trapped into a SyncBuffer (a
 * Transaction of the station's space), crosses as the encoded buffer, and
 * is decoded and committed into a second space that holds a copy of the
 * component; an edit of that space, trapped by its callbacks, comes back
 * the same way. The buffer is the wire: a remote station over fox is not here.
 */
public class SyncJobs
{
  /**
   * Each test boots again itself; the call here only makes sure the station runs before any of
   * them.
   */
  @BeforeClass public static void boot() throws Exception { TestStation.boot(); }

  /**
   * A set and an add under a station transaction reach the copy in the
   * second space, and the added component starts in the station once the
   * transaction ends; a set on the copy reaches the station.
   */
  @Test
  public void stationChangeReachesSecondSpace()
    throws Exception
  {
    BStation station = TestStation.boot();
    BComponent c = new BComponent();
    c.add("value", BDouble.make(1));
    station.add("SyncJobsSource", c);

    // the second space holds the component as the wire carries it, handle and all
    Mirror mirror = new Mirror();
    // The component goes over as an encoded document and is decoded as the mirror's root, so the
    // copy is a separate object.
    mirror.setRootComponent((BComponent)decodeValue(encodeValue(c)));
    BComponent copy = mirror.getRootComponent();
    // Equal handles are what let the edits decoded from the station's buffer find the copy.
    assertEquals(c.getHandle(), copy.getHandle());

    // station to second space: the transaction traps the edits until it ends
    Context tx = Transaction.start(c, null);
    c.set("value", BDouble.make(42), tx);
    BComponent kid = new BComponent();
    kid.add("note", BString.make("hi"));
    c.add("kid", kid, tx);
    // Inside the transaction the set is only trapped, so the station still shows the old value
    // until the transaction ends.
    assertEquals(1, ((BDouble)c.get("value")).getDouble(), 0);
    SyncBuffer in = new SyncBuffer(mirror, false);
    // The transaction context is itself the SyncBuffer that holds the trapped set and add.
    in.decode(decoder(encode((SyncBuffer)tx)));
    in.commit(Context.commit); // as the station's echo: not trapped again by the proxy
    // Ending the transaction applies the edits to the station and starts the added component, as
    // the checks below show.
    Transaction.end(c, tx);
    assertEquals(42, ((BDouble)c.get("value")).getDouble(), 0);
    assertEquals(42, ((BDouble)copy.get("value")).getDouble(), 0);
    assertEquals("hi", ((BComponent)copy.get("kid")).get("note").toString());
    assertTrue(kid.isRunning());

    // second space to station: its trap keeps the edit for the station
    copy.set("value", BDouble.make(7));
    // The mirror is a proxy space, so the set is trapped into mirror.out and the copy keeps 42.
    assertEquals(42, ((BDouble)copy.get("value")).getDouble(), 0);
    SyncBuffer back = new SyncBuffer(Station.space, false);
    back.decode(decoder(encode(mirror.out)));
    // Only the station changes here; nothing carries the 7 back to the copy, which still shows 42.
    back.commit();
    assertEquals(7, ((BDouble)c.get("value")).getDouble(), 0);
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /** The buffer as it goes on the wire. */
  private static byte[] encode(SyncBuffer buffer)
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    SyncEncoder e = new SyncEncoder(out, null);
    buffer.encode(e);
    // The encoder is closed before the bytes are taken, so the array holds all it wrote.
    e.close();
    return out.toByteArray();
  }

  private static SyncDecoder decoder(byte[] bytes)
    throws Exception
  {
    return new SyncDecoder(new ByteArrayInputStream(bytes), null);
  }

  private static byte[] encodeValue(BComponent c)
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    SyncEncoder e = new SyncEncoder(out, null);
    e.encodeDocument(c);
    e.close();
    return out.toByteArray();
  }

  private static Object decodeValue(byte[] bytes)
    throws Exception
  {
    return decoder(bytes).decodeDocument();
  }

  /** A second space, as a client's proxy of the station: its edits are trapped into a buffer. */
  static final class Mirror
    extends BComponentSpace
  {
    Mirror() { super("mirror", null, BOrd.make("mirror:")); }
    /**
     * Being a proxy space is what makes edits of the copy go to the trap instead of being applied.
     */
    @Override public boolean isProxyComponentSpace() { return true; }
    @Override public TrapCallbacks getTrapCallbacks() { return trap; }
    final SyncBuffer out = new SyncBuffer(this, false);
    final TrapToSyncBuffer trap = new TrapToSyncBuffer()
    {
      @Override public SyncBuffer getBuffer() { return out; }
    };
  }
}
