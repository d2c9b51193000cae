package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataSet is an immutable set of data values, in the order they were
 * first added; it holds the values of a multi-valued tag.  Each value
 * is written with its type spec, so the set reads back values of the
 * same types.  The string form is "spec=value" entries joined by ';',
 * a backslash escaping ';' and backslash in a value.
 */
public final class BDataSet
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make a set of the given values; duplicates are kept once.
   */
  public static BDataSet make(Collection<? extends BIDataValue> values)
  {
    // An empty collection answers the shared NULL, so every empty set is the same instance.
    if (values.isEmpty()) return NULL;
    for (BIDataValue v : values)
    {
      // Only BSimple values are taken, because encode writes each value through BSimple. A single
      // non-simple value rejects the whole collection before anything is built.
      if (!(v instanceof BSimple)) throw new IllegalArgumentException("Not a simple data value: " + v);
    }
    // The LinkedHashSet copy drops duplicates by equals and keeps first-added order. Later changes
    // to the caller's collection do not reach the set.
    return new BDataSet(new LinkedHashSet<BIDataValue>(values));
  }

  private BDataSet(LinkedHashSet<BIDataValue> values)
  {
    this.values = values;
  }

////////////////////////////////////////////////////////////////
// Set
////////////////////////////////////////////////////////////////

  /**
   * Does the set hold the value?
   */
  public boolean contains(BIDataValue value)
  {
    return values.contains(value);
  }

  /**
   * Is the set empty?
   */
  public boolean isEmpty()
  {
    return values.isEmpty();
  }

  /**
   * Get a set with the values of this set and of that set.
   */
  public BDataSet add(BDataSet that)
  {
    LinkedHashSet<BIDataValue> acc = new LinkedHashSet<>(values);
    acc.addAll(that.values);
    // When that set adds nothing new, this same instance is answered, e.g. {a, b} add {b} gives
    // this.
    if (acc.size() == values.size()) return this;
    return new BDataSet(acc);
  }

  /**
   * Get a set without the value.
   */
  public BDataSet remove(BIDataValue value)
  {
    if (!values.contains(value)) return this;
    LinkedHashSet<BIDataValue> acc = new LinkedHashSet<>(values);
    acc.remove(value);
    // Removing the last value answers NULL rather than a new empty set.
    return acc.isEmpty() ? NULL : new BDataSet(acc);
  }

  /**
   * Get the values as an unmodifiable set.
   */
  public Set<BIDataValue> asImmutableSet()
  {
    return Collections.unmodifiableSet(values);
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public boolean isNull()
  {
    return values.isEmpty();
  }

  public int hashCode()
  {
    return values.hashCode();
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof BDataSet)) return false;
    // Set equality ignores order: {a, b} equals {b, a}, though their string forms differ. hashCode
    // agrees, since it is also the set's hash.
    return values.equals(((BDataSet)obj).values);
  }

  public String toString(Context cx)
  {
    StringBuilder s = new StringBuilder();
    for (BIDataValue v : values)
    {
      if (s.length() > 0) s.append(", ");
      s.append(((BObject)v).toString(cx));
    }
    return s.toString();
  }

  public void encode(DataOutput out)
    throws IOException
  {
    // Binary form: the count, then for each value its type spec as UTF followed by the value's own
    // encoding. decode reads them back in the same order.
    out.writeInt(values.size());
    for (BIDataValue v : values)
    {
      BSimple simple = (BSimple)v;
      out.writeUTF(simple.getType().getTypeSpec().encodeToString());
      simple.encode(out);
    }
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    int n = in.readInt();
    // A negative count is rejected. A count larger than the data holds ends in an EOFException
    // from the reads.
    if (n < 0) throw new IOException("Invalid data set size: " + n);
    LinkedHashSet<BIDataValue> acc = new LinkedHashSet<>();
    for (int i = 0; i < n; ++i)
    {
      BSimple proto = prototype(in.readUTF());
      // Duplicate values in the input collapse, so n entries can give a smaller set.
      acc.add((BIDataValue)proto.decode(in));
    }
    return acc.isEmpty() ? NULL : new BDataSet(acc);
  }

  public String encodeToString()
    throws IOException
  {
    StringBuilder s = new StringBuilder();
    for (BIDataValue v : values)
    {
      BSimple simple = (BSimple)v;
      if (s.length() > 0) s.append(';');
      s.append(simple.getType().getTypeSpec().encodeToString()).append('=');
      // Only the value text is escaped, and the spec is written as it stands. decodeFromString
      // takes the spec up to the first '=', so an '=' inside the value needs no escape.
      BNameList.escapeItem(s, simple.encodeToString());
    }
    return s.toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    LinkedHashSet<BIDataValue> acc = new LinkedHashSet<>();
    int len = s.length();
    int i = 0;
    while (i < len)
    {
      int eq = s.indexOf('=', i);
      if (eq < 0) throw new IOException("Invalid data set: " + s);
      BSimple proto = prototype(s.substring(i, eq));
      StringBuilder text = new StringBuilder();
      i = eq + 1;
      // The value runs to the next unescaped ';'. A backslash takes the next character as it
      // stands, e.g. "spec=a\;b" gives the value text "a;b".
      while (i < len && s.charAt(i) != ';')
      {
        char ch = s.charAt(i);
        if (ch == '\\')
        {
          // A lone backslash at the end of the string is rejected.
          if (++i == len) throw new IOException("Invalid data set: " + s);
          ch = s.charAt(i);
        }
        text.append(ch);
        ++i;
      }
      // This steps past the ';', or past the end after the last entry, which ends the outer loop.
      ++i;
      acc.add((BIDataValue)proto.decodeFromString(text.toString()));
    }
    // The empty string decodes to NULL.
    return acc.isEmpty() ? NULL : new BDataSet(acc);
  }

  /**
   * Get an instance of the simple type named by the spec, to decode with.
   */
  private static BSimple prototype(String spec)
    throws IOException
  {
    BObject obj;
    try
    {
      // Runtime failures from the spec are rethrown as IOException, so decoding reports one kind
      // of failure.
      obj = BTypeSpec.make(spec).getInstance();
    }
    catch (RuntimeException e)
    {
      throw new IOException("Cannot make data value of type " + spec, e);
    }
    // Both checks are needed: BSimple to decode the value with, and BIDataValue for it to be held
    // in the set.
    if (!(obj instanceof BSimple) || !(obj instanceof BIDataValue))
      throw new IOException("Not a simple data value type: " + spec);
    return (BSimple)obj;
  }

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final LinkedHashSet<BIDataValue> values;

  /**
   * The empty set.
   */
  public static final BDataSet NULL = new BDataSet(new LinkedHashSet<BIDataValue>());
  /**
   * DEFAULT is the same instance as NULL.
   */
  public static final BDataSet DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BDataSet.class);
}
