package com.tridium.nre.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FileLock holds an exclusive operating system lock that guards a file,
 * so that only one process at a time works from it.
 * <p>
 * The lock is taken on a companion file named after the guarded file
 * with ".lock" appended, in the same directory. The guarded file itself
 * stays free to be read, renamed and replaced while the lock is held.
 * The companion file is left in place after unlock, since deleting it
 * could let two processes lock two different files of the same name.
 */
public final class FileLock
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Take the exclusive lock that guards the given file.
   *
   * @throws FileLockException if the lock is held by another process
   *   or by this one, or the lock file cannot be opened.
   */
  public static FileLock lock(File file)
    throws FileLockException
  {
    // The absolute path puts the lock file beside the guarded file whatever the working directory.
    // Example: "data/a.bog" gives "<cwd>/data/a.bog.lock".
    File lockFile = new File(file.getAbsoluteFile().getPath() + LOCK_EXT);
    RandomAccessFile raf = null;
    try
    {
      // Mode "rw" creates the lock file if it is missing. An exclusive lock needs a writable
      // channel.
      raf = new RandomAccessFile(lockFile, "rw");
      FileChannel channel = raf.getChannel();
      // tryLock returns null at once when another process holds the lock. If this JVM already
      // holds an overlapping lock it throws OverlappingFileLockException instead.
      java.nio.channels.FileLock lock = channel.tryLock();
      if (lock == null)
      {
        throw new FileLockException("\"" + file + "\" is locked by another process (" + lockFile + ")");
      }
      return new FileLock(file, lockFile, raf, lock);
    }
    catch (OverlappingFileLockException e)
    {
      // raf is null when opening failed. Otherwise it is closed on every failure path so the file
      // handle is not left open.
      close(raf);
      throw new FileLockException("\"" + file + "\" is already locked by this process", e);
    }
    catch (IOException e)
    {
      close(raf);
      throw new FileLockException("Cannot lock \"" + file + "\" (" + lockFile + ")", e);
    }
    catch (FileLockException e)
    {
      // The FileLockException thrown for a null lock lands here, so raf is closed on that path
      // too.
      close(raf);
      throw e;
    }
  }

  private FileLock(File file, File lockFile, RandomAccessFile raf, java.nio.channels.FileLock lock)
  {
    this.file = file;
    this.lockFile = lockFile;
    this.raf = raf;
    this.lock = lock;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Release the lock. Calling it again has no effect.
   */
  public synchronized void unlock()
  {
    // Together with synchronized, this makes a second or concurrent unlock a no-op.
    if (!lock.isValid())
    {
      return;
    }
    try
    {
      lock.release();
    }
    catch (IOException e)
    {
      log.log(Level.WARNING, "Cannot release lock on \"" + file + "\"", e);
    }
    // raf is closed even when release failed.
    close(raf);
  }

  /**
   * Return the guarded file, the lock file and whether the lock is held.
   */
  @Override
  public String toString()
  {
    return "FileLock[" + file + ", " + lockFile + (lock.isValid() ? ", locked]" : ", released]");
  }

  private static void close(RandomAccessFile raf)
  {
    if (raf == null)
    {
      return;
    }
    try
    {
      raf.close();
    }
    catch (IOException e)
    {
      // This is logged at FINE because the lock is already given up and nothing else can be done.
      log.log(Level.FINE, "Cannot close lock file", e);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String LOCK_EXT = ".lock";
  private static final Logger log = Logger.getLogger("sys");

  private final File file;
  private final File lockFile;
  private final RandomAccessFile raf;
  private final java.nio.channels.FileLock lock;
}
