package com.tridium.nre.util;

/**
 * FileLockException is thrown when an exclusive lock on a file cannot
 * be obtained, most often because another process holds it.
 */
public class FileLockException
  extends Exception
{
  /**
   * Construct with a message.
   */
  public FileLockException(String message)
  {
    super(message);
  }

  /**
   * Construct with a message and the cause.
   */
  public FileLockException(String message, Throwable cause)
  {
    // The cause keeps the IOException or OverlappingFileLockException behind the failure.
    super(message, cause);
  }
}
