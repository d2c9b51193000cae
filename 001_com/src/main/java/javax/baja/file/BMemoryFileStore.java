package javax.baja.file;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMemoryFileStore is used to store files in memory.
 * This implementation does not support subdirectories.
 */
public class BMemoryFileStore extends BAbstractFileStore
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /** Constructor */
  public BMemoryFileStore(BFileSpace space, FilePath filePath) { super(space,filePath); }
  
  /** Set the file associated with this store. */
  public void setFile(BIFile file) { this.file = file; }
  
  /** Get the file associated with this store. */
  public BIFile getFile() { return file; }

////////////////////////////////////////////////////////////////
// BIFileStore
////////////////////////////////////////////////////////////////

  /** Always returns false. */
  public boolean isDirectory() { return false; }
    
  /** Always returns false. */
  public boolean isReadonly() { return false; }

  /** Returns the size of the internal buffer. */
  public long getSize() { return buffer.getLength(); }
  
  /** Time file was last modified. */
  public BAbsTime getLastModified() { return lastModified; }
  
  /** Read whole file.
    *
    * @return an array of bytes representing the file's contents
    */
  public byte[] read() throws IOException { return buffer.toByteArray(); }
  
  /** Read the file through the returned InputStream. */
  public final InputStream getInputStream()
    throws IOException
  { 
    // Each call builds a new stream over the bytes present now; a later getOutputStream() replaces
    // the buffer, so an open reader never sees later writes.
    return new ByteArrayInputStream (read()); 
  }

  /** Write the file through the returned OutputStream. */
  public final OutputStream getOutputStream()
    throws IOException 
  { 
    // The modification time is taken when writing starts, not when the stream is closed.
    lastModified = BAbsTime.make(); 
    // Opening for write discards the old contents at once, even if nothing is ever written, so
    // getSize() drops to 0 immediately.
    buffer = new ByteBuffer(); 
    return buffer.getOutputStream(); 
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  /** Object identity equality. */
  public boolean equals(Object o) { return this == o; }

  /** Overriden for consistency with equals() */
  public int hashCode() { return super.hashCode(); }
  
  /** Reflective slot access meta data type. */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMemoryFileStore.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BAbsTime lastModified = BAbsTime.now();
  /**
   * Starts empty, so a new store reports size 0 and read() gives an empty array until the first
   * write.
   */
  ByteBuffer buffer = new ByteBuffer();
  /**
   * Stays null until setFile() is called.
   */
  BIFile file = null;
  
}
