package com.tridium.sys;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The commands of the start script, run as the user runs them (../nre from home/), with their
 * output (stdout and stderr together) and exit code.
 */
public class NreCommandsTest
{
  /**
   * Runs ../nre with the arguments, checks its exit code (the
   * code's int, as the shell's byte) and returns its output.
   */
  static String nre(int code, String... args) throws Exception
  {
    String[] cmd = new String[args.length + 1];
    cmd[0] = "../nre";
    System.arraycopy(args, 0, cmd, 1, args.length);
    // Merging stderr into stdout keeps both in one string, in the order they were written.
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    Process p = pb.start();
    // Reading all of the output before waitFor lets the script finish even when its output is
    // larger than the pipe holds.
    String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
    // waitFor returns the status as 0 to 255, and the byte cast turns it back to the signed code
    // the script exits with: a status of 249 becomes -7, which is why callers pass negative codes.
    assertEquals(out, code, (byte)p.waitFor());
    return out;
  }

  static String ok(String... args) throws Exception
  {
    return nre(0, args);
  }

  @Test
  public void infoCommands() throws Exception
  {
    String id = ok("-hostid").trim();
    assertTrue(id, id.matches("HostId: \\S+"));
    String s = ok("-version");
    // substring(8) drops "HostId: ", leaving just the id that -version must show.
    assertTrue(s, s.contains("nre.hostId:                " + id.substring(8)));
    assertTrue(s, s.contains("nre.bajaVersion:   1.0.0"));
    s = ok("-props");
    // Tests run from home/, so target/home resolves under it.
    assertTrue(s, s.contains("niagara.home = " + new File("target/home").getAbsolutePath()));
    s = ok();
    assertTrue(s, s.contains("usage:") && s.contains("-buildreg"));
  }

  @Test
  public void registryIsBuiltThenReused() throws Exception
  {
    assertTrue(ok("-buildreg").contains("Rebuilt: "));
    String s = ok("-modules:baja*");
    assertTrue(s, s.contains("Up-to-date"));
    assertTrue(s, s.matches("(?s).*\\nbaja +Local +1\\.0\\.0\\n.*"));
    assertFalse(s, s.contains("hx-rt"));
  }

  @Test
  public void keyRing() throws Exception
  {
    File dir = Files.createTempDirectory("km").toFile();
    ok("-km", dir.getPath(), ".km");
    byte[] ring = Files.readAllBytes(new File(dir, ".kr").toPath());
    assertTrue(new File(dir, ".km").isFile());
    ok("-km", dir.getPath(), ".km");
    assertArrayEquals(ring, Files.readAllBytes(new File(dir, ".kr").toPath()));
    // a key ring that fails its check is made anew
    Files.write(new File(dir, ".kr").toPath(), new byte[] { 1, 2, 3 });
    ok("-km", dir.getPath(), ".km");
    assertTrue(new File(dir, ".kr").length() > 3);
  }

  @Test
  public void noLicenceIsValid() throws Exception
  {
    String s = ok("-licenses");
    assertTrue(s, s.contains("Licenses (node-locked)\n  none") && s.contains("Features\n  none"));
    s = nre(-7, "-watch");
    assertTrue(s, s.contains("A developer license is required to run the NRE in watch mode"));
    // every class run through nre stops at the same check; the station's real start stands for them
    s = nre(-3, "com.tridium.sys.station.Station", "demo");
    assertTrue(s, s.contains("Cannot boot") && s.contains("FeatureNotLicensedException: tridium.nre"));
    // the boot makes the certificate manager (outside a station) and the cryptography spy page
    assertFalse(s, s.contains("platCrypto:") || s.contains("platform cryptography"));
  }

  @Test
  public void testheapEndsAtTheHeapLimit() throws Exception
  {
    // With the heap limited to 48 MB, the allocation loop must stop with OutOfMemoryError before
    // it reports 48MB.
    String s = nre(-7, "-@Xmx48m", "-testheap");
    assertTrue(s, s.contains("Test Heap") && s.contains("Alloc 0MB") && s.contains("OutOfMemoryError"));
    assertFalse(s, s.contains("Alloc 48MB"));
  }
}
