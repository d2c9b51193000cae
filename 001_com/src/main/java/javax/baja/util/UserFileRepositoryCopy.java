package javax.baja.util;

import com.tridium.sys.Nre;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * UserFileRepositoryCopy gives the user home, at boot, the files of
 * the installation's "etc" folder which it does not have yet.  Files
 * already in the user home are never overwritten.
 */
public final class UserFileRepositoryCopy
{
  private UserFileRepositoryCopy() {}

////////////////////////////////////////////////////////////////
// Copy
////////////////////////////////////////////////////////////////

  /**
   * Copy the missing files of niagara.home/etc into
   * niagara.user.home/etc; nothing is done when both homes are the
   * same directory or the installation has no etc folder.
   */
  public static void copyFileRepo()
  {
    if (Nre.niagaraHome == null || Nre.niagaraUserHome == null) return;
    Path from = Nre.niagaraHome.toPath().resolve(ETC).toAbsolutePath().normalize();
    Path to = Nre.niagaraUserHome.toPath().resolve(ETC).toAbsolutePath().normalize();
    // The paths are compared after toAbsolutePath and normalize, so two spellings of one directory
    // still count as the same.
    if (from.equals(to) || !Files.isDirectory(from)) return;

    // Files.walk must be closed, so it is in a try block. It visits each directory before its
    // contents, so createDirectories runs before any copy into it.
    try (Stream<Path> files = Files.walk(from))
    {
      files.forEach(src ->
      {
        // The walk root maps to to itself. A file at from/a/b.txt maps to to/a/b.txt.
        Path dst = to.resolve(from.relativize(src).toString());
        try
        {
          if (Files.isDirectory(src))
            Files.createDirectories(dst);
          else if (!Files.exists(dst))
            Files.copy(src, dst);
        }
        catch (IOException e)
        {
          // The lambda cannot throw IOException. The wrapper ends the walk at the first failure.
          throw new UncheckedIOException(e);
        }
      });
    }
    catch (IOException | UncheckedIOException e)
    {
      // A failure is only logged. Files copied before it stay in place.
      log.log(Level.WARNING, "Cannot copy " + from + " to " + to, e);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String ETC = "etc";
  private static final Logger log = Logger.getLogger("sys");
}
