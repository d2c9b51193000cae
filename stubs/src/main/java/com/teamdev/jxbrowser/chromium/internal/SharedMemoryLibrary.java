/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the engine's native process library.
 */
package com.teamdev.jxbrowser.chromium.internal;

/** What the engine asks of the operating system. */
public final class SharedMemoryLibrary
{
  private SharedMemoryLibrary() {}

  /** The library. */
  public static SharedMemoryLibrary getInstance() { return INSTANCE; }

  /** The id of this process. */
  public long getCurrentProcessId() { return ProcessHandle.current().pid(); }

  private static final SharedMemoryLibrary INSTANCE = new SharedMemoryLibrary();
}
