/*
 * Holds an immutable annotation value of four integers, p, q, wixelWidth and wixelHeight, together
 * with its comma-separated text form. The factories and translate build instances through the
 * private int constructor, which renders the text once, while the string constructor parses text
 * back and keeps it as given. encode, decode and decodeFromString carry values through that text,
 * and equals and hashCode compare only the four integers.
 */
package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.baja.io.BajaIOException;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWsAnnotation is data for one annotation
 *
 */
public final class BWsAnnotation extends BSimple
{

////////////////////////////////////////////////////////////////
// Property override
////////////////////////////////////////////////////////////////
  
  public static final String PROPERTY_NAME = "wsAnnotation";
  
///////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////
  
  public static final BWsAnnotation DEFAULT = new BWsAnnotation(0, 0, 8, 0);
  
  /**
   * Uses the DEFAULT width of 8 and height of 0, so make(3, 4) renders as "3,4,8" with no height
   * part.
   */
  public static BWsAnnotation make(int x, int y) 
  {
    return new BWsAnnotation(x, y, DEFAULT.wixelWidth, DEFAULT.wixelHeight);
  }
  
  public static BWsAnnotation make(int x, int y, int wixelWidth)
  {
    return new BWsAnnotation(x, y, wixelWidth, DEFAULT.wixelHeight);
  }
  
  public static BWsAnnotation make(int x, int y, int wixelWidth, int wixelHeight)
  {
    return new BWsAnnotation(x, y, wixelWidth, wixelHeight);
  }

  /**
   * A null argument falls back to the other one, or to DEFAULT when both are null. Otherwise the
   * result takes p and q from b and the larger width and height of the two; for example a at 1,1
   * with width 8 and height 0, merged with b at 5,6 with width 4 and height 2, gives "5,6,8,2".
   */
  public static BWsAnnotation merge(BWsAnnotation a, BWsAnnotation b)
  {
    if (a == null && b == null) return DEFAULT;
    if (a == null) return b;
    if (b == null) return a;
    
    int wixelWidth  = Math.max(a.wixelWidth,  b.wixelWidth);
    int wixelHeight = Math.max(a.wixelHeight, b.wixelHeight);
    
    return new BWsAnnotation(b.p, b.q, wixelWidth, wixelHeight); 
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  private BWsAnnotation(int p, int q, int wixelWidth, int wixelHeight)
  {
    this.p           = p;
    this.q           = q;
    this.wixelWidth  = wixelWidth;
    this.wixelHeight = wixelHeight;
    
    StringBuffer s = new StringBuffer();
    s.append(p).append(',').append(q).append(',').append(wixelWidth);
    // A height of zero is left out of the text, so the string constructor reads a three-part form
    // back with height 0.
    if ( wixelHeight != 0 )
    {
      s.append(',').append(wixelHeight);
    }
    string = s.toString();
  }

  private BWsAnnotation(String s) throws Exception
  {
    // Only the text before the first '|' is parsed; a missing part throws NoSuchElementException
    // and a bad number throws NumberFormatException, and decodeFromString wraps both.
    StringTokenizer st = new StringTokenizer(s, "|");
    
    StringTokenizer st2 = new StringTokenizer(st.nextToken(), ",");
    p = Integer.parseInt(st2.nextToken());
    q = Integer.parseInt(st2.nextToken());
    wixelWidth = Integer.parseInt(st2.nextToken());
    if ( st2.hasMoreTokens() )
    {
      wixelHeight = Integer.parseInt(st2.nextToken());
    }
    else
    {
      wixelHeight = 0;
    }
    
    // The input is kept unchanged, so encodeToString returns it verbatim, including any text after
    // '|' or an explicit trailing 0 height, although equals sees only the four integers.
    string = s;
  }

////////////////////////////////////////////////////////////////
// Basic Access
////////////////////////////////////////////////////////////////
  
  public BWsAnnotation translate(int dx, int dy)
  {                               
    return new BWsAnnotation(p+dx, q+dy, wixelWidth, wixelHeight);
  }
  
  public int hashCode() { return p ^ q ^ wixelWidth ^ wixelHeight; }
  
  public boolean equals(Object o)
  {
    if ( o instanceof BWsAnnotation )
    {
      BWsAnnotation a = (BWsAnnotation) o;
      if ( p           != a.p )           return false;
      if ( q           != a.q )           return false;
      if ( wixelWidth  != a.wixelWidth )  return false;
      if ( wixelHeight != a.wixelHeight ) return false;
      
      return true;
    }

    return false;
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////
  
  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(string);
  }
  
  public BObject decode(DataInput in)
    throws IOException
  {
    String s = in.readUTF();
    return decodeFromString(s);
  }
  
  public String encodeToString() throws IOException
  {
    return string;
  }
  
  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      return new BWsAnnotation(s);
    }
    catch (Exception e)
    {
      throw new BajaIOException(s, e);
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWsAnnotation.class);
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private String string;

  public final int p;
  public final int q;
  public final int wixelWidth;
  public final int wixelHeight;
  
}
