/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the network errors.
 */
package com.teamdev.jxbrowser.chromium.events;

/** Why a load failed. */
public enum NetError
{
  /** The load was stopped or replaced by another, or became a download. */
  ABORTED,
  /** The host name does not resolve. */
  NAME_NOT_RESOLVED,
  /** Nothing listens on the port. */
  CONNECTION_REFUSED,
  /** The server did not answer in time. */
  TIMED_OUT,
  /** Any other failure. */
  FAILED
}
