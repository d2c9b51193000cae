/*
 * Checks that a second FileLock.lock on the same file fails with FileLockException while the first
 * is held. It also checks that unlock may be called twice and that the file can be locked and
 * unlocked again afterwards.
 */
package com.tridium.nre.util;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileLockTest
{
  @Test
  public void lockIsExclusiveUntilUnlocked()
    throws Exception
  {
    File dir = Files.createTempDirectory("filelock").toFile();
    File bog = new File(dir, "config.bog");
    FileLock lock = FileLock.lock(bog);
    try
    {
      FileLock.lock(bog);
      fail("second lock taken");
    }
    catch (FileLockException expected)
    {
      // held by the first lock
    }
    lock.unlock();
    lock.unlock();
    FileLock.lock(bog).unlock();
  }
}
