package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

/**
 * BBlob is a componentized View of an array of raw java bytes.
 * BBlob is immutable and instances fully encode and decode.
 *
 */
public final class BBlob
  extends BSimple
{                
  /**
   * Shared empty blob; every zero-length make and decode returns this instance.
   */
  public static final BBlob DEFAULT = new BBlob(new byte[0]);

  /**
   * Create a blob from the specified bytes.
   */
  public static BBlob make(byte[] b)
  {
    return make(b, 0, b.length);
  }
  
  /**
   * Create a blob from the specified byte region.
   */
  public static BBlob make(byte[] b, int off, int len)
  {
    // Zero length returns before any copy, so off is not checked when len is 0.
    if (len == 0) return DEFAULT;
    
    // Copying keeps the blob immutable even if the caller later changes b.
    byte[] copy = new byte[len];
    System.arraycopy(b, off, copy, 0, len);
    return new BBlob(copy);
  }  
                                            
  /**
   * BBlob.TYPE
   */                              
  public static final Type TYPE = Sys.loadType(BBlob.class);

  /**
   * Get the type for this blob instance.
   */
  public Type getType() { return TYPE; }
  
  /**
   * Takes b without copying; callers must pass an array no one else holds.
   */
  private BBlob(byte[] b)
  {
    this.value = b;
  }

  /**
   * Get the number of blob elements
   */
  public int length() { return value.length; }
  
  /**
   * Get the byte at the specified index
   */
  public byte byteAt(int pos) { return value[pos]; }

  /**
   * Copy the bytes into a pre-allocated byte array.
   */
  public void copy(byte[] dest)
  { 
    System.arraycopy(value, 0, dest, 0, value.length);
  }

  /**
   * Copy portion of bytes into a pre-allocated array.
   */
  public void copyBytes(int srcOffset, byte[] dest, int destOffset, int num)
  { 
    System.arraycopy(value, srcOffset, dest, destOffset, num);
  }

  /**
   * Get a copy of the raw bytes
   */
  public byte[] copyBytes() 
  { 
    byte[] copy = new byte[value.length];
    System.arraycopy(value, 0, copy, 0, copy.length);
    return copy;    
  }

  /**
   * Hash is computed over the bytes and cached.
   */
  public int hashCode()
  {
    // Zero means "not yet computed", so a blob whose hash really is 0 recomputes on every call.
    if (hashCode == 0)
    {
      // Bytes are signed, so 0xFF adds -1. For bytes {1, 2}: 31*31+1 = 962, then 31*962+2 = 29824.
      int hash = 31;
      byte[] src = value;     
      for(int i=0, n=src.length; i<n; ++i) 
        hash = 31*hash + src[i];
      hashCode = hash;
    }
    return hashCode;    
  }

  /**
   * Two blobs are equal if they contain equal bytes.
   */
  public boolean equals(Object obj)
  { 
    if (!(obj instanceof BBlob)) return false;
    byte[] a = this.value;
    byte[] b = ((BBlob)obj).value;
    // Contents alone decide equality, so DEFAULT equals any other empty blob.
    if (a.length != b.length) return false;
    for(int i=0; i<a.length; ++i)
      if (a[i] != b[i]) return false;
    return true;
  }

  public boolean bytesEqual(byte[] x)
  { 
    return Arrays.equals(value, x);
  }

  /**
   * Encode the bytes to the specified output as a magic number,
   * an integer length and the raw bytes.
   */
  public void encode(DataOutput out)
    throws IOException
  {
    // The magic int comes before the length so decode can reject a stream that holds no blob.
    out.writeInt(0xb10b);
    out.writeInt(value.length);
    out.write(value, 0, value.length);
  }
        
  /**
   * Decode a blob instance from the specified input.
   */
  public BObject decode(DataInput in)
    throws IOException
  {
    int magic = in.readInt();
    if(magic != 0xb10b) throw new IOException("Invalid BBlob magic number 0x" + Integer.toHexString(magic));
    int len = in.readInt();
    // An empty payload yields the shared DEFAULT, not a new instance.
    if (len == 0) return DEFAULT;

    try
    {
      // A length too large to allocate is reported as an IOException, not an OutOfMemoryError.
      byte[] copy = new byte[len];
      in.readFully(copy, 0, len);
      return new BBlob(copy);
    }
    catch (OutOfMemoryError e)
    {      
      throw new IOException("Invalid byte array length: " + len);
    }
  }
  
  /**
   * Get the bytes encoded as a Base64 string.
   */
  public String encodeToString() throws IOException 
  { 
    return Base64.getEncoder().encodeToString(value);
  }
        
  /**
   * Decode a Base64 string as a blob.
   */
  public BObject decodeFromString(String s) throws IOException 
  { 
    // Malformed Base64 throws IllegalArgumentException from the decoder, and an empty string gives
    // a new empty blob, not DEFAULT.
    return new BBlob(Base64.getDecoder().decode(s));
  }

  //////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////

  byte[] value;
  int hashCode;
}
