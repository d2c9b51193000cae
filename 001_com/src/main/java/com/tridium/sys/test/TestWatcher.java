/*
 * Reruns the test suite whenever the installed modules change. start watches the modules directory
 * under the Niagara home, without descending into subdirectories, for create, delete and modify
 * events. Each event marks a shared dirty flag and submits a job to a single-thread executor, and
 * that job keeps resyncing registry modules until the flag stays clear. It then reflectively calls
 * TestRunner.runTests from the test module with the arguments stored by setTestArgs. The
 * executor's one-slot queue with a discard-oldest policy collapses a burst of events into at most
 * one waiting run.
 */
package com.tridium.sys.test;

import com.tridium.sys.Nre;
import com.tridium.sys.registry.NRegistry;
import com.tridium.util.CommandLineArguments;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;

public class TestWatcher
{
  private static TestWatcher INSTANCE;
  private TestWatcher() {}
  public static TestWatcher getInstance() {
    // The single instance is created lazily on the first call.
    return INSTANCE == null ? INSTANCE = new TestWatcher() : INSTANCE;
  }

  /**
   * Stores the arguments used by the no-argument runTests and by every watcher-triggered run, and
   * echoes them on one line.
   */
  public void setTestArgs(String... testArgs)
  {
    this.testArgs = testArgs;
    System.out.println("Tests will be run with the following arguments:");
    for (String testArg : testArgs)
    {
      System.out.print(" ");
      System.out.print(testArg);
    }
    System.out.println();
  }

  public void runTests()
  {
    // Does nothing until setTestArgs has been called.
    if (testArgs != null)
    {
      runTests(testArgs);
    }
  }

  public void runTests(String... args)
  {
    final long timeStart = new Date().getTime();

    // An empty argument list falls back to the stored arguments.
    if (args.length == 0)
    {
      args = testArgs;
    }

    try
    {
      runTests(new CommandLineArguments(args));
      System.out.println("Test run completed in " + (new Date().getTime() - timeStart) + "ms.");
    }
    catch (Exception e)
    {
      // Any reflective or loading failure is rethrown wrapped in a BajaRuntimeException, so the
      // elapsed-time message is printed only after a successful run.
      throw new BajaRuntimeException(e);
    }
  }

  public void start()
  {
    if (watcher != null)
    {
      // A second call closes the previous watch service first, which ends its event thread.
      watcher.stop();
    }
    watcher = new DirectoryWatcher();
    watcher.addModifyHandler(path -> {
      // The flag is set before the job is queued, so a job that is already waiting still sees this
      // change.
      dirtyMonitor.setDirty(true);
      // Only one job runs and one waits; for example, if three events arrive while a run is in
      // progress, discard-oldest keeps only the last queued job, which then runs once.
      testRunExecutor.execute(() -> {
        // An earlier job's sync loop may already have cleared the flag.
        if (!dirtyMonitor.isDirty())
        {
          // an earlier run already picked up these changes
          return;
        }
        System.out.println("modified: " + path + ", running tests");
        // Changes that arrive during a sync set the flag again, so syncing repeats until a pass
        // sees no new modification.
        while (dirtyMonitor.isDirty()) {
          dirtyMonitor.setDirty(false);
          ((NRegistry)Sys.getRegistry()).syncModules();
        }
        runTests();
      });
    });
    watcher.start();
  }

  /**
   * The boolean argument is always true here, and the Class object passed as the receiver is
   * ignored when the target method is static.
   */
  private void runTests(CommandLineArguments args)
    throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
  {
    // TestRunner is loaded reflectively from the test module
    getTestRunnerClass()
      .getDeclaredMethod("runTests", CommandLineArguments.class, boolean.class)
      .invoke(getTestRunnerClass(), args, true);
  }

  private Class<?> getTestRunnerClass()
    throws ClassNotFoundException
  {
    // Loaded by name from the module called "test" on every call, so it resolves against the
    // currently loaded module.
    return Sys.loadModule("test").loadClass("javax.baja.test.TestRunner");
  }

  private DirectoryWatcher watcher;
  private String[] testArgs;
  /**
   * One worker thread and a queue of capacity one; the discard policy replaces the waiting job
   * instead of rejecting new ones.
   */
  private ThreadPoolExecutor testRunExecutor = new ThreadPoolExecutor(
    1, 1,
    0, TimeUnit.SECONDS,
    new ArrayBlockingQueue<>(1),
    new ThreadPoolExecutor.DiscardOldestPolicy());
  /**
   * Static and synchronized because the watcher callbacks and the executor thread read and write
   * it concurrently.
   */
  private static final ModulesDirtyMonitor dirtyMonitor = new ModulesDirtyMonitor();

  private static class ModulesDirtyMonitor
  {
    synchronized boolean isDirty()
    {
      return dirty;
    }

    synchronized void setDirty(boolean dirty)
    {
      this.dirty = dirty;
    }

    private boolean dirty;
  }

  private static class DirectoryWatcher
  {
    private void register(Path dir)
      throws IOException
    {
      // The key is mapped to its directory because watch events report only names relative to that
      // directory.
      WatchKey key = dir.register(watcher,
          StandardWatchEventKinds.ENTRY_CREATE,
          StandardWatchEventKinds.ENTRY_DELETE,
          StandardWatchEventKinds.ENTRY_MODIFY);

      keys.put(key, dir);
    }

    private void registerAll(final Path start)
      throws IOException
    {
      // register directory and sub-directories
      Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
            throws IOException
        {
          register(dir);
          return FileVisitResult.CONTINUE;
        }
      });
    }

    static <T> WatchEvent<T> cast(WatchEvent<?> event) {
      return (WatchEvent<T>)event;
    }

    private void processEvents()
    {
      new Thread("TestWatcher.DirectoryWatcher")
      {
        @Override
        public void run()
        {
          for (;;)
          {

              WatchKey key;
              try {
                  // take blocks until an event arrives; closing the service through stop throws
                  // ClosedWatchServiceException and ends this thread.
                  key = watcher.take();
              } catch (InterruptedException | ClosedWatchServiceException x) {
                  return;
              }

              Path dir = keys.get(key);
              if (dir == null) {
                  System.err.println("WatchKey not recognized!!");
                  continue;
              }

              for (WatchEvent<?> event: key.pollEvents()) {
                  WatchEvent.Kind kind = event.kind();

                  // Overflow events carry no path and signal only that events were lost, so they
                  // are skipped.
                  if (kind == StandardWatchEventKinds.OVERFLOW) {
                      continue;
                  }

                  Path name = dir.resolve(((WatchEvent<Path>)DirectoryWatcher.<Path>cast(event)).context());
                  // Each handler runs asynchronously on the common fork-join pool, so a slow
                  // handler does not stall event processing.
                  handlers.stream().forEach(handler ->
                    CompletableFuture.runAsync(() -> handler.onModified(name)));

                  // if directory is created, and watching recursively, then
                  // register it and its sub-directories
                  if (recursive && (kind == StandardWatchEventKinds.ENTRY_CREATE)) {
                      // This applies only to recursive watching; start always passes false, so new
                      // subdirectories are not registered.
                      try {
                          if (Files.isDirectory(name, LinkOption.NOFOLLOW_LINKS)) {
                              registerAll(name);
                          }
                      } catch (IOException x) {
                          // ignored
                      }
                  }
              }

              // reset key and remove from set if directory no longer accessible
              boolean valid = key.reset();
              // A key that fails to reset belongs to a directory that is no longer accessible; the
              // thread exits once no keys remain.
              if (!valid) {
                  keys.remove(key);

                  // all directories are inaccessible
                  if (keys.isEmpty()) {
                      break;
                  }
              }
          }
        }
      }.start();
    }

    private interface FileModifyHandler
    {
      void onModified(Path path);
    }

    /**
     * Handlers are read by the event thread, so TestWatcher.start adds them before calling start.
     */
    public void addModifyHandler(FileModifyHandler handler)
    {
      handlers.add(handler);
    }

    private void start(Path directory, boolean recursive)
    {
      try
      {
        watcher = FileSystems.getDefault().newWatchService();
        // A fresh key map is used on each start, so keys from a previous service are not reused.
        keys = new HashMap<>();
        this.recursive = recursive;
        if (recursive) {
          registerAll(directory);
        } else {
          register(directory);
        }
        processEvents();
      }
      catch (IOException e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    private void start()
    {
      start(Paths.get(Nre.niagaraHome + "/modules"), false);
    }

    private void stop()
    {
      try
      {
        // Failures while closing are ignored, because stopping only needs the event thread to end.
        if (watcher != null)
        {
          watcher.close();
        }
      }
      catch (IOException e) { }
    }

    private boolean recursive;
    private WatchService watcher;
    private Map<WatchKey, Path> keys;
    private List<FileModifyHandler> handlers = new ArrayList<>();
  }
}
