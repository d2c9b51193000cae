package javax.baja.file.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import javax.baja.file.BAbstractFileStore;
import javax.baja.file.FilePath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BZipFileEntry represents a file within a zip file.
 **/
public class BZipFileEntry
  extends BAbstractFileStore
{

////////////////////////////////////////////////////////////////
// Definition
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BZipFileEntry.class);

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BZipFileEntry(BZipSpace fs, FilePath fp, ZipEntry z)
  {
    super(fs, fp);
    // The ZipEntry supplies size, time, CRC and hash code, so it must not be null.
    this.zipEntry = z;
  }               
  
  public ZipEntry getZipEntry() { return zipEntry; }

////////////////////////////////////////////////////////////////
// BFileStore
////////////////////////////////////////////////////////////////

  /** Zip file entries are always readonly */
  public boolean isReadonly() 
  { 
    return true; 
  }  
  
  /** Size of uncompressed file */
  public long getSize()      
  { 
    // May be -1 when the archive does not record the uncompressed size.
    return zipEntry.getSize(); 
  }
  
  /** Last modified time */
  public BAbsTime getLastModified()
  { 
    // Converted once and then cached.
    if (modified == null)
      modified = BAbsTime.make(zipEntry.getTime());
    return modified; 
  }  
  
  /** Open an InputStream for reading the file contents */
  public InputStream getInputStream()
    throws IOException
  {
    // Reading goes through the owning space, which must be a BZipSpace.
    return ((BZipSpace)getFileSpace()).getInputStream(zipEntry);
  }
   
  /** Get the CRC-32 checksum of the uncompressed file */
  public long getCrc()
    throws IOException
  {
    return zipEntry.getCrc();
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() 
  { 
    // Hashes on the entry alone; equals is not overridden here.
    return zipEntry.hashCode(); 
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  ZipEntry zipEntry;
  BAbsTime modified;
}
