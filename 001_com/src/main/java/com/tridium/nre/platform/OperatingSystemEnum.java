package com.tridium.nre.platform;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;

/**
 * OperatingSystemEnum names operating system families, told apart by
 * the start of the "os.name" system property.
 */
@SuppressWarnings("removal")
public enum OperatingSystemEnum
{
  windows("windows"),
  linux("linux"),
  macos("mac"),
  qnx("qnx");

  OperatingSystemEnum(String prefix)
  {
    this.prefix = prefix;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return whether this JVM runs on the given operating system family.
   */
  public static boolean isOS(OperatingSystemEnum os)
  {
    // The property is read inside doPrivileged, so the answer depends on this class's permissions
    // and not on the caller's. An unset property reads as "", which matches no family.
    String name = AccessController.doPrivileged(
      (PrivilegedAction<String>)() -> System.getProperty("os.name", ""));
    // The ENGLISH locale keeps lower-casing independent of the default locale. For example, "Mac
    // OS X" becomes "mac os x" and matches macos by its "mac" prefix.
    return name.toLowerCase(Locale.ENGLISH).startsWith(os.prefix);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String prefix;
}
