package com.tridium.sys;

import com.tridium.sys.resource.ResourceReport;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Do-nothing platform implementation.
 */
public
class BNullPlatform
  extends BObject
  implements BIPlatform
{
//region Type
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullPlatform.class);

//endregion Type
  /**
   * Periodic poll callback; does nothing here.
   */
  public void poll()
  {
  }

  /**
   * Return the CPU usage.
   *
   * @return always 0.
   */
  public int getCpuUsage() { return 0; }

  /**
   * Return the amount of physical memory available on
   * the native platform in megabytes.
   *
   * @return total memory in megabytes.
   */
  public int getTotalMemory()
  {
    // No native platform is queried, so total memory is always reported as 0 MB.
    return 0;
  }

  /**
   * Return the dynamic memory in use on the native platform
   * in megabytes.
   *
   * @return used memory in megabytes.
   */
  public int getMemoryUsage()
  {
    // Always 0 MB in use, matching the zero total above.
    return 0;
  }


  /**
   * No platform setup is needed here, so initialization does nothing.
   */
  public void initPlatform()
  {
  }

  /**
   * Nothing to react to when the station starts.
   */
  public void stationStarted()
  {
  }

  /**
   * Return the autosave state for this platform.
   *
   * @return autosave enabled true/false
   */
  public boolean isStationAutoSaveEnabled() { return true; }

  /**
   * Return the autosave frequency rate in milliseconds
   * for this platform. Used when autosave is enabled.
   *
   * Default implementation returns 1h rate (3600000 millis)
   *
   * @return autosave frequency rate in milliseconds.
   */
  public long getStationAutoSaveFrequency() { return 3600000; }

  /**
   * Return how many backup copies to keep when saving the station.
   *
   * Default implementation is 3.
   *
   * @return number of copies
   */
  public int getStationSaveBackupCount() { return 3; }

  /**
   * There is no local daemon session to reset.
   */
  public void resetLocalDaemonSession()
  {
  }

  /**
   * Start the engine watchdog if supported on the platform.
   */
  public void startEngineWatchdog()
  {
  }

  /**
   * Check if there is a fault which should prevent station startup on this platform.
   * @return the name of the specific station startup fault if one is detected; otherwise <code>null</code>
   */
  public String checkForStationFault()
  {
    // Never reports a fault, so this platform never blocks station startup.
    return null;
  }

  /**
   * Query the platform information for resource statistics.
   */
  public void queryResources(ResourceReport report)
  {

  }

  /**
   * Allow implementations to report summary Diagnostics related
   * to the platform.
   * @param names - display names (axName or displayName) to be displayed
   * @param vals - values for the names
   */
  public void reportSummaryFields(String[] names, String[] vals) {}
}
