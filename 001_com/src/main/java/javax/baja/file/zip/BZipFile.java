package javax.baja.file.zip;

import javax.baja.file.BIFileStore;
import javax.baja.file.BSubSpaceFile;
import javax.baja.space.BSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BZipFile is a zip (or jar) file; opened, it is a read-only BZipSpace
 * of the entries it holds.
 */
public class BZipFile
  extends BSubSpaceFile
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Construct a zip file with the given store.
   */
  public BZipFile(BIFileStore store)
  {
    super(store);
  }

  /**
   * No-arg constructor.
   */
  public BZipFile()
  {
  }

////////////////////////////////////////////////////////////////
// BSubSpaceFile
////////////////////////////////////////////////////////////////

  /**
   * A zip space is read-only, so it is never modified.
   */
  @Override
  public boolean isModified()
  {
    // The space is read-only, so there are never unsaved changes, and doSave has nothing to write.
    return false;
  }

  /**
   * Open the zip file as a BZipSpace.
   */
  @Override
  protected BSpace doOpen()
  {
    // Each open makes a new space over this file. doClose closes whichever space is held.
    return new BZipSpace(this);
  }

  /**
   * A zip space is read-only: it never holds changes to write back.
   */
  @Override
  protected void doSave()
    throws Exception
  {
    // Nothing to write: the space of a zip file cannot be changed.
  }

  /**
   * Close the zip file held by the open space.
   */
  @Override
  protected void doClose()
  {
    BSpace space = getSubSpace();
    // The held space may be null or of another type, and only a BZipSpace is closed.
    if (space instanceof BZipSpace) ((BZipSpace)space).close();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BZipFile.class);
}
