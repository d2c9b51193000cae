package com.tridium.sys.module;

import javax.baja.file.zip.BZipFile;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BModuleFile is a proxy object for a module file. This is a 
 * BIFile type specialization used to denote baja module JAR files.
 *
 */
public class BModuleFile extends BZipFile
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleFile.class);

  @Override
  public BIcon getIcon() { return icon; }
  /**
   * One icon is shared by every module file.
   */
  private static final BIcon icon = BIcon.std("module.png");

}
