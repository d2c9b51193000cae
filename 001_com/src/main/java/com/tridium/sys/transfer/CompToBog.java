package com.tridium.sys.transfer;

import java.io.OutputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.io.ValueDocEncoder;
import javax.baja.space.BComponentSpace;
import javax.baja.util.BUnrestrictedFolder;

/**
 * CompToBog is a component to zipped bog file directory transfer strategy.
 *
 */
public class CompToBog extends CompToComp
{
  ////////////////////////////////////////////////////////////////
  // Strategy
  ////////////////////////////////////////////////////////////////

  /**
   * Use the suggested names as insert names for the zipped bog.
   */
  protected void name() throws Exception
  {
    // The target is a directory, not a component, so the names are not checked for clashes with
    // existing slots. They only label children inside the bog.
    if (isDebugOn()) debug("CompToBog.name");
    insertNames = (String[])suggestedNames.clone();
  }

  /**
   * Use a detached component space to allocate handles.
   */
  protected BComponentSpace getTargetSpace()
  {
    // A detached space gives new handles to the copies without touching any station space.
    return new BComponentSpace(null, null, null);
  }

  /**
   * Insert source components.
   */
  protected void insert() throws Exception
  {
    if (isDebugOn()) debug("CompToBog.insert");
    BDirectory dir = (BDirectory)target;
    BFileSpace fs = dir.getFileSpace();
    // The file is named after the first insert value only. The unique-filename step avoids
    // overwriting a bog already in the directory.
    this.filename = FileToFile.getUniqueFilename(dir, this.insertNames[0]+".bog");
    BIFile bogFile = fs.makeFile(dir.getFilePath().merge(this.filename), getContext());

    BUnrestrictedFolder folder = new BUnrestrictedFolder();
    for (int i=0; i<this.insertValues.length; i++)
      folder.add(this.insertNames[i], this.insertValues[i]);
    
    // Every insert value goes into one zipped document, wrapped in a single folder under its
    // insert name.
    OutputStream out = bogFile.getOutputStream();
    ValueDocEncoder enc = new ValueDocEncoder(out);
    enc.setZipped(true);
    enc.encodeDocument(folder);
    enc.close();
  }

  /**
   * Return result (no undo).
   */
  public TransferResult makeResult()
  {
    // The result reports the created file. Undo always throws.
    return new TransferResult(new String[]{this.filename}) {
      public void undo()
      {
        throw new UnsupportedOperationException();
      }
    };
  }
  
  /**
   * Null until insert() has run.
   */
  String filename;
}
