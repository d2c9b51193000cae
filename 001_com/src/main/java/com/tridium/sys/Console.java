/*
 * Runs an interactive command console on its own thread. It reads a line, splits it into
 * whitespace-separated tokens and dispatches on the first token. The run loop prints a "niagara>"
 * prompt only after ready() has been called, and handles one command per pass for as long as the
 * VM lives. Output goes through the runtime's StdoutManager direct-print methods, which are
 * fetched under doPrivileged. The commands reach station save and shutdown, thread dumps, garbage
 * collection, heap figures, the platform daemon session, module sync and the test watcher.
 */
package com.tridium.sys;

import com.tridium.sys.module.ModuleManager;
import com.tridium.sys.module.NModule;
import com.tridium.sys.registry.NRegistry;
import com.tridium.sys.station.Station;
import com.tridium.sys.stdout.StdoutManager;
import com.tridium.sys.test.TestWatcher;
import com.tridium.util.ArrayUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.Sys;

/**
 * Console implements the user console based REPL.
 */
public
class Console
  extends Thread
{
  ///////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////

  public Console()
  {
    // Wraps the process standard input and output; the two-argument constructor runs first, and
    // only then is the StdoutManager fetched.
    this(new BufferedReader(new InputStreamReader(System.in)),
         new PrintWriter(System.out));

    stdoutManager = AccessController.doPrivileged(new PrivilegedAction<StdoutManager>() {
              @Override
              public StdoutManager run() {
                return Nre.getStdoutManager();
              }
          });

  }

  public Console(BufferedReader in, PrintWriter out)
  {
    super("Nre:Console");
    this.in = in;
    this.out = out;
    // With the daemonspawn option, readLine polls for input instead of blocking.
    noBlock = Nre.args.hasOption("daemonspawn");
  }

  ///////////////////////////////////////////////////////////
  // Commands
  ///////////////////////////////////////////////////////////

  public void usage()
  {
    stdoutManager.directPrintln("");
    stdoutManager.directPrintln("Niagara Runtime Environment Console");
    stdoutManager.directPrintln("  help      Display this list of commands");
    stdoutManager.directPrintln("  version   Display version");
    stdoutManager.directPrintln("  save      Save the station database");
    stdoutManager.directPrintln("  quit      Quit with orderly shutdown");
    stdoutManager.directPrintln("  kill      Exit VM without an orderly shutdown");
    stdoutManager.directPrintln("  threads   Produce a VM thread dump");
    stdoutManager.directPrintln("  gc        Force a garbage collection cycle");
    stdoutManager.directPrintln("  heap      Display heap usage");
    stdoutManager.directPrintln("");
  }

  public void save()
  {
    try
    {
      // Failures are printed rather than thrown, so a failed save leaves the console loop running.
      Station.saveAsync(null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void quit()
  {
    log.info("Quit");
    try
    {
      // Asks the station for an orderly shutdown, and the console thread keeps looping until the
      // VM exits.
      Station.shutdown(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void kill()
  {
    log.info("Killed");
    // The writer is flushed first because System.exit skips any orderly shutdown, and buffered
    // output would otherwise be lost.
    out.flush();
    System.exit(0);
  }

  public void dumpThreads()
  {
    NreLib.dumpThreads();
  }

  public void dumpHeap()
  {
    // The figures come from the JVM heap and are integer-divided to kilobytes. For example,
    // 268435456 total and 67108864 free bytes print 262144kb, 65536kb and 196608kb used.
    long total = Runtime.getRuntime().totalMemory() / 1024;
    long free = Runtime.getRuntime().freeMemory() / 1024;
    stdoutManager.directPrintln("totalMemory: " + total + "kb");
    stdoutManager.directPrintln("freeMemory:  " + free + "kb");
    stdoutManager.directPrintln("usedMemory:  " + (total-free) + "kb");
  }

  public static void version()
  {
    // The method is static, so it cannot use the instance stdoutManager and looks up its own
    // manager under doPrivileged.
    final StdoutManager manager = AccessController.doPrivileged(new PrivilegedAction<StdoutManager>() {
              @Override
              public StdoutManager run() {
                return Nre.getStdoutManager();
              }
          });
    manager.directPrintln("");
    manager.directPrintln("Niagara Runtime Environment");

    // System properties are read inside doPrivileged; a property that is not set prints as "null".
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
              @Override
              public Void run() {

                manager.directPrintln("  java.version:              " + System.getProperty("java.version"));
                manager.directPrintln("  java.vendor:               " + System.getProperty("java.vendor"));
                manager.directPrintln("  java.vm.name:              " + System.getProperty("java.vm.name"));
                manager.directPrintln("  java.vm.version:           " + System.getProperty("java.vm.version"));
                manager.directPrintln("  java.home:                 " + System.getProperty("java.home"));
                manager.directPrintln("  niagara.home:              " + System.getProperty("niagara.home"));
                manager.directPrintln("  niagara.user.home:         " + System.getProperty("niagara.user.home"));
                manager.directPrintln("  niagara.platform.provider: " + System.getProperty("niagara.platform.provider"));
                return null;
              }
          });

    manager.directPrintln("  nre.hostId:                " + Nre.getHostId());
    manager.directPrintln("  nre.hostModel:             " + Nre.getHostModel());
    ModuleManager moduleManager = AccessController.doPrivileged(new PrivilegedAction<ModuleManager>() {
              @Override
              public ModuleManager run() {
                return Nre.getModuleManager();
              }
          });
    // The baja module, loaded with the rt profile, supplies the version and vendor lines.
    NModule module = moduleManager.loadModule("baja", RuntimeProfile.rt);
    manager.directPrintln("  nre.bajaVersion:           " + module.getBajaVersion());
    manager.directPrintln("  nre.vendor:                " + module.getVendor());
    manager.directPrintln("  nre.vendorVersion:         " + module.getVendorVersion());
  }

  public void command(String[] args) throws Exception
  {
    // The name is trimmed and lower-cased, so "HELP" runs help. The empty token that read returns
    // for a blank line or end of input does nothing.
    String name = args[0].trim().toLowerCase();
    if (name.length() == 0) return;
    switch(name)
    {
      case "help":        usage(); break;
      case "version":     version(); break;
      case "save":        save(); break;
      case "quit":        quit(); break;
      case "kill":        kill(); break;
      case "threads":     dumpThreads(); break;
      case "gc":          stdoutManager.directPrintln("Running gc"); System.gc(); break;
      case "heap":        dumpHeap(); break;
      case "resetdaemon": Nre.getPlatform().resetLocalDaemonSession(); break;
      case "syncmodules": ((NRegistry)Sys.getRegistry()).syncModules(); break;
      // Both test commands pass TestWatcher the result of ArrayUtil.removeOne(args, 0).
      case "settestargs": TestWatcher.getInstance().setTestArgs(ArrayUtil.removeOne(args, 0)); break;
      case "runtests":    TestWatcher.getInstance().runTests(ArrayUtil.removeOne(args, 0)); break;
      // An unknown name is echoed and then followed by the full command list.
      default:  stdoutManager.directPrint("Invalid command: ");
                stdoutManager.directPrint(name);
                stdoutManager.directPrintln("");
                usage();
    }
  }

  ///////////////////////////////////////////////////////////
  // Loop
  ///////////////////////////////////////////////////////////

  String[] read()
  {
    // readLine never returns null, so this always yields at least one token; for an empty line,
    // split gives a single empty string, which command ignores.
    String line = readLine();
    // trim so leading whitespace doesn't produce an empty first token
    return line.trim().split("\\s+");
  }

  public String readLine()
  {
    String line = null;
    try
    {
      // In no-block mode, in.ready() is polled every 200 ms, so the thread sleeps instead of
      // blocking inside in.readLine.
      if (noBlock)
      {
        while(!in.ready())
          try { Thread.sleep(200); } catch (Exception e) {}
      }
      line = in.readLine();
    }
    catch (Exception e)
    {
    }

    // A null line covers both end of input and any exception swallowed above.
    if (line == null)
    {
      // The pause keeps the run loop from spinning at full speed once input is closed, since every
      // pass would then get an empty line.
      try { Thread.sleep(200); } catch (Exception e) {}
      return "";
    }
    else
    {
      return line;
    }

  }

  public void ready()
  {
    // Until this is called the loop reads without prompting; this call prints the first prompt,
    // and after that the loop prints one before each read.
    ready = true;
    prompt();
  }

  public void run()
  {
    // isAlive is a final true, so the loop ends only when the VM exits.
    while (isAlive)
    {
      try
      {
        // print prompt once the console is ready
        if (ready)
          prompt();

        // process command
        command(read());
      }
      catch (Throwable e)
      {
        // Any Throwable from a command is logged, and the loop goes on to the next line.
        log.log(Level.SEVERE,"Command failed", e);
      }
    }
  }

  private void prompt()
  {
    // No newline is printed, so an explicit flush is needed for the prompt to appear.
    stdoutManager.directPrint("niagara>");
    stdoutManager.directFlush();
  }



  ///////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////

  private StdoutManager stdoutManager;
  private final Logger log = Logger.getLogger("console");
  private final PrintWriter out;
  private final BufferedReader in;
  private final boolean isAlive = true;
  private final boolean noBlock;
  private boolean ready = false;
}
