package com.tridium.nre.platform;

/**
 * IPlatformProvider gives the services of the host platform that the
 * runtime needs: clocks, system time, host identity, thread dumps and
 * the temporary directory.
 */
public interface IPlatformProvider
{

////////////////////////////////////////////////////////////////
// Clocks
////////////////////////////////////////////////////////////////

  /**
   * Get a monotonic millisecond count, unaffected by changes of the
   * system time. Only differences between two counts are meaningful.
   */
  long getTickCount();

  /**
   * Get a monotonic nanosecond count, unaffected by changes of the
   * system time. Only differences between two counts are meaningful.
   */
  long getNanoCount();

  /**
   * Set the system time to the given milliseconds since 1/1/1970 UTC.
   *
   * @throws IllegalStateException if the platform refuses.
   */
  void setSystemTime(long millis);

////////////////////////////////////////////////////////////////
// Host
////////////////////////////////////////////////////////////////

  /**
   * Get the id of this host, which stays the same across restarts.
   */
  String getHostId();

  /**
   * Get the model of this host.
   */
  String getHostModel();

  /**
   * Get the product name of this host's system.
   */
  String getHostProduct();

  /**
   * Get the path of the directory for temporary files, with no
   * trailing separator.
   */
  String getTempDirPath();

////////////////////////////////////////////////////////////////
// Diagnostics
////////////////////////////////////////////////////////////////

  /**
   * Print every live thread and its stack to standard output.
   */
  void dumpThreads();
}
