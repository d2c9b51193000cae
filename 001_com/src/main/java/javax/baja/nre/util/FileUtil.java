package javax.baja.nre.util;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.zip.CRC32;

/**
 * FileUtil holds static helpers for files: rolling a file over to a
 * numbered set of backups, copying streams and checksums.
 * <p>
 * A backup of "config.bog" is named like
 * "config_backup_240131_235959.bog": the base name, "_backup_", the
 * date and time the file was last modified, and the original
 * extension. A backup made in the same second as an existing one gets
 * a further "_2", "_3", ... before the extension.
 */
public final class FileUtil
{
  private FileUtil() {}

////////////////////////////////////////////////////////////////
// Backups
////////////////////////////////////////////////////////////////

  /**
   * Get the backups in dir of files whose base name (the name without
   * its extension) is baseName, newest first. A missing directory has
   * no backups.
   */
  public static File[] getBackups(File dir, String baseName)
  {
    String prefix = baseName + BACKUP;
    // Matching the prefix only means backups of files with the same base name and any extension,
    // such as config.bog and config.xml, are listed and pruned together.
    File[] files = dir.listFiles((d, name) -> name.startsWith(prefix));
    // listFiles answers null when dir is missing or is not a directory.
    if (files == null) return new File[0];
    Arrays.sort(files, NEWEST_FIRST);
    return files;
  }

  /**
   * Rename file to a new backup name in its directory, then delete the
   * oldest backups of the same base name so that at most maxBackups
   * remain. A file that does not exist yet has nothing to roll over.
   *
   * @return the backup file, or null if file does not exist, or if
   *   maxBackups is below 1 so that no backup is kept.
   * @throws IOException if the file cannot be renamed.
   */
  public static File renameToBackup(File file, int maxBackups)
    throws IOException
  {
    if (!file.exists()) return null;

    // Made absolute first so a bare relative name still has a parent directory.
    File dir = file.getAbsoluteFile().getParentFile();
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    // dot > 0 makes a leading-dot name such as ".profile" all base and no extension.
    String base = (dot > 0) ? name.substring(0, dot) : name;
    String ext  = (dot > 0) ? name.substring(dot) : "";

    // The stamp comes from the file's last modified time, not the current time.
    String stamp = new SimpleDateFormat(STAMP_FORMAT).format(new Date(file.lastModified()));
    String backupBase = base + BACKUP + stamp;
    File backup = new File(dir, backupBase + ext);
    for (int n=2; backup.exists(); ++n)
      backup = new File(dir, backupBase + '_' + n + ext);

    if (!file.renameTo(backup))
      throw new IOException("Cannot rename " + file + " to " + backup);

    // The new backup counts toward maxBackups but is never taken for an
    // older one, even when its modified time is earlier than theirs.
    if (maxBackups < 1)
    {
      backup.delete();
      backup = null;
    }
    // The new backup counts as one of maxBackups, so with 3, the two newest older backups survive.
    // Below 1, keep is negative and every older backup is deleted.
    int keep = maxBackups - 1;
    for (File old : getBackups(dir, base))
    {
      // getBackups lists the file that was just renamed as well.
      if (old.equals(backup)) continue;
      if (keep > 0) --keep; else old.delete();
    }
    return backup;
  }

////////////////////////////////////////////////////////////////
// Streams
////////////////////////////////////////////////////////////////

  /**
   * Copy exactly size bytes from in to out. Neither stream is closed.
   *
   * @throws EOFException if in ends before size bytes were read.
   */
  public static void pipe(InputStream in, long size, OutputStream out)
    throws IOException
  {
    // Sized to the copy but between 1 and BUFFER_SIZE bytes, so a size of 0 still allocates and
    // then reads nothing.
    byte[] buf = new byte[(int)Math.min(Math.max(size, 1), BUFFER_SIZE)];
    long left = size;
    while (left > 0)
    {
      // read may return fewer bytes than asked, so the loop runs until left reaches 0.
      int n = in.read(buf, 0, (int)Math.min(left, buf.length));
      if (n < 0) throw new EOFException("Expected " + left + " more bytes");
      out.write(buf, 0, n);
      left -= n;
    }
  }

  /**
   * Get the CRC-32 checksum of the file's contents.
   *
   * @throws UncheckedIOException if the file cannot be read.
   */
  public static long getCrc(File file)
  {
    CRC32 crc = new CRC32();
    byte[] buf = new byte[BUFFER_SIZE];
    try (InputStream in = new FileInputStream(file))
    {
      for (int n = in.read(buf); n >= 0; n = in.read(buf))
        crc.update(buf, 0, n);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    // An unsigned 32-bit value held in a long, from 0 to 0xffffffff; an empty file gives 0.
    return crc.getValue();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String BACKUP = "_backup_";
  private static final String STAMP_FORMAT = "yyMMdd_HHmmss";
  private static final int BUFFER_SIZE = 8192;

  /**
   * reversed() applies to the whole chain, so backups with the same time are ordered by name,
   * descending.
   */
  private static final Comparator<File> NEWEST_FIRST =
    Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed();
}
