package com.tridium.platcrypto.util;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPemFile is a file of PEM text: certificates, keys and certificate requests (".pem").
 */
public class BPemFile
  extends BDataFile
{
  /**
   * The file of the store.
   */
  public BPemFile(BIFileStore store)
  {
    // The file reads and writes through the given store.
    super(store);
  }

  /**
   * Used by the type system only.
   */
  public BPemFile()
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * The type registers .pem files as plain data files.
   */
  public static final Type TYPE = Sys.loadType(BPemFile.class);
}
