package com.tridium.space;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIGatewaySpace marks the spaces that a gateway mounts below itself.
 */
public interface BIGatewaySpace
  extends BInterface
{
  /**
   * The Type of this interface, registered through Sys.
   */
  Type TYPE = Sys.loadType(BIGatewaySpace.class);
}
