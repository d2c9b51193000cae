package com.tridium.agent;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BILoadablePxView is a px view whose px is loaded from elsewhere than a px
 * file, and which tells when what it loads has changed.
 */
public interface BILoadablePxView
  extends BInterface
{
  /**
   * Whether the px of the view changed after the given time, when it was last
   * loaded.
   */
  boolean isPxViewModified(BAbsTime lastLoaded);

  /**
   * Loads the Type for this interface from its class.
   */
  Type TYPE = Sys.loadType(BILoadablePxView.class);
}
