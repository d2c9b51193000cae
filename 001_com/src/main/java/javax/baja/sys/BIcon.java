package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;

/**
 * BIcon represents an ordered set of ords which
 * resolve to icon resources. The order of ords in the
 * BIcon determines the resolution order.
 */
public final class BIcon
  extends BSimple
{

//////////////////////////////////////////////////////////////
// Factory Methods
////////////////////////////////////////////////////////////////

  public static BIcon make(String ordList)
  {
    return make(BOrdList.make(ordList));
  }

  public static BIcon make(BOrd o)
  {
    return make(BOrdList.make(o));
  }

  public static BIcon make(BOrdList ol)
  {
    // Icons are interned by their encoded ord list, so equal lists yield the same instance and
    // share its cached image. The HashMap is accessed only while holding its own lock, so
    // concurrent callers see a consistent map and share one instance per key.
    synchronized (cache)
    {
      BIcon i = cache.get(ol.encodeToString());
      if (i != null) return i;

      i = new BIcon(ol);
      cache.put(ol.encodeToString(), i);
      return i;
    }
  }

  public static BIcon std(String file)
  {
    return make("module://icons/x16/" + file);
  }

  /**
   * Concatenates the ords with i1's first, so i1's sources are tried before i2's during
   * resolution. For example, two ords plus one ord gives a three ord icon that is itself interned
   * through make.
   */
  public static BIcon make(BIcon i1, BIcon i2)
  {
    BOrdList i1ol = i1.ordList;
    BOrdList i2ol = i2.ordList;

    int i1size = i1ol.size();
    int i2size = i2ol.size();

    int newSize = i1size + i2size;

    BOrd[] newOrds = new BOrd[newSize];

    for(int i=0; i<i1size; ++i)
      newOrds[i] = i1ol.get(i);

    for(int i=0; i<i2size; ++i)
      newOrds[i+i1size] = i2ol.get(i);


    return make(BOrdList.make(newOrds));
  }

  /**
   * Private so every instance except DEFAULT goes through the cache.
   */
  private BIcon(BOrdList ol)
  {
    this.ordList = ol;
  }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  public BOrdList getOrdList() { return this.ordList; }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString(Context cx)
  {
    return ordList.toString(cx);
  }

  public int hashCode()
  {
    return this.ordList.hashCode();
  }

  public boolean equals(Object o)
  {
    if ( o instanceof BIcon )
      return this.ordList.equals( ((BIcon)o).ordList );
    else
      return false;
  }

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////
  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(ordList.encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    // Decoding goes through make, so a decoded icon is the interned instance rather than a fresh
    // copy.
    return make(in.readUTF());
  }

  public String encodeToString()
    throws IOException
  {
    return ordList.encodeToString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    return make(s);
  }

////////////////////////////////////////////////////////////////
// fw
////////////////////////////////////////////////////////////////
  public Object fw(int id, Object value, Object arg2, Object arg3, Object arg4)
  {
    // Slot 203 returns the cached image and 204 replaces it, returning null; other ids fall
    // through to the superclass.
    switch(id)
    {
      // 203 reads the cached image, 204 stores it
      case 203  : return image;
      case 204  : image = value; return null;
      default: return super.fw(id, value, arg2, arg3, arg4);
    }
  }
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final BIcon DEFAULT = new BIcon(BOrdList.NULL);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIcon.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BOrdList ordList;
  /**
   * The image is stored per instance, so interning lets every user of an equal ord list reuse one
   * loaded image.
   */
  Object image;
  private static HashMap<String,BIcon> cache = new HashMap<String,BIcon>();
}
