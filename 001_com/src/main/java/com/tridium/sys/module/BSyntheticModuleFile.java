package com.tridium.sys.module;

import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BSyntheticModuleFile is a proxy object for a "synthetic" module
 * file.
 * 
 * The navOrd for this object is its absolute ord.
 *
 */
public class BSyntheticModuleFile extends BModuleFile
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSyntheticModuleFile.class);

  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make(BIcon.std("syntheticModule.png"), BIcon.std("badges/beaker.png"));

  @Override
  public BOrd getNavOrd()
  {
    // The nav ord is the absolute ord, not the usual nav ord of a file.
    return this.getAbsoluteOrd();
  }
  
}
