package javax.baja.nre.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;

/**
 * SecurityUtil holds static helpers for security sensitive work:
 * comparisons whose time does not reveal where values differ, and
 * path resolution that cannot leave a root directory.
 */
public final class SecurityUtil
{
  private SecurityUtil() {}

////////////////////////////////////////////////////////////////
// Comparison
////////////////////////////////////////////////////////////////

  /**
   * Compare two strings in time that depends on their lengths only,
   * not on the position of the first difference. Two nulls are equal;
   * a null never equals a string.
   */
  public static boolean equals(String a, String b)
  {
    // True only when both are null.
    if (a == null || b == null) return a == b;
    // Compared as UTF-8 bytes, so strings that differ only in non-ASCII characters still differ.
    return equals(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Compare two byte arrays in time that depends on their lengths only,
   * not on the position of the first difference. Two nulls are equal;
   * a null never equals an array.
   */
  public static boolean equals(byte[] a, byte[] b)
  {
    if (a == null || b == null) return a == b;
    return MessageDigest.isEqual(a, b);
  }

////////////////////////////////////////////////////////////////
// Paths
////////////////////////////////////////////////////////////////

  /**
   * Resolve path against the root directory as if root were the file
   * system root: "." and ".." segments are normalized away, and a
   * result outside root is refused. For example "etc/../etc/a" gives
   * root/etc/a, while "../secret" is refused.
   *
   * @throws SecurityException if the resolved path is not under root.
   */
  public static File resolveChrootPath(File root, String path)
  {
    // The root is made absolute and normalized so it has the same form as the resolved path it is
    // compared with.
    Path base = root.toPath().toAbsolutePath().normalize();
    // An absolute path argument replaces base entirely, and is refused below unless it lies under
    // root.
    Path resolved = base.resolve(path).normalize();
    // Path.startsWith compares whole name elements, so a root of "/data" does not accept
    // "/database".
    if (!resolved.startsWith(base))
      throw new SecurityException("Path escapes its root: " + path);
    return resolved.toFile();
  }
}
