package javax.baja.units;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDimension models a dimensional unit.  A dimension is 
 * a composition of fundamental physical units raised to 
 * an integer exponent.  This includes Meter (meters), 
 * Kilogram (mass), Second (time), Ampere (current), 
 * Kelvin (temperature), Mole (material amount), Candela 
 * (light intensity), and Dollar (currency).  The abstract 
 * unit of angle, radians, isn't modeled as a dimension.
 */
public final class BDimension
  extends BSimple
{

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  private static final HashMap<BDimension, BDimension> cache = new HashMap<>();

  /**
   * Get a BDimension instance that represents the express set of
   * dimension exponents.  The exponent parameters are signed bytes 
   * which may range from -128 to +127, inclusive.
   */
  public static BDimension make(int meter, int kilogram, int second, int ampere, int kelvin, int mole, int candela)
  {
    return make(meter, kilogram, second, ampere, kelvin, mole, candela, 0);
  }
  
  /**
   * Get a BDimension instance that represents the express set of
   * dimension exponents.  The exponent parameters are signed bytes 
   * which may range from -128 to +127, inclusive.
   */
  public static BDimension make(int meter, int kilogram, int second, int ampere, int kelvin, int mole, int candela, int dollar)
  {
    BDimension d = new BDimension();
    // Each exponent is masked to its low 8 bits and packed four per int, so values outside
    // -128..127 wrap silently. For example, meter = -2 becomes 0xFE in the top byte of exp0.
    d.exp0 = (((meter)&0xff) << 24) | (((kilogram)&0xff) << 16) | (((second)&0xff) << 8) | (((ampere)&0xff) << 0);
    d.exp1 = (((kelvin)&0xff) << 24) | (((mole)&0xff) << 16) | (((candela)&0xff) << 8) | (((dollar)&0xff) << 0);
   
    // Instances are interned, so equal exponent sets always yield the same object. The lock lets
    // concurrent make() calls share one HashMap without corrupting it.
    synchronized (cache)
    {
      // The lookup works because equals and hashCode compare only exp0 and exp1, which are already
      // set on the probe object.
      BDimension cd = cache.get(d);
      // If the Dimension already exists, return the cached Dimension.
      if (cd != null)
        return cd;
      // Otherwise add it to the map.
      cache.put(d, d);
      return d;
    }
  }

  /**
   * Private constructor; instances are obtained through make().
   */
  private BDimension() { }

  
///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////

  /**
   * Get the meter exponent.
   */
  public final int getMeter()    { return getExp(exp0, 24); }
  
  /**
   * Get the kilogram exponent.
   */
  public final int getKilogram() { return getExp(exp0, 16); }
  
  /**
   * Get the second exponent.
   */
  public final int getSecond()   { return getExp(exp0, 8); }
  
  /**
   * Get the ampere exponent.
   */
  public final int getAmpere()   { return getExp(exp0, 0); }
  
  /**
   * Get the kelvin exponent.
   */
  public final int getKelvin()   { return getExp(exp1, 24); }
  
  /**
   * Get the mole exponent.
   */
  public final int getMole()     { return getExp(exp1, 16); }
  
  /**
   * Get the candela exponent.
   */
  public final int getCandela()  { return getExp(exp1, 8); }
  
  /**
   * Get the dollar exponent.
   */
  public final int getDollar()  { return getExp(exp1, 0); }

  /**
   * Get the Type.
   */
  @Override()
  public Type getType() { return TYPE; }
  
///////////////////////////////////////////////////////////////////////////
// String
///////////////////////////////////////////////////////////////////////////

  /**
   * Convert to a canonical textual format of the form:
   *   m³·kg²·s-2
   */
  @Override()
  public String toString(Context cx)
  {
    StringBuffer s = new StringBuffer();
    append(s, "m",   getMeter());
    append(s, "kg",  getKilogram());
    append(s, "s",   getSecond());
    append(s, "A",   getAmpere());
    append(s, "K",   getKelvin());
    append(s, "mol", getMole());
    append(s, "cd",  getCandela());
    append(s, "$",   getDollar());
    return s.toString();
  }
  
  private static void append(StringBuffer s, String n, int e)
  {
    // A zero exponent adds nothing, so a dimensionless value prints as an empty string.
    if (e == 0)
      return;
      
    if (s.length() > 0)
      s.append('·');
      
    s.append(n);
      
    // An exponent of 1 prints only the symbol. Exponents 2 and 3 use superscripts, and other
    // values print as digits: -2 gives "s-2" and 4 gives "m4".
    if (e > 1)
    {
      if (e == 2)
        s.append('²');
      else if (e == 3)
        s.append('³');
      else
        s.append(e);
    }  
    else if (e < 0)
    { 
      s.append(e);
    }  
  }

///////////////////////////////////////////////////////////////////////////
// Object
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Hash exponents.
   */
  @Override()
  public final int hashCode()
  {
    // The shift keeps exp0 and exp1 from cancelling each other when both hold the same bit
    // pattern.
    return exp0 ^ (exp1 << 1);
  }
  
  /**
   * Equals operator based on exponents.
   */
  @Override()
  public final boolean equals(Object obj)
  {
    if (obj instanceof BDimension)
    {
      BDimension b = (BDimension)obj;
      return exp0 == b.exp0 && exp1 == b.exp1;
    }
    return false;
  }

///////////////////////////////////////////////////////////////////////////
// Encoding
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Encode as the string encoding.
   */
  @Override()
  public final void encode(DataOutput out) 
    throws IOException
  {
    out.writeUTF(encodeToString());
  }
  
  /**
   * Decode from the string encoding.
   */
  @Override()
  public final BObject decode(DataInput in) 
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }
  
  /**
   *  Encode to string.
   */
  @Override()
  public final String encodeToString()
  {
    // The cached text is built once per interned instance. Exponents never change after make(), so
    // the cache stays valid.
    if (string == null)
    {
      int val;
      StringBuilder sb = new StringBuilder();
      val = getMeter();
      if (val != 0)
      {
        // Each nonzero exponent is written as "(symbol[exp])", with the exponent omitted when it
        // is 1. For example, m/s² encodes as "(m)(s-2)". decodeFromString relies on this exact
        // form.
        sb.append('(').append('m');
        if (val != 1)
          sb.append(val);
        sb.append(')');
      }
      val = getKilogram();
      if (val != 0)
      {
        sb.append('(').append('k').append('g');
        if (val != 1)
          sb.append(val);
        sb.append(')');
      }
      val = getSecond();
      if (val != 0)
      {
        sb.append('(').append('s');
        if (val != 1)
          sb.append(val);
        sb.append(')');
      }
      val = getAmpere();
      if (val != 0)
      {
        sb.append('(').append('A');
        if (val != 1)
          sb.append(val);
        sb.append(')');
      }
      val = getKelvin();
      if (val != 0)
      {
        sb.append('(').append('K');
        if (val != 1)
          sb.append(val);
        sb.append(')');
      }
      val = getMole();
  
      if (val != 0)
      {
        // The mole symbol here is "Mol", not "mol" as in toString. The decoder switches on 'M' and
        // skips the two following letters.
        sb.append('(').append("Mol");
        if (val != 1)
          sb.append(val);
        sb.append(')');
      }
      val = getCandela();
      if (val != 0)
      {
        sb.append('(').append("cd");
        if (val != 1)
          sb.append(val);
        sb.append(')');
      }
      val = getDollar();
      if (val != 0)
      {
        sb.append('(').append('$');
        if (val != 1)
          sb.append(val);
        sb.append(')');
      }
      string = sb.toString();
    }
    return string;

  }
  
  
  /**
   *  Decode from string representation to BDimension
   */
  @Override
  public final BObject decodeFromString(String data) throws IOException
  {

    // An empty string skips the loop and yields the dimensionless instance. Any malformed input,
    // including running off the end, ends up as an IOException carrying the input text.
    try
    {
      int meter    = 0;
      int kilogram = 0;
      int second   = 0;
      int ampere   = 0;
      int kelvin   = 0;
      int mole     = 0;
      int candela  = 0;
      int dollar   = 0;
      int[] out    = new int[1];
      int i = 0;
      int len = data.length();
      while (i < len)
      {
        if (data.charAt(i++) != '(')
           throw new Exception();
        // Only the first symbol letter is checked. For "kg", "Mol" and "cd", the remaining letters
        // are skipped unread. Case matters: 'k' means kilogram and 'K' means kelvin.
        switch (data.charAt(i++))
        {
          case 'm':
            meter = parseExp(data, i, out);
            break;
          case 'k':
            i++;
            kilogram = parseExp(data, i, out);
            break;
          case 's':
            second = parseExp(data, i, out);
            break;
          case 'A':
            ampere = parseExp(data, i, out);
            break;
          case 'K':
            kelvin = parseExp(data, i, out);
            break;
          case 'M':
            i += 2;
            mole = parseExp(data, i, out);
            break;
          case 'c':
            i++;
            candela = parseExp(data, i, out);
            break;
          case '$':
            dollar = parseExp(data, i, out);
            break;
          default:
            throw new Exception();
        }
        // parseExp leaves the index of the closing ')' in out[0], so the loop can check it and
        // move past it.
        i = out[0];
        if (data.charAt(i++) != ')')
          throw new Exception();
      }
      // A symbol that appears twice keeps only its last exponent.
      return make(meter, kilogram, second, ampere, kelvin, mole, candela, dollar);
    }
    catch (Throwable cause)
    {
      cause.printStackTrace();
      throw new IOException(data);
    }
  }
  
  /**
   * Parse a number.  End char must be ')'
   */
  private int parseExp(String data, int i, int[] out)
  {
    boolean neg = false;
    // An empty exponent, such as "(m)", stands for 1, matching the encoder, which omits 1.
    char c = data.charAt(i);
    if (c == ')')
    {
      out[0] = i;
      return 1;
    }

    // Only a leading '-' is accepted; '+' is rejected. Digits are read in base 10 until ')', so
    // "-12)" returns -12.
    if (c == '-')
    {
      neg = true;
      i++;
    }

    int x = 0;
    // A missing ')' runs off the end of the string and throws, which the caller turns into an
    // IOException.
    while ((c = data.charAt(i)) != ')')
    {
      if (c < '0' || c > '9')
        throw new IllegalArgumentException("not number: " + (int)c);
      x = x * 10 + (c - '0');
      i++;
    }
    out[0] = i;
    if (neg)
      return -x;
    return x;
  }
  
  @Override()
  public boolean isNull() { return this.equals(NULL); }
  
///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////

  private static int getExp(int exp, int off)
  {
    // The cast to byte sign-extends the 8-bit field. For example, 0xFE reads back as -2, not 254.
    return (byte)((exp >> off) & 0xff);
  }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  public static final BDimension DEFAULT = BDimension.make(0, 0, 0, 0, 0, 0, 0);
  /**
   * NULL is the dimensionless instance, so isNull is true for any dimension with all exponents
   * zero.
   */
  public static final BDimension NULL = DEFAULT;
  
  public static final Type TYPE = Sys.loadType(BDimension.class);

  private int exp0;
  private int exp1;
  private String string; // cached string
  
}
