package com.tridium.timezone;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Logger;

import javax.baja.nre.util.Array;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.TimeZoneDatabase;

/**
 * The TzJarUtil is used to help extract files from a jar
 * during the processing of time zones.
 *
 */
public class TzJarUtil
{
  private static final Logger logger =
    Logger.getLogger("timezone.jarUtil");


  /**
   * <p>Extracts time zone information from the supplied
   * <code>InputStream</code>.  The supplied InputStream should
   * represent a jarfile, and not contain any non-time zone related
   * .class files.</p>.
   *
   * @param inputStream An InputStream representing a jarfile containing
   * one or more time zones.
   * @return Array of time zone entries.  Null if there is a problem
   *         during processing.
   * @throws NullPointerException if passed a null input stream.
   */
  public static synchronized Array<BTimeZone> getTimeZones(InputStream inputStream)
  {
    logger.fine("entered TzJarUtil::getTimeZoneIds()");

    Array<BTimeZone> supportedTimeZones = new Array<BTimeZone>(BTimeZone.class);

    JarDataInputStream stream = null;
    try
    {
      stream = new JarDataInputStream(inputStream);

      JarEntry entry;
      while ((entry = stream.getNextJarEntry()) != null)
      {
        try
        {
          // Entry names ending in ".class" or ".properties", and any entry under META-INF in
          // either case, are never treated as zone ids.
          if ((entry.getName().endsWith(".class")) ||
              (entry.getName().endsWith(".properties")) ||
              (entry.getName().startsWith("META-INF")) ||
              (entry.getName().startsWith("meta-inf")))
          {
            // skip
          }
          else
          {
            // check if this zone is supported locally
            if (TimeZoneDatabase.isZoneIdSupported(entry.getName().replace('\\', '/')) == true)
            {
              supportedTimeZones.add(BTimeZone.getTimeZone(entry.getName().replace('\\', '/')));
            }
            else
            {
              logger.warning("remote time zone \"" + entry.getName().replace('\\', '/') + "\" is not supported locally, ignoring");
            }
          }
        }
        finally
        {
          // Closing each entry in a finally block keeps the stream positioned at the next entry
          // even when a lookup throws.
          stream.closeEntry();
        }
      }
    }
    catch(IOException ex)
    {
      logger.severe("error occurred in TzJarUtil::getTimeZoneIds(): " + ex.getMessage());
      // Any I/O failure discards the zones gathered so far, so callers get null rather than a
      // partial list.
      return null;
    }
    finally
    {
      // Cleanup runs on success and on failure; each step swallows its own IOException so a failed
      // closeEntry still lets the stream be drained and closed.
      if (stream != null)
      {
        try
        {
          stream.closeEntry();
        }
        catch (IOException ignore)
        {
          // do nothing
        }
        
        try
        {
          // The underlying stream is drained to its end before it is closed.
          stream.readFully();
        }
        catch (IOException ignore)
        {
        }
        
        try
        {
          stream.close();
        }
        catch (IOException ignore)
        {
          // do nothing
        }
      }
    }

    return supportedTimeZones;
  }

  /**
   * Simple helper class to assist with extracting remote time zones.
   */
  public static class JarDataInputStream extends JarInputStream
  {
    //The number of bytes in a char()
    private static final int SIZE_OF_CHAR=Character.SIZE/8;

    //The number of bytes in a short()
    private static final int SIZE_OF_SHORT=Short.SIZE/8;

    //The number of bytes in an int
    private static final int SIZE_OF_INT=Integer.SIZE/8;

    //The number of bytes in a long
    private static final int SIZE_OF_LONG=Long.SIZE/8;

    //Stores how many bytes have been read by this object.
    private int entryBytesRead=0;

    public JarDataInputStream(InputStream in) throws IOException
    {
      super(in);
    }

    /**
     * Gets the next JAR entry from this stream.   The entry byte
     * read count is reset to zero before the next entry is returned.
     * @return the next entry, or null if there are no more entries.
     * @throws IOException
     */
    public JarEntry getNextJarEntry() throws IOException
    {
      // The count is cleared before advancing, so getEntryBytesRead() only ever counts bytes of
      // the entry just returned.
      entryBytesRead=0;
      return super.getNextJarEntry();
    }

    /**
     * Fetch the next byte from the stream.
     * @throws IOException if an I/O error occurs in the stream.
     * @return the next byte as a byte.
     */
    byte readByte() throws IOException
    {
      byte[] b={0};
      // The value returned by read is added as it stands: at end of entry it is -1, so the count
      // drops by one and the byte returned is 0.
      entryBytesRead+=super.read(b,0,1);
      return b[0];
    }

    /**
     * Reads a char from the stream.
     */
    char readChar() throws IOException
    {
      // Each typed read pulls exactly its width in bytes, e.g. 2 for a char and 8 for a long, then
      // lets ByteBuffer decode them.
      return new ByteBuffer(read(SIZE_OF_CHAR)).readChar();
    }

    /**
     * Reads a short from the stream.
     */
    short readShort() throws IOException
    {
      return new ByteBuffer(read(SIZE_OF_SHORT)).readShort();
    }

    /**
     * Reads an int from the stream.
     */
    int readInt() throws IOException
    {
      return new ByteBuffer(read(SIZE_OF_INT)).readInt();
    }

    /**
     * Reads a long from the stream.
     */
    long readLong() throws IOException
    {
      return new ByteBuffer(read(SIZE_OF_LONG)).readLong();
    }

    /**
     * Fetch a number of bytes from the stream.
     * @param bytesToRead the number of bytes to read from the stream.
     * @throws IOException if an I/O error occurs in the stream.
     * @return The bytes read from the stream.
     */
    byte[] read(int bytesToRead) throws IOException
    {
      final byte[] array=new byte[bytesToRead];
      for(int i=0;i<bytesToRead;i++)
      {
        // End of entry is not checked: a -1 is stored as the byte 0xFF and still counted, so the
        // count always grows by bytesToRead.
        final int c=super.read();
        array[i]=(byte)c;
      }
      entryBytesRead+=bytesToRead;
      return array;
    }

    /**
     * Gets the number of bytes read during the current Jar entry.
     */
    int getEntryBytesRead()
    {
      return entryBytesRead;
    }

    /**
     * Reads the stream until the entire stream has been fully read
     */
    void readFully() throws IOException
    {
      final int size=1024;
      final byte[] b=new byte[size];
      // This reads the wrapped raw stream, not the inflated entry data, so it skips any trailing
      // bytes after the jar content; the count is not updated.
      while( (in.read(b,0,size)  > 0) )
      {
        //read it, nothing to do
      }
    }
  }
}
