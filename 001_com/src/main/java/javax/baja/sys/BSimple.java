package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.io.BIEncodable;

import com.tridium.sys.schema.SimpleType;

/**
 * BSimple is the abstract base class of immutable values. A simple
 * writes itself to a binary stream and to a string and reads an equal
 * instance back from either form; since it never changes, a copy of a
 * simple is the simple itself.
 */
public abstract class BSimple
  extends BValue
  implements BIEncodable
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor for subclasses.
   */
  protected BSimple()
  {
  }

////////////////////////////////////////////////////////////////
// Clone
////////////////////////////////////////////////////////////////

  /**
   * Simples are immutable, so the copy is this instance.
   */
  public BValue newCopy()
  {
    return this;
  }

  /**
   * Simples are immutable, so the copy is this instance.
   */
  public BValue newCopy(boolean deep)
  {
    return this;
  }

  /**
   * Simples are immutable, so the copy is this instance.
   */
  public BValue newCopy(CopyHints hints)
  {
    return this;
  }

////////////////////////////////////////////////////////////////
// Interning
////////////////////////////////////////////////////////////////

  /**
   * Return the canonical instance equal to this value from the
   * type's intern cache, adding this value when there is none. While
   * the type is still loading (static constants), this is returned.
   */
  public BSimple intern()
  {
    Type type = getType();
    if (type instanceof SimpleType) return ((SimpleType)type).intern(this);
    return this;
  }

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  /**
   * Two simples are equal when they have the same class and the
   * same string encoding. Subclasses override with a field compare.
   */
  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (obj == null || obj.getClass() != getClass()) return false;
    try
    {
      return encodeToString().equals(((BSimple)obj).encodeToString());
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * The hash code of the string encoding, consistent with equals.
   */
  public int hashCode()
  {
    try
    {
      return encodeToString().hashCode();
    }
    catch (IOException e)
    {
      return System.identityHashCode(this);
    }
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Write this value to the binary stream.
   */
  public abstract void encode(DataOutput out)
    throws IOException;

  /**
   * Read a value of this type from the binary stream written by encode.
   */
  public abstract BObject decode(DataInput in)
    throws IOException;

  /**
   * Encode this value to its string form.
   */
  public abstract String encodeToString()
    throws IOException;

  /**
   * Decode a value of this type from the string made by encodeToString.
   */
  public abstract BObject decodeFromString(String s)
    throws IOException;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSimple.class);

}
