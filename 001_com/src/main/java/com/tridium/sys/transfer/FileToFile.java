package com.tridium.sys.transfer;

import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;

/**
 * FileToFile is the transfer strategy that copies or moves files
 * and directories into a directory.
 */
public class FileToFile extends TransferStrategy
{

////////////////////////////////////////////////////////////////
// Names
////////////////////////////////////////////////////////////////

  /**
   * Return the name, or if the directory already holds a file of
   * that name, the first of "base1.ext", "base2.ext", ... that it
   * does not hold.
   */
  public static String getUniqueFilename(BDirectory dir, String name)
  {
    if (dir.getNavChild(name) == null) return name;

    // dot > 0 keeps a name starting with a dot, such as ".cfg", whole as the base, giving ".cfg1".
    // Taken "a.txt" gives "a1.txt", then "a2.txt".
    int dot = name.lastIndexOf('.');
    String base = (dot > 0) ? name.substring(0, dot) : name;
    String ext  = (dot > 0) ? name.substring(dot) : "";
    for (int i = 1; ; ++i)
    {
      String n = base + i + ext;
      if (dir.getNavChild(n) == null) return n;
    }
  }

////////////////////////////////////////////////////////////////
// Transfer
////////////////////////////////////////////////////////////////

  /**
   * Copy or move each file of the mark into the target directory
   * under a unique name.
   */
  public TransferResult transfer()
    throws Exception
  {
    if (isDebugOn()) dump();
    BDirectory dir = (BDirectory)target;
    BFileSpace space = dir.getFileSpace();
    int n = mark.size();
    BFileSpace[] fromSpaces = new BFileSpace[n];
    FilePath[] from = new FilePath[n];
    FilePath[] to = new FilePath[n];
    String[] names = new String[n];
    for (int i = 0; i < n; ++i)
    {
      BIFile src = (BIFile)mark.getValue(i);
      // Each name is chosen after the earlier sources are already in the directory, so two sources
      // with the same name get different names.
      names[i] = getUniqueFilename(dir, src.getFileName());
      fromSpaces[i] = src.getFileSpace();
      from[i] = src.getFilePath();
      to[i] = dir.getFilePath().merge(names[i]);
      updateStatus((isMove() ? "Moving \"" : "Copying \"") + names[i] + "\"...");

      // A move within one file space is a single space.move. Across spaces it is a copy followed
      // by deleting the source.
      if (isMove() && fromSpaces[i] == space)
      {
        space.move(from[i], to[i], context);
      }
      else
      {
        copy(src, space, to[i]);
        // The source is deleted only after the copy has finished; if the copy throws, the source
        // stays.
        if (isMove()) src.delete();
      }
    }
    // The four arrays share one index per source, and undo relies on that.
    return makeResult(space, fromSpaces, from, to, names);
  }

  /**
   * Copy the file, or the directory and its content, to the path.
   */
  private void copy(BIFile src, BFileSpace space, FilePath to)
    throws Exception
  {
    if (src.isDirectory())
    {
      // The directory is made before its children are copied into it, recursively.
      space.makeDir(to, context);
      BIFile[] kids = ((BDirectory)src).listFiles();
      for (int i = 0; i < kids.length; ++i)
        copy(kids[i], space, to.merge(kids[i].getFileName()));
      return;
    }

    BIFile dst = space.makeFile(to, context);
    // Both streams are closed even if the transfer of bytes throws.
    try (InputStream in = src.getInputStream(); OutputStream out = dst.getOutputStream())
    {
      in.transferTo(out);
    }
  }

  /**
   * Make a result whose undo deletes the copies, or puts moved
   * files back where they came from.
   */
  private TransferResult makeResult(final BFileSpace space, final BFileSpace[] fromSpaces,
                                    final FilePath[] from, final FilePath[] to, String[] names)
  {
    // Captured now, so undo reverses what this transfer did.
    final boolean move = isMove();
    return new TransferResult(names)
    {
      public void undo()
        throws Exception
      {
        for (int i = 0; i < to.length; ++i)
        {
          // A move within one space is undone by moving the file back.
          if (move && fromSpaces[i] == space)
          {
            space.move(to[i], from[i], null);
            continue;
          }
          // A move across spaces is undone by copying back into the source space before the copy
          // here is deleted. A plain copy is only deleted.
          if (move) copy(space.findFile(to[i]), fromSpaces[i], from[i]);
          space.delete(to[i], null);
        }
      }
    };
  }
}
