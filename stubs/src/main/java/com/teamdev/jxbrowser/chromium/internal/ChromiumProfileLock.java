/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the lock of a profile folder.
 */
package com.teamdev.jxbrowser.chromium.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The lock of a profile folder: the file "lock" in it names the process that uses the folder.
 * Made, it takes the folder unless another live process holds it.
 */
public class ChromiumProfileLock
{
  /** Takes the lock of the folder for the given process, unless another live process has it. */
  public ChromiumProfileLock(String dataDir, String contextId, long processId)
  {
    File file = new File(dataDir, "lock");
    boolean held = false;
    try
    {
      if (file.exists())
      {
        long owner = Long.parseLong(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
        held = owner != processId && ProcessHandle.of(owner).map(ProcessHandle::isAlive).orElse(false);
      }
      if (!held)
      {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), String.valueOf(processId).getBytes(StandardCharsets.UTF_8));
        file.deleteOnExit();
      }
    }
    catch (IOException | NumberFormatException e)
    {
      held = false;
    }
    locked = held;
  }

  /** Whether another live process holds the folder. */
  public boolean isLocked() { return locked; }

  private final boolean locked;
}
