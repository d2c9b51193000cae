package com.tridium.sys.station;

import static org.junit.Assert.*;

import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.sys.Nre;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Data recovery on the station "recovery" (the demo station with the file stand-in of the
 * recovery service): the station's first life runs in a JVM of its own, changes the station and
 * halts without a save; the station loaded again in this JVM gets the changes back. Nre.boot runs
 * once a JVM, so the second start needs a JVM of its own.
 */
public class DataRecoveryTest
{
  /**
   * Changes made after the last save come back at the next load, and the save after the restore
   * drops the records; changes that the recorder's rules skip do not come back.
   */
  @Test
  public void changesComeBackAfterStopWithoutSave()
    throws Exception
  {
    Path user = tmp.newFolder("user").toPath();
    // The test works on a copy, so the build's user home keeps no recovery records.
    TestStation.copy(Paths.get("target/user"), user);
    File log = tmp.newFile("first.log");
    // The first life needs a JVM of its own, because Nre.boot runs once per JVM. It gets the same
    // classpath and is handed the copied user home.
    Process p = new ProcessBuilder(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), FirstLife.class.getName(), user.toString())
      .redirectErrorStream(true).redirectOutput(log).start();
    // A hung first life is killed after two minutes, so the test fails instead of hanging.
    boolean ended = p.waitFor(2, TimeUnit.MINUTES);
    if (!ended) p.destroyForcibly();
    // The log is read before the asserts, so every failure message carries the first life's
    // output.
    String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    assertTrue(out, ended);
    assertEquals(out, 0, p.exitValue());

    // Booting the same user home again finds the records the first life left and restores them.
    BStation station = TestStation.boot(user, "recovery");
    BComponent source = (BComponent)station.get("Source");
    BComponent target = (BComponent)station.get("Target");
    assertEquals(42, ((BDouble)source.get("value")).getDouble(), 0);
    assertEquals(BString.make("kept"), target.get("note"));
    // This flag is set only when the boot restored something, so it proves the changes came from
    // the records.
    assertTrue(Station.saveAfterRestore);

    // not recorded: a transient slot, a change in the skip context
    assertNull(target.get("scratch"));
    assertNull(target.get("skipped"));

    // bootStation saves after a restore; the save drops the records
    BIDataRecoveryService drs = Nre.getServiceManager().getActiveDataRecoveryService();
    assertTrue(drs.hasRecoveryData());
    Station.saveAsync(null);
    // The save is asynchronous, so this polls for at most 100 × 100 ms = 10 s.
    for (int i = 0; i < 100 && Station.lastSaveFile == null; ++i) Thread.sleep(100);
    assertEquals(Station.bootFile, Station.lastSaveFile);
    assertFalse(drs.hasRecoveryData());
  }

////////////////////////////////////////////////////////////////
// First life
////////////////////////////////////////////////////////////////

  /**
   * Starts the station "recovery" in the given user home, changes it and halts without a save.
   */
  public static final class FirstLife
  {
    public static void main(String[] args)
    {
      int code = 0;
      try
      {
        BStation station = TestStation.boot(Paths.get(args[0]), "recovery");
        BComponent source = (BComponent)station.get("Source");
        BComponent target = (BComponent)station.get("Target");
        source.set("value", BDouble.make(42));
        target.add("note", BString.make("kept"));
        target.add("scratch", BString.make("lost"), Flags.TRANSIENT);
        // Made in the recorder's skip context, so no record is written and the slot must be
        // missing after the restore.
        target.add("skipped", BString.make("lost"), 0, null, BDataRecoveryComponentRecorder.SKIP_CRITICAL_CX);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        code = 1;
      }
      // halt skips shutdown hooks, so the station is not saved on the way out and the changes
      // exist only as recovery records. Code 1 reports any failure above.
      Runtime.getRuntime().halt(code);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
}
