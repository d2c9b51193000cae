package com.tridium.nre.security;

import java.io.File;

/**
 * ISecurityInfoProvider tells where this runtime keeps its security files
 * and hands out its key ring.
 */
public interface ISecurityInfoProvider
{
  /**
   * Return the security folder.
   */
  File getSecurityDir();

  /**
   * Return the file name of the key material in the security folder.
   */
  String getKeyMaterialName();

  /**
   * Return the file name of the key ring in the security folder.
   */
  String getKeyRingName();

  /**
   * Return the key ring.
   */
  KeyRing getKeyRing();
}
