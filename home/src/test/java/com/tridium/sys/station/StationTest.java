package com.tridium.sys.station;

import static org.junit.Assert.*;

import com.tridium.sys.Console;
import com.tridium.sys.Nre;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BIService;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;

import org.junit.Test;

/**
 * The station's own steps, as they follow the licence check, run on the
 * station that the build lays into the user home (NreCommandsTest sees
 * the real start refused at the check).
 */
public class StationTest
{
  /**
   * Boot, load, start services and station, propagate a link, answer the
   * console, save, quit, and read the saved file back equal.
   */
  @Test
  public void bootStartSaveQuit()
    throws Exception
  {
    Path user = TestStation.userHome();
    // the console writes to the stderr that the runtime finds at boot
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    // stderr is replaced before the boot, so the console's output lands in the copy. The Tee still
    // passes it to the real stderr, and autoflush keeps the copy current.
    System.setErr(new PrintStream(new Tee(System.err, console), true));
    TestStation.boot(user, "demo");

    BStation station = Station.station;
    assertEquals("demo", station.getStationName());
    assertTrue(station.isRunning());
    BComponent[] services = Nre.getServiceManager().getAllServices();
    // The demo station runs ten services, and each must have finished starting.
    assertEquals(10, services.length);
    for (BComponent s : services)
    {
      assertTrue(s.toString(), s.isRunning());
      ((BIService)s).whenServiceStarted().get(10, TimeUnit.SECONDS);
    }

    // the link from Source.value to Target.value
    BComponent source = (BComponent)station.get("Source");
    BComponent target = (BComponent)station.get("Target");
    source.set("value", BDouble.make(42));
    // The value is read right after the set, so the link must propagate synchronously.
    assertEquals(42, ((BDouble)target.get("value")).getDouble(), 0);

    // the console: help, version, save (as a job)
    Console c = new Console();
    c.command(new String[] { "help" });
    c.command(new String[] { "version" });
    String out = console.toString(StandardCharsets.UTF_8);
    assertTrue(out, out.contains("save      Save the station database"));
    assertTrue(out, out.contains("nre.bajaVersion:"));
    c.command(new String[] { "save" });
    // Save runs as a job, so this polls for at most 10 s until it writes the boot file.
    for (int i = 0; i < 100 && Station.lastSaveFile == null; ++i) Thread.sleep(100);
    assertEquals(Station.bootFile, Station.lastSaveFile);

    // quit is shutdown(true): the same, then System.exit, which a test cannot take
    Station.shutdown(false);
    assertFalse(station.isRunning());
    for (BComponent s : services)
    {
      assertFalse(s.toString(), s.isRunning());
      ((BIService)s).whenServiceStopped().get(10, TimeUnit.SECONDS);
    }
    assertEquals(2, Station.getBackups().length);

    // the saved file is zipped and decodes equal to the station
    File config = Station.bootFile;
    // A zip file begins with the bytes "PK". ISO-8859-1 maps each byte to one char.
    assertEquals("PK", new String(Files.readAllBytes(config.toPath()), 0, 2, StandardCharsets.ISO_8859_1));
    ValueDocDecoder d = new ValueDocDecoder(config);
    // The registry's type resolver lets the decoder find the station's types.
    d.setTypeResolver(Nre.getRegistryManager().typeResolver);
    BValue back = d.decodeDocument();
    assertEquals(bog(station), bog(back));
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /** The value in the bog format, without the slot path comments of mounted components. */
  private static String bog(BValue v)
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ValueDocEncoder e = new ValueDocEncoder(out);
    // The decoded copy is not mounted, so the slot path comments are left out on both sides for
    // the two texts to compare equal.
    e.setEncodeComments(false);
    e.encode(v);
    e.close();
    return out.toString(StandardCharsets.UTF_8);
  }

  /** Writes to a stream and keeps a copy. */
  private static final class Tee
    extends OutputStream
  {
    Tee(OutputStream a, ByteArrayOutputStream b) { this.a = a; this.b = b; }
    /**
     * Only write(int) is overridden, so OutputStream's bulk writes pass byte by byte to both
     * streams.
     */
    @Override public void write(int x) throws IOException { a.write(x); b.write(x); }
    private final OutputStream a;
    private final ByteArrayOutputStream b;
  }
}
