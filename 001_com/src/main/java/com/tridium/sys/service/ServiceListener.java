package com.tridium.sys.service;

/**
 * ServiceListener is told when a service is added to or removed from
 * the running station.
 */
public interface ServiceListener
{
  /**
   * Callback for a service added or removed.
   */
  void serviceEvent(BServiceEvent event);
}
