package com.tridium.sys.module;

import java.io.File;

/**
 * ManagedFile is a file the boot layer manages: a module jar or a jar
 * of the installation's extension folder, with its size and time
 * taken when it was found.
 */
public interface ManagedFile
{
  /**
   * Get the file.
   */
  File getFile();

  /**
   * Get the file name, without its folder.
   */
  String getFileName();

  /**
   * Get the file length in bytes.
   */
  long getFileLength();

  /**
   * Get the last modified time of the file in milliseconds.
   */
  long getFileLastModified();

  /**
   * Get the name of the module the file belongs to, or null.
   */
  String getModuleName();

  /**
   * Get the folder of the file, relative to the installation.
   */
  String getParentPath();
}
