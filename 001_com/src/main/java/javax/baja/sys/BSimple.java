package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
    // Returning this is what lets simples be shared freely. Code that needs a separate instance
    // cannot get one from newCopy.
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
    // getType() can still be null while static constants are built. instanceof is false for null,
    // so the value is returned without being cached.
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
    // Comparing classes rather than using instanceof keeps equals symmetric: a subclass instance
    // never equals a parent instance with the same encoding.
    if (obj == null || obj.getClass() != getClass()) return false;
    try
    {
      // Equality follows the string form, so two values whose encodings match are equal even if
      // they differ in state that is not encoded.
      return encodeToString().equals(((BSimple)obj).encodeToString());
    }
    catch (IOException e)
    {
      // A value that cannot encode equals only itself, through the identity check above.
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
      // This pairs with equals answering false on failure, so equal hashes are still given to
      // equal objects.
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

  /**
   * Append text to b as one field of a ';' separated string form,
   * writing each ';', '|' and '\\' as a backslash and two hex digits.
   */
  protected static void escapeField(StringBuilder b, String text)
  {
    for (int i = 0; i < text.length(); ++i)
    {
      char ch = text.charAt(i);
      // OR-ing with 0x100 forces three hex digits, and substring(1) keeps the last two with any
      // leading zero. For example ';' (0x3b) becomes 0x13b, then "13b", then "3b", so it is
      // written as "\3b". After escaping, the text never holds a raw ';', so splitFields can split
      // on it.
      if (ch == ';' || ch == '|' || ch == '\\') b.append('\\').append(Integer.toHexString(0x100 | ch).substring(1));
      else b.append(ch);
    }
  }

  /**
   * Split a string form at each ';' and undo escapeField in every
   * field. An escape cut short by the end of s throws an IOException
   * with the message error + s.
   */
  protected static String[] splitFields(String s, String error)
    throws IOException
  {
    List<String> acc = new ArrayList<>();
    StringBuilder f = new StringBuilder();
    for (int i = 0; i < s.length(); ++i)
    {
      char ch = s.charAt(i);
      if (ch == '\\')
      {
        // Both hex digits, at i + 1 and i + 2, must exist. For example "a\3" has length 3, and at
        // i = 1 we get i + 2 = 3, so it throws.
        if (i + 2 >= s.length()) throw new IOException(error + s);
        // The two digits are read as hexadecimal, so "\3b" yields ';' again.
        f.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
        // This skips the two digits; the loop's ++i then moves past the last one.
        i += 2;
      }
      else if (ch == ';')
      {
        acc.add(f.toString());
        f.setLength(0);
      }
      else
      {
        f.append(ch);
      }
    }
    // The final field is added after the loop, so n separators always give n + 1 fields. An empty
    // s gives one empty field, and a trailing ';' gives a trailing empty field.
    acc.add(f.toString());
    return acc.toArray(new String[acc.size()]);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSimple.class);

}
