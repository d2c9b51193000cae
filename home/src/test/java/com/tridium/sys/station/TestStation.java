package com.tridium.sys.station;

import com.tridium.nre.util.FileLock;
import com.tridium.sys.Nre;
import com.tridium.util.CommandLineArguments;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.baja.sys.BStation;

/**
 * A station started behind the licence check: the runtime boots on a copy of
 * the user home that the build lays out, and the station's own steps run in
 * Station.bootStation's order after checkLicense(). One station a JVM: the
 * tests that need it share it.
 */
public final class TestStation
{
  private TestStation() {}

  /**
   * The demo station, started on a copy of target/user in a temporary folder
   * on the first call; later calls answer the same station.
   */
  public static synchronized BStation boot()
    throws Exception
  {
    if (!booted)
    {
      boot(userHome(), "demo");
      // Set only after the boot returns, so a boot that throws is tried again by the next call.
      booted = true;
    }
    // The station started last, which is a new one after a shutdown and start().
    return Station.station;
  }

  /**
   * Boots the runtime on the given user home and starts its station of that name.
   */
  public static BStation boot(Path user, String name)
    throws Exception
  {
    // Both homes must be set before Nre.boot reads them; the relative path resolves against the
    // working directory.
    System.setProperty("niagara.home", new File("target/home").getAbsolutePath());
    System.setProperty("niagara.user.home", user.toString());
    Nre.args = new CommandLineArguments(new String[] { "com.tridium.sys.station.Station", name });
    if (!Nre.boot()) throw new IllegalStateException("Cannot boot");
    return start();
  }

  /**
   * Starts the station of the booted runtime: the steps after checkLicense(),
   * in bootStation's order; again after a shutdown, as a new start would.
   */
  public static BStation start()
    throws Exception
  {
    Station.bootFile = new File(Nre.protectedStationHome, "config.bog");
    Station.bootFileLock = FileLock.lock(Station.bootFile);
    // Engines stay suspended from before the load until restoreComplete is set, as in bootStation.
    Nre.getEngineManager().suspend();
    Station.loadStation(Station.bootFile);
    Nre.loadPlatform();
    Station.initDataRecoveryService();
    Station.initServices();
    Station.space.fw(105, Boolean.FALSE, null, null, null);
    Station.startStation();
    Station.restoreComplete = true;
    Nre.getEngineManager().resume();
    return Station.station;
  }

  /**
   * A copy of target/user in a temporary folder, whose demo station's web
   * service listens on a free port, {@link #webPort}.
   */
  public static Path userHome()
    throws Exception
  {
    Path user = Files.createTempDirectory("user");
    copy(Paths.get("target/user"), user);
    try (ServerSocket s = new ServerSocket(0))
    {
      webPort = s.getLocalPort();
    }
    Path bog = user.resolve("stations/demo/config.bog");
    // The demo's web port is written as v="8080"; with port 53412 it becomes v="53412".
    Files.writeString(bog, Files.readString(bog).replace("v=\"8080\"", "v=\"" + webPort + "\""));
    return user;
  }

  /** The port of the demo station's web service in the last {@link #userHome()}. */
  public static int webPort;

  private static boolean booted;

  /** Copies a folder tree. */
  public static void copy(Path from, Path to)
    throws Exception
  {
    try (Stream<Path> s = Files.walk(from))
    {
      // Files.walk gives a folder before its contents and starts with from itself, whose relative
      // path is empty, so to is reached first.
      for (Path p : (Iterable<Path>)s::iterator)
      {
        // Resolved from the string, since Path.resolve(Path) rejects a path of another file
        // system.
        Path q = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(q);
        else Files.copy(p, q);
      }
    }
  }
}
