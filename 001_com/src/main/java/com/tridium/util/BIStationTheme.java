package com.tridium.util;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIStationTheme is a plug-in, found through the registry, which is
 * told when the station's user interface theme changes.
 */
public interface BIStationTheme
  extends BInterface
{
  /**
   * Apply the theme; the enum's tag names the theme module.
   */
  void setStationTheme(BDynamicEnum newModule);

  /**
   * Implementors are found through the registry by this type.
   */
  Type TYPE = Sys.loadType(BIStationTheme.class);
}
