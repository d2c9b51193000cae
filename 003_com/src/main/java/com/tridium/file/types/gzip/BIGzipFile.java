package com.tridium.file.types.gzip;

import javax.baja.file.BIFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIGzipFile is a file whose contents are already gzipped, so that the web
 * service sends them as they are.
 */
public interface BIGzipFile
  extends BIFile
{
  /**
   * Loaded once, when the interface is first used.
   */
  Type TYPE = Sys.loadType(BIGzipFile.class);
}
