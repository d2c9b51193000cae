package com.tridium.sys;

import com.tridium.sys.resource.ResourceReport;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIPlatform connects the runtime to the native platform it runs on:
 * resource usage, station save policy, watchdog and startup faults.
 */
public interface BIPlatform
  extends BInterface
{

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Set up the platform; called once when the platform is first asked for.
   */
  void initPlatform();

  /**
   * Callback once the station has started.
   */
  void stationStarted();

  /**
   * Start the engine watchdog if the platform has one.
   */
  void startEngineWatchdog();

  /**
   * Reset the session with the local platform daemon.
   */
  void resetLocalDaemonSession();

  /**
   * Get the name of a fault that should stop the station from starting, or null.
   */
  String checkForStationFault();

////////////////////////////////////////////////////////////////
// Resources
////////////////////////////////////////////////////////////////

  /**
   * Periodic poll that refreshes the readings below.
   */
  void poll();

  /**
   * Get the CPU usage in percent.
   */
  int getCpuUsage();

  /**
   * Get the physical memory in megabytes.
   */
  int getTotalMemory();

  /**
   * Get the memory in use in megabytes.
   */
  int getMemoryUsage();

  /**
   * Add the platform's resource figures to the report.
   */
  void queryResources(ResourceReport report);

////////////////////////////////////////////////////////////////
// Station save
////////////////////////////////////////////////////////////////

  /**
   * Return true if the station is saved automatically.
   */
  boolean isStationAutoSaveEnabled();

  /**
   * Get the period of the automatic save in milliseconds.
   */
  long getStationAutoSaveFrequency();

  /**
   * Get the number of backup copies to keep when saving the station.
   */
  int getStationSaveBackupCount();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIPlatform.class);
}
