package javax.baja.sys;

import com.tridium.sys.schema.EnumType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.IntHashMap;
import javax.baja.util.Lexicon;

public final class BEnumRange
     extends BSimple
     implements BIDataValue
{
///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  /**
   * Create an enumeration range for the specified enum or return
   * BEnumRange.DEFAULT if frozen is null.
   */
  public static BEnumRange make(Type frozen)
  {
    return make(frozen, null, null, 0);
  }

  /**
   * Create a dense enumeration range from the specified tags.
   * Ordinals are assigned sequentially starting at zero.
   */
  public static BEnumRange make(String[] tags)
  {
    int[] ordinals = new int[tags.length];
    for (int i=0; i<ordinals.length; ++i) ordinals[i] = i;
    return make(null, ordinals, tags, ordinals.length);
  }

  /**
   * Create dynamic enumeration range from the parallel
   * arrays of ordinals and tags.
   * @see #make(Type,int[],String[],int)
   */
  public static BEnumRange make(int[] ordinals, String[] tags)
  {
    return make(null, ordinals, tags, ordinals.length);
  }

  /**
   * Create an enumeration range for the specified enum.  Ordinals and
   * tags specify the dynamic enum ranges.
   */
  public static BEnumRange make(Type frozen, int[] ordinals, String[] tags)
  {
    return make(frozen, ordinals, tags, ordinals.length);
  }

  /**
   * Create an enumeration range based on the parallel arrays of
   * ordinals and tags.  These arrays are parsed in order.<p>
   *
   * Since the returned value may be interned, the ordinals and tags
   * parameters may be reused.  If the range will only contain
   * dynamic ordinals, [Frozen Type] should be null and [length] should
   * be ordinals.length.  If BEnumRange.DEFAULT is returned, then the tags and
   * ordinals arrays are ignored.
   *
   * If there is a conflict between a dynamic ordinal and a ordinal
   * defined within the specified frozen enum, then the dynamic
   * ordinal is ignored by this method and a warning is logged.
   *
   * @param frozen         Optional frozen type of baja:FrozenEnum
   * @param ordinals       Array of dynamic ordinals in this range or null
   * @param tags           Parallel array of tags for dynamic ordinals or null
   * @param length         Number of values defined in ordinals and tags
   *
   */
  public static BEnumRange make(Type      frozen,
                                int[]     ordinals,
                                String[]  tags,
                                int       length)
  {
    return make(frozen, ordinals, tags, length, null);
  }

  public static BEnumRange make(Type      frozen,
                                int[]     ordinals,
                                String[]  tags,
                                int       length,
                                BFacets   options)
  {
    if (options == null) options = BFacets.DEFAULT;

    if (ordinals == null) ordinals = noDynamic;
    if (tags     == null) tags     = noTags;

    EnumType ept = null;
    if (frozen instanceof EnumType)
      ept = (EnumType)frozen;
    else if (frozen != null)
      throw new IllegalArgumentException("frozen type is not baja:FrozenEnum - " + frozen);

    // With no entries and null options the result is a shared instance: DEFAULT when there is no
    // frozen type, otherwise the enum type's cached range if it has one.
    if (length == 0 && options.isNull())
    {
      if (ept == null) return DEFAULT;
      if (ept.getRange(false) != null) return ept.getRange(false);
      return (BEnumRange)new BEnumRange(ept,
                      noDynamic, noByOrdinal, noByTag,
                      options).intern();
    }

    IntHashMap dynamicOrdinals = new IntHashMap();
    HashMap<String,Integer> dynamicTags = new HashMap<String,Integer>();

    int count = 0;
    // Sized for every input entry; skipped entries leave unused slots that are trimmed below.
    int[] order = new int[length];
    for (int i=0; i<length; ++i)
    {
      int    ordinal = ordinals[i];
      String tag     = tags[i];

      // Tags must be valid slot names because they are written unescaped into the "tag=ordinal"
      // encoding, where '=', ',', '{', '}', '+' and '?' are delimiters.
      SlotPath.verifyValidName(tag);

      // A dynamic entry whose ordinal is already defined by the frozen enum is skipped with a
      // warning rather than rejected, so the frozen tag always wins for that ordinal.
      if (ept != null && ept.isOrdinal(ordinal))
      {
        Logger.getLogger("sys").warning(
          "Ignoring dynamic enumeration " + ordinal + ":" + tag +
          " in fixed enum " + frozen.getTypeName());
        continue;
      }

      // Duplicates among the dynamic entries themselves are errors, unlike clashes with the frozen
      // enum.
      if (dynamicOrdinals.get(ordinal) != null)
        throw new IllegalArgumentException("Duplicate ordinal: " + tag + "=" + ordinal);
      if (dynamicTags.get(tag) != null)
        throw new IllegalArgumentException("Duplicate tag: " + tag + "=" + ordinal);
      dynamicOrdinals.put(ordinal, tag);
      dynamicTags.put(tag, ordinal);
      // order keeps the caller's sequence of accepted ordinals; it becomes the dynamic array that
      // drives encoding and getOrdinals.
      order[count++] = ordinal;
    }

    // Trim to the accepted entries, since skipped frozen clashes leave count below length.
    int[] newOrder = new int[count];
    System.arraycopy(order, 0, newOrder, 0, count);
    return (BEnumRange)new BEnumRange(ept,
                    newOrder, dynamicOrdinals, dynamicTags,
                    options).intern();
  }

  private BEnumRange(
    EnumType ept,
    int[] dynamic,
    IntHashMap dynamicOrdinals,
    HashMap<String,Integer> dynamicTags,
    BFacets options
  )
  {
    this.frozen        = ept;
    this.dynamic       = dynamic;
    this.byOrdinal     = dynamicOrdinals;
    this.byTag         = dynamicTags;
    this.options       = options;

    this.lexicon = options.gets("lexicon", null);
  }

///////////////////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////////////////

  /**
   * All ordinals defined in this range.
   */
  public int[] getOrdinals()
  {
    int[] frozenOrds = noDynamic;
    if (frozen != null) frozenOrds = frozen.getOrdinals();
    // Frozen ordinals come first, then dynamic ones in their declared order.
    int[] newOrds = new int[frozenOrds.length + dynamic.length];
    System.arraycopy(frozenOrds, 0, newOrds, 0, frozenOrds.length);
    System.arraycopy(dynamic, 0, newOrds, frozenOrds.length, dynamic.length);
    return newOrds;
  }

  /**
   * Return if the specified ordinal has a corresponding
   * tag defined in this range.  Return false if unknown.
   */
  public boolean isOrdinal(int ordinal)
  {
    if (frozen != null && frozen.isOrdinal(ordinal)) return true;
    return byOrdinal.get(ordinal) != null;
  }

  /**
   * Return a tag for the specified ordinal, or the ordinal
   * as a string if it is not defined in this range.
   */
  public String getTag(int ordinal)
  {
    // Dynamic tags are looked up first here, while getDisplayTag checks the frozen enum first;
    // make never lets both define the same ordinal, so the results agree.
    String tag = (String)byOrdinal.get(ordinal);
    if (tag != null) return tag;
    if (frozen != null && frozen.isOrdinal(ordinal))
      return frozen.getTag(ordinal);
    return String.valueOf(ordinal);
  }

  public String getDisplayTag(int ordinal, Context cx)
  {
    // Frozen ordinals take precedence over the lexicon; dynamic tags use the lexicon named in
    // options and fall back to the unescaped tag.
    if (frozen != null && frozen.isOrdinal(ordinal))
      return frozen.get(ordinal).getDisplayTag(cx);

    String tag = (String)byOrdinal.get(ordinal);
    if (tag != null)
    {
      if (lexicon != null)
      {
        String s = Lexicon.make(lexicon, cx).get(tag, null);
        if (s != null) return s;
      }

      if (tag != null) return SlotPath.unescape(tag);
    }

    return String.valueOf(ordinal);
  }

  /**
   * Return if the specified tag has a corresponding
   * ordinal defined in this range.  Return false if unknown.
   */
  public boolean isTag(String tag)
  {
    if (frozen != null && frozen.isTag(tag)) return true;
    return byTag.get(tag) != null;
  }

  /**
   * Return a ordinal for the specified tag or throw an exception.
   */
  public int tagToOrdinal(String tag)
  {
    if (frozen != null && frozen.isTag(tag))
      return frozen.tagToOrdinal(tag);

    Integer x = (Integer)byTag.get(tag);
    if (x != null) return x.intValue();

    throw new InvalidEnumException(tag);
  }

///////////////////////////////////////////////////////////////////////////
// Get
///////////////////////////////////////////////////////////////////////////

  /**
   * Get a BEnum instance for the specified ordinal.  If no such
   * ordinal is defined as frozen in this range, a dynamic
   * instance is returned.
   */
  public BEnum get(int ordinal)
  {
    return get(ordinal, true);
  }

  /**
   * Get a BEnum instance for the specified ordinal.
   * @param ordinal  the ordinal to find
   * @param allowDynamic  if true, and ordinal is not found in this range,
   *                      then return a dynamic instance
   * @return a new instance of BEnum for this ordinal
   */
  public BEnum get(int ordinal, boolean allowDynamic)
  {
    // BOOLEAN_RANGE maps ordinal 0 to FALSE and every other ordinal to TRUE, without consulting
    // the range.
    if (this == BOOLEAN_RANGE)  // bypass nearly all checking for Boolean hackery
      return ordinal == 0 ? BBoolean.FALSE : BBoolean.TRUE;

    if (frozen != null && frozen.isOrdinal(ordinal)) return frozen.get(ordinal);

    // A dynamic enum is returned even for an ordinal the range does not define, unless
    // allowDynamic is false.
    if (allowDynamic || byOrdinal.get(ordinal) != null)
      return BDynamicEnum.make(ordinal, this);
    else
      throw new InvalidEnumException(ordinal);
  }

  /**
   * Get a BEnum instance for the specified tag.  If no such
   * tag is defined in this range an exception is thrown.
   */
  public BEnum get(String tag)
  {
    // Any tag other than exactly "false" yields TRUE here.
    if (this == BOOLEAN_RANGE)  // bypass nearly all checking for Boolean hackery
      return tag.equals("false") ? BBoolean.FALSE : BBoolean.TRUE;

    if (frozen != null && frozen.isTag(tag)) return frozen.get(tag);

    if (byTag.get(tag) != null)
      return BDynamicEnum.make(((Integer)byTag.get(tag)).intValue(), this);

    throw new InvalidEnumException(tag);
  }

  /**
   * Return if the specified ordinal represents a frozen
   * enum in this range.
   */
  public boolean isFrozenOrdinal(int ordinal)
  {
    return frozen != null && frozen.isOrdinal(ordinal);
  }

  /**
   * Return if the specified ordinal represents a dynamic
   * enum in this range.
   */
  public boolean isDynamicOrdinal(int ordinal)
  {
    return byOrdinal.get(ordinal) != null;
  }

  /**
   * The frozen model for this range or null if entirely dynamic.
   */
  public Type getFrozenType()
  {
    return frozen;
  }

  /**
   * Config options.
   */
  public BFacets getOptions()
  {
    return options;
  }

///////////////////////////////////////////////////////////////////////////
// BSimple
///////////////////////////////////////////////////////////////////////////

  @Override
  public boolean isNull() { return frozen == null && dynamic.length == 0; }

  public int hashCode()
  {
    try
    {
      // The hash is cached lazily from the encoded string; -1 marks it as not yet computed.
      if (hashCode == -1)
        hashCode = encodeToString().hashCode();
      return hashCode;
    }
    catch(Exception e) { return System.identityHashCode(this); }
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof BEnumRange)) return false;
    BEnumRange e = (BEnumRange)obj;

    // Frozen types are compared by identity.
    if ((frozen == null ? null : frozen) != (e.frozen == null ? null : e.frozen)) return false;

    // Only the frozen type and the ordinal-to-tag map are compared, so options and the order of
    // dynamic entries do not affect equality, though they do affect hashCode.
    return byOrdinal.equals(e.byOrdinal);
  }

  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  public final BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public final String encodeToString()
    throws IOException
  {
    // The encoding is computed once and cached; the fields it reads are final.
    if (string == null)
    {
      StringBuilder buf = new StringBuilder();
      if (frozen != null)
      {
        String module = frozen.getModule().getModuleName();
        String name   = frozen.getTypeName();
        buf.append(module).append(':').append(name);
      }

      // A range with no frozen type always writes braces, even when empty, so "{}" round-trips to
      // DEFAULT.
      if (dynamic.length > 0 || frozen == null)
      {
        if (buf.length() > 0) buf.append('+');

        buf.append('{');
        for (int i=0; i<dynamic.length; ++i)
        {
          int ordinal = dynamic[i];
          String tag  = (String)byOrdinal.get(ordinal);
          if (i > 0) buf.append(',');
          buf.append(tag).append('=').append(ordinal);
        }
        buf.append('}');
      }

      if (!options.isNull())
      {
        buf.append('?').append(options.encodeToString());
      }

      string = buf.toString();
    }
    return string;
  }

  public String encodeToStringExpanded()
    throws IOException
  {
    // Unlike encodeToString, this lists frozen entries inline and omits the frozen type name and
    // the options.
    if (frozen == null)
      return encodeToString();

    StringBuilder buf = new StringBuilder();
    int[] ordinals = getOrdinals();
    buf.append('{');
    for (int i=0; i<ordinals.length; ++i)
    {
      int ordinal = ordinals[i];
      String tag  = getTag(ordinal);
      if (i > 0) buf.append(',');
      buf.append(tag).append('=').append(ordinal);
    }
    buf.append('}');
    return buf.toString();
  }

  public final BObject decodeFromString(String dynamic)
    throws IOException
  {
    try
    {
      // The empty dynamic form decodes straight to DEFAULT, matching what encodeToString writes
      // for a range with no frozen type, no entries and null options.
      if (dynamic.equals("{}")) return DEFAULT;

      int fi = dynamic.indexOf('?');
      BFacets options = null;
      // Options follow the first '?'; a '?' at index 0 is not treated as an options separator.
      if (fi > 0)
      {
        options     = BFacets.make(dynamic.substring(fi+1));
        dynamic     = dynamic.substring(0, fi);
      }

      String[] ss = splitFrozenDynamic(dynamic);
      String   frozenStr  = ss[0];
      String   dynamicStr = ss[1];

      Type frozen = null;
      if (frozenStr != null)
      {
        // A frozen type whose module is not installed does not fail the decode; the whole range
        // decodes as NULL, dropping any dynamic entries and options.
        try { frozen = Sys.getType(frozenStr); }
        catch(ModuleNotFoundException e) { return NULL; }
      }

      if (dynamicStr == null) return make(frozen, null, null, 0, options);
      if (dynamicStr.charAt(0) != '{')                           throw new IOException();
      if (dynamicStr.charAt(dynamicStr.length()-1) != '}')       throw new IOException();

      dynamicStr = dynamicStr.substring(1, dynamicStr.length()-1);
      // Each dynamic entry needs at least four characters plus a separator, e.g. "a=1,"; so
      // "a=1,b=2" (7 chars) gives 7/4+1 = 2 slots, enough for both entries.
      int max = dynamicStr.length()/4+1;
      int[]    ordinals  = new int[max];
      String[] tags = new String[max];
      int length = parseDynamic(dynamicStr, ordinals, tags);
      return make(frozen, ordinals, tags, length, options);
    }
    catch(IOException e) { throw e; }
    catch(Exception  e)
    {
      e.printStackTrace();
      throw new IOException(dynamic);
    }
  }

  /**
   * Split a serialized range into frozen and dynamic portions
   */
  static String[] splitFrozenDynamic(String dynamic)
  {
    String frozenStr  = null;
    String dynamicStr = null;
    int plus = dynamic.indexOf('+');
    if (plus < 0)
    {
      // Without '+', a leading '{' means the text is purely dynamic, otherwise it is purely a
      // frozen type name. With '+', either part may come first.
      if      (dynamic.startsWith("{")) dynamicStr = dynamic;
      else                              frozenStr  = dynamic;
    }
    else if (dynamic.startsWith("{"))
    {
      dynamicStr = dynamic.substring(0, plus);
      frozenStr  = dynamic.substring(plus+1);
    }
    else
    {
      frozenStr  = dynamic.substring(0, plus);
      dynamicStr = dynamic.substring(plus+1);
    }
    return new String[] {frozenStr, dynamicStr};
  }

  /**
   * Initialize ordinals and tags with a serialized dynamic range
   */
  static int parseDynamic(String dynamic, int[] ordinals, String[] tags)
    throws Exception
  {
    int count = 0;
    // Tags and ordinals alternate, split on both '=' and ','; an odd token count makes the second
    // nextToken throw, which decodeFromString reports as an IOException.
    StringTokenizer st = new StringTokenizer(dynamic, "=,");
    while (st.hasMoreTokens())
    {
      tags[count] = st.nextToken();
      ordinals[count] = Integer.parseInt(st.nextToken());
      count++;
    }
    return count;
  }

  public BIDataValue toDataValue() { return this; }

  public Type getType() { return TYPE; }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  static int[]    noDynamic = new int[0];
  static String[] noTags    = new String[0];
  static IntHashMap noByOrdinal = new IntHashMap();
  static HashMap<String,Integer> noByTag = new HashMap<String,Integer>();

  /**
   * NULL has no frozen type and no dynamic entries, so isNull is true; DEFAULT is the same
   * instance.
   */
  public static final BEnumRange NULL = new BEnumRange(
    null,
    noDynamic,
    noByOrdinal,
    noByTag,
    BFacets.DEFAULT);

  public static final BEnumRange DEFAULT = NULL;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BEnumRange.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Instance of range used by boolean baja:Enum.
   */
  static final BEnumRange BOOLEAN_RANGE = BEnumRange.make(new String[] { "false","true" });

  private final EnumType       frozen;
  private final int[]          dynamic;
  private final IntHashMap     byOrdinal;
  private final HashMap<String, Integer>       byTag;
  private       String         string;
  private final BFacets        options;
  private final String         lexicon;
  BFacets                      asFacets;
  private       int            hashCode = -1;


}
