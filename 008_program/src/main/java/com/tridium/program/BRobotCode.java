package com.tridium.program;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRobotCode models a 
 * Java robot code implementation.
 *
 */
public class BRobotCode
  extends BCode
{
  /*-
  class BRobotCode
  {
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.program.BRobotCode(3980425592)1.0$ @*/
/*$$*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRobotCode.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
