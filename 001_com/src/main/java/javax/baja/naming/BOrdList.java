/*
 * Holds an immutable, ordered list of BOrd values. The string form joins each ord's encoding with
 * newlines, and the binary form writes that same string as one UTF value. The factories, add and
 * remove each build a new array, so an instance's array is not changed after construction. The
 * encoded string is built lazily and cached, and decoding keeps the input text as that cache, so
 * decoding and then encoding returns the same text. The empty list NULL, which is also DEFAULT,
 * encodes to an empty string, and decoding an empty string returns it.
 */
package javax.baja.naming;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrdList extends BSimple implements Iterable<BOrd>
{
  /**
   * Single-ord shortcut that fills the encoding cache at once from the ord's own string.
   */
  public static BOrdList make(BOrd ord1) { return new BOrdList(new BOrd[] { ord1 }, ord1.encodeToString()); }
  
  public static BOrdList make(BOrd ... ords)
  {
    if (ords.length == 0) return NULL;
    // The clone means a later change to the caller's varargs array cannot reach this list.
    ords = (BOrd[])ords.clone();
    return new BOrdList(ords, null);
  }
  
  public static BOrdList add(BOrdList ordlist, BOrd add)
  {
    BOrd[] newOrds = new BOrd[ordlist.ords.length + 1];
    System.arraycopy(ordlist.ords, 0, newOrds, 0, ordlist.ords.length);
    newOrds[newOrds.length - 1] = add;
    return new BOrdList(newOrds, null);
  }
  
  /**
   * Builds a copy one element shorter without index i. For three ords and i = 1, element 0 is
   * copied, then element 2 lands at index 1.
   */
  public static BOrdList remove(BOrdList ordList, int i)
  {
    BOrd[] newOrds = new BOrd[ordList.ords.length - 1];
    System.arraycopy(ordList.ords, 0, newOrds, 0, i);
    if (i<(ordList.ords.length)) System.arraycopy(ordList.ords, i+1, newOrds, i, ordList.ords.length - i - 1);
    return new BOrdList(newOrds, null);
  }
  
  public static BOrdList make(String encoded)
  {
    return (BOrdList)DEFAULT.decodeFromString(encoded);
  }
  
  private BOrdList(BOrd[] ords, String encoded)
  {
    this.ords   = ords;
    this.string = encoded;
  }
  
  public BOrd get(int i) { return ords[i]; }
  
  public int size() { return ords.length; }
  
  public boolean isNull() { return ords.length == 0; }
  
  public BOrd[] toArray() { return (BOrd[])ords.clone(); }
  
  @Override
  public int hashCode()
  {
    // The hash is computed on first use and then cached; -1 marks it as not yet computed.
    if (hashCode == -1)
    {
      int h = 11;
      // XOR of the element hashes, seeded with 11. It ignores order, while equals compares
      // position by position.
      for (int i = 0; i < ords.length; i++) h ^= ords[i].hashCode();
      hashCode = h;
    }
    return hashCode;
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof BOrdList)
    {
      BOrd[] aa = this.ords;
      BOrd[] bb = ((BOrdList)o).ords;
      if (aa.length != bb.length) return false;
      for (int i = 0; i < aa.length; i++)
        if (!aa[i].equals(bb[i])) return false;
      return true;
    }
    else
    {
      return false;
    }
  }
  
  @Override
  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  @Override
  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }
  
  @Override
  public String encodeToString()
  {
    if (string == null)
    {
      // A single ord is stored as its own encoding with no delimiter, which matches the single-ord
      // shortcut in decodeFromString.
      if (ords.length == 1)
      {
        string = ords[0].encodeToString();
      }
      else
      {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ords.length; i++)
        {
          if (i > 0) sb.append('\n');
          sb.append(ords[i].encodeToString());
        }
        string = sb.toString();
      }
    }
    return string;
  }

  @Override
  public BObject decodeFromString(String encoded)
  {
    if (encoded.isEmpty()) return DEFAULT;

    // handle common case of single ord
    if (encoded.indexOf('\n') < 0)
      return new BOrdList(new BOrd[] { BOrd.make(encoded) }, encoded);

    // decode new line delim list
    ArrayList<BOrd> list = new ArrayList<BOrd>();
    // StringTokenizer skips empty tokens, so the text a, newline, newline, b yields two ords, not
    // three.
    StringTokenizer st = new StringTokenizer(encoded, "\n");
    while(st.hasMoreTokens())
      list.add(BOrd.make(st.nextToken()));

    BOrd[] ords = new BOrd[list.size()];
    ords = list.toArray(ords);
    return new BOrdList(ords, encoded);
  }

  public Iterator<BOrd> iterator()
  {
    return new Iterator<BOrd>()
    {
      public boolean hasNext()
      {
        return i < ords.length;
      }
    
      public BOrd next()
      {
        if (i >= ords.length) throw new NoSuchElementException();
        return ords[i++];
      }
    
      private int i = 0;
    };
  }

  @Override
  public String toString(Context context)
  {
    if (ords.length == 1)
      return ords[0].toString(context);

    // The display form joins ords with semicolons rather than the newlines used for encoding.
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < ords.length; i++)
    {
      if (i > 0) s.append("; ");
      s.append(ords[i].toString(context));
    }
    return s.toString();
  }
  
  public Type getType() { return TYPE; }

  private int hashCode = -1;

  private BOrd[]  ords;
  private String  string;     // encoded form

  public static final BOrdList NULL = new BOrdList(new BOrd[0], "");
  public static final BOrdList DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BOrdList.class);
}
