package javax.baja.status;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BBitString;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.Lexicon;

/**
 * BStatus models the standard set of control point status flags.
 * BStatus is an immutable bag of status flags and subclasses
 * BBitString to model the flags as an array of bits.  BStatus
 * also supports name/value pairs to store additional status
 * information.
 * <p>
 * The currently predefined status flags for control points are:
 * <ul>
 * <li>{@code disabled}</li>
 * <li>{@code fault}</li>
 * <li>{@code down}</li>
 * <li>{@code alarm}</li>
 * <li>{@code stale}</li>
 * <li>{@code overridden}</li>
 * <li>{@code null}</li>
 * <li>{@code unackedAlarm}</li>
 * </ul>
 * An example use of the name/value pairs is to record
 * the activeLevel of the status.  Listed below is an example
 * usage:
 *
 * <pre>
 * // create bitwise status for point in alarm (8)
 * BStatus status = BStatus.make(8);
 *
 * // add activeLevel to status facets
 * status = BStatus.make(status, BStatus.ACTIVE_LEVEL, level);
 *
 * // clear the disabled flag
 * status = BStatus.makeDisabled(status, false);
 * </pre>
 *
 * @see javax.baja.status.BStatusValue
 */
public final class BStatus
    extends BBitString
    implements BIStatus
{

  /**
   * Display colors for each flag, loaded once from the lexicon in the static block below. Each
   * stays null when the color type or the lexicon key is absent, so callers must handle a null
   * color.
   */
  public static BSimple disabledFg;
  public static BSimple disabledBg;
  public static BSimple faultFg;
  public static BSimple faultBg;
  public static BSimple downFg;
  public static BSimple downBg;
  public static BSimple alarmFg;
  public static BSimple alarmBg;
  public static BSimple staleFg;
  public static BSimple staleBg;
  public static BSimple overriddenFg;
  public static BSimple overriddenBg;
  /**
   * Cache of facet-free instances indexed by the raw bits, covering every combination of the eight
   * flags (0 to 255). Entries are created lazily and never replaced.
   */
  private static BStatus[] nullLookupTable = new BStatus[256];

  /**
   * This block runs before the flag constants and shared instances below are initialized. A
   * missing color type leaves every color null without logging; any other failure is printed and
   * also leaves the remaining colors null.
   */
  static
  {
    try
    {
      Lexicon lex = Lexicon.make("baja");
      BSimple def = (BSimple)Sys.getType("gx:Color").getInstance();
      disabledFg   = color(lex, def, "Status.disabled.fg");
      disabledBg   = color(lex, def, "Status.disabled.bg");
      faultFg      = color(lex, def, "Status.fault.fg");
      faultBg      = color(lex, def, "Status.fault.bg");
      downFg       = color(lex, def, "Status.down.fg");
      downBg       = color(lex, def, "Status.down.bg");
      alarmFg      = color(lex, def, "Status.alarm.fg");
      alarmBg      = color(lex, def, "Status.alarm.bg");
      staleFg      = color(lex, def, "Status.stale.fg");
      staleBg      = color(lex, def, "Status.stale.bg");
      overriddenFg = color(lex, def, "Status.overridden.fg");
      overriddenBg = color(lex, def, "Status.overridden.bg");
    }
    catch(TypeNotFoundException e)
    {
      // no color type available; colors stay null
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Each flag is one bit, so the eight flags fill bits 0 through 7. That is why the null-facet
   * cache holds 256 entries and why getBit treats its argument as a mask rather than an index.
   */
  public final static int DISABLED = 0x01;
  public final static int FAULT    = 0x02;
  public final static int DOWN     = 0x04;
  public final static int ALARM    = 0x08;
  public final static int STALE    = 0x10;
  public final static int OVERRIDDEN = 0x20;
  public final static int NULL = 0x40;
  public final static int UNACKED_ALARM = 0x80;

  public final static BStatus ok = make(0,  BFacets.NULL);
  public final static BStatus disabled = make(DISABLED, BFacets.NULL);
  public final static BStatus fault    = make(FAULT,    BFacets.NULL);
  public final static BStatus down     = make(DOWN,     BFacets.NULL);
  public final static BStatus alarm    = make(ALARM,    BFacets.NULL);
  public final static BStatus stale    = make(STALE,    BFacets.NULL);
  public final static BStatus overridden    = make(OVERRIDDEN,    BFacets.NULL);
  public final static BStatus nullStatus = make(NULL, BFacets.NULL);
  public final static BStatus unackedAlarm = make(UNACKED_ALARM, BFacets.NULL);


  /**
   * Default instance is Ok.
   */
  public final static BStatus DEFAULT = ok;

  /**
   * Static construction with bits and no facets.
   */
  public static BStatus make(int bits)
  {
    return make(bits, BFacets.NULL);
  }

  /**
   * Keeps the facets of the given status and swaps only the bits. It returns the same instance
   * when the bits are unchanged.
   */
  public static BStatus make(BStatus status, int bits)
  {
    if(status.bits==bits)return status;
    return make(bits, status.facets);
  }

  /**
   * Construction with optional facets
   */
  public static BStatus make(int bits, BFacets facets)
  {
    // Facet-free statuses with bits below 256 come from the cache, so equal values share one
    // instance. Negative bits would index outside the array. Anything with facets, or with bits of
    // 256 or more, is interned instead.
    if((facets==null || facets.isNull()) && (bits<256))
    {
      // The check and the store are not synchronized, so two threads may each build an instance
      // for the same bits. Both are equal, and one wins the slot.
      if(nullLookupTable[bits]==null)
      {
        nullLookupTable[bits] =  new BStatus(bits, BFacets.NULL);
      }

      return nullLookupTable[bits];
    }
    else
    {
      return (BStatus)new BStatus(bits, facets).intern();
    }
  }

  /**
   * Get a new instance of status with the specified
   * flag set or cleared.
   */
  public static BStatus make(BStatus status, int flag, boolean on)
  {
    // Example: status bits 0x09 with flag DISABLED and on=false gives 0x09 & ~0x01 = 0x08 (alarm
    // only).
    int newBits = on ? status.bits | flag : status.bits & ~flag;
    // Returns the shared ok instance directly when the result has no bits and no facets.
    if ((newBits == 0) && status.facets.isNull()) return ok;
    if(status.bits == newBits) return status;
    return make(newBits, status.facets);
  }

  /**
   * Set the isDisabled flag.
   */
  public static BStatus makeDisabled(BStatus status, boolean on)
  {
    return make(status, DISABLED, on);
  }

  /**
   * Set the fault flag.
   */
  public static BStatus makeFault(BStatus status, boolean on)
  {
    return make(status, FAULT, on);
  }

  /**
   * Set the down flag.
   */
  public static BStatus makeDown(BStatus status, boolean on)
  {
    return make(status, DOWN, on);
  }

  /**
   * Set the alarm flag.
   */
  public static BStatus makeAlarm(BStatus status, boolean on)
  {
    return make(status, ALARM, on);
  }

  /**
   * Set the stale flag.
   */
  public static BStatus makeStale(BStatus status, boolean on)
  {
    return make(status, STALE, on);
  }

  public static BStatus makeOverridden(BStatus status, boolean on)
  {
    return make(status, OVERRIDDEN, on);
  }

  public static BStatus makeNull(BStatus status, boolean on)
  {
    return make(status, NULL, on);
  }

  public static BStatus makeUnackedAlarm(BStatus status, boolean on)
  {
    return make(status, UNACKED_ALARM, on);
  }

  /**
   * Static construction for default status with facets.
   */
  public static BStatus make(BStatus status, String name, BIDataValue value)
  {
    // This assumes BFacets.make hands back the same object when the name already maps to an equal
    // value. In that case the status itself is returned and no new instance is built.
    BFacets facets1 = BFacets.make(status.facets, name, value);
    if (facets1 == status.facets) return status;
    return make(status.bits, facets1);
  }

  /**
   * Convenience for {@link #make(BStatus,String,BIDataValue) make}.
   */
  public static BStatus make(BStatus status, String name, boolean v)
  {
    return make(status, name, BBoolean.make(v));
  }

  /**
   * Convenience for {@link #make(BStatus,String,BIDataValue) make}.
   */
  public static BStatus make(BStatus status, String name, int v)
  {
    return make(status, name, BInteger.make(v));
  }

  /**
   * Convenience for {@link #make(BStatus,String,BIDataValue) make}.
   */
  public static BStatus make(BStatus status, String name, float v)
  {
    return make(status, name, BFloat.make(v));
  }

  /**
   * Convenience for {@link #make(BStatus,String,BIDataValue) make}.
   */
  public static BStatus make(BStatus status, String name, String v)
  {
    return make(status, name, BString.make(v));
  }

  /**
   * Private so that every instance goes through make, which caches or interns it. A null facets
   * argument is stored as BFacets.NULL, so the facets field is never null.
   */
  private BStatus(int bits, BFacets facets)
  {
    this.bits= bits;
    this.facets = facets!=null?facets:BFacets.NULL;
  }

// /////////////////////////////////////////////////////////////////
// BIStatus
// /////////////////////////////////////////////////////////////////

  /**
   * Convenience for "this" - {@link BIStatus} interface
   */
  public BStatus getStatus()
  {
    return this;
  }

// /////////////////////////////////////////////////////////////////
// Facets
// /////////////////////////////////////////////////////////////////

  /**
   * Get all the facets.  If this status has no facets, then
   * {@code BFacets.NULL} is returned.
   */
  public BFacets getFacets()
  {
    return this.facets;
  }

  /**
   * Get the status value for the given facets name.  If there
   * is no facet with that name, then null is returned.
   */
  public BObject get(String name)
  {
    return this.facets.get(name);
  }

  /**
   * Get the status value facet for the given name.
   * Return the provided default value if the
   * facet map does not have a value with the key.
   */
  public boolean getb(String name, boolean def)
  {
    return this.facets.getb(name, def);
  }

  /**
   * Get the status value facet for the given name.
   * Return the provided default value if the
   * facet map does not have a value with the key.
   */
  public int geti(String name, int def)
  {
    return this.facets.geti(name, def);
  }

  /**
   * Get the status value facet for the given name.
   * Return the provided default value if the
   * facet map does not have a value with the key.
   */
  public long getl(String name, long def)
  {
    return this.facets.getl(name, def);
  }

  /**
   * Get the status value facet for the given name.
   * Return the provided default value if the
   * facet map does not have a value with the key.
   */
  public float getf(String name, float def)
  {
    return this.facets.getf(name, def);
  }

  /**
   * Get the status value facet for the given name.
   * Return the provided default value if the
   * facet map does not have a value with the key.
   */
  public double getd(String name, double def)
  {
    return this.facets.getd(name, def);
  }

  /**
   * Get the status value facet for the given name.
   * Return the provided default value if the
   * facet map does not have a value with the key.
   */
  public String gets(String name, String def)
  {
    return this.facets.gets(name, def);
  }

// /////////////////////////////////////////////////////////////////
// Access
// /////////////////////////////////////////////////////////////////

  /**
   * Get the raw bits for the status.
   */
  public int getBits()
  {
    return bits;
  }

  /**
   * Is the status ok to use - which means not
   * disabled, fault, down, stale, or null.
   */
  public boolean isValid()
  {
    // Alarm, overridden and unackedAlarm leave a status valid.
    return (bits & (DISABLED|FAULT|DOWN|STALE|NULL))==0;
  }

  /**
   * Is the status considered ok.  This means all
   * flag bits are zero.
   */
  public boolean isOk()
  {
    // Only the bits are checked. A status with facets but no flags still counts as ok.
    return bits==0;
  }

  /**
   * Is the disabled bit set.
   */
  public boolean isDisabled()
  {
    return (bits&DISABLED)!=0;
  }

  /**
   * Is the fault bit set.
   */
  public boolean isFault()
  {
    return (bits&FAULT)!=0;
  }

  /**
   * Is the down bit set.
   */
  public boolean isDown()
  {
    return (bits&DOWN)!=0;
  }

  /**
   * Is the alarm bit set.
   */
  public boolean isAlarm()
  {
    return (bits&ALARM)!=0;
  }

  /**
   * Is the stale bit set.
   */
  public boolean isStale()
  {
    return (bits&STALE)!=0;
  }

  /**
   * Is the overridden bit set.
   */
  public boolean isOverridden()
  {
    return (bits&OVERRIDDEN)!=0;
  }

  /**
   * Is the NULL bit set.
   */
  public boolean isNull()
  {
    return (bits&NULL)!=0;
  }

  /**
   * Is the UNACKED_ALARM bit set.
   */
  public boolean isUnackedAlarm()
  {
    return (bits & UNACKED_ALARM)!=0;
  }

// /////////////////////////////////////////////////////////////////
// BBitString
// /////////////////////////////////////////////////////////////////

  public boolean getBit(int ordinal)
  {
    // Here the "ordinal" is the flag mask itself (for example ALARM = 0x08), not a bit position.
    // This matches the ordinals registered with support below.
    return (bits & ordinal) != 0;
  }

  public boolean getBit(String tag)
  {
    return getBit(tagToOrdinal(tag));
  }

  public int[] getOrdinals()
  {
    return support.getOrdinals();
  }

  public boolean isOrdinal(int ordinal)
  {
    return support.isOrdinal(ordinal);
  }

  public String getTag(int ordinal)
  {
    return support.getTag(ordinal);
  }

  public String getDisplayTag(int ordinal, Context cx)
  {
    return support.getDisplayTag(ordinal, cx);
  }

  /**
   * The ordinals are flag masks, so OR-ing them together rebuilds the bits. The result never
   * carries facets.
   */
  public BBitString getInstance(int[] ordinals)
  {
    int flags = 0;
    for(int i=0; i<ordinals.length; ++i) flags |= ordinals[i];
    return BStatus.make(flags);
  }

  public boolean isTag(String tag)
  {
    return support.isTag(tag);
  }

  public int tagToOrdinal(String tag)
  {
    return support.tagToOrdinal(tag);
  }

  public boolean isEmpty()
  {
    return bits==0;
  }

  public String getEmptyTag()
  {
    return  "ok";
  }

// /////////////////////////////////////////////////////////////////
// Observers
// /////////////////////////////////////////////////////////////////

  /**
   * Combines the bits and the facets, cached after first use.
   */
  public int hashCode()
  {
    // A value of -1 marks the hash as not yet computed. A real hash equal to -1 is simply
    // recomputed on every call. The race is benign because the fields are effectively immutable.
    if (hashCode == -1)
    {
      // Shifting the bits by 13 moves the eight flags away from the low bits of the facets hash.
      // For example, ALARM 0x08 << 13 = 0x10000.
      hashCode = (bits << 13) ^ facets.hashCode();
    }
    return hashCode;
  }

  public boolean equals(Object that)
  {
    if (that instanceof BStatus)
    {
      BStatus x = (BStatus)that;
      return x.bits == this.bits && x.facets.equals(this.facets);
    }
    return false;
  }

  public String flagsToString(Context cx)
  {
    // With no flags set, the localized "ok" text is shown instead of an empty list.
    if (bits == 0) return Lexicon.make(Sys.getBajaModule(), cx).getText("Status.ok");

    StringBuffer s = new StringBuffer();
    if (isDisabled()) s.append(getDisplayTag(DISABLED, cx)).append(',');
    if (isFault())    s.append(getDisplayTag(FAULT,    cx)).append(',');
    if (isDown())     s.append(getDisplayTag(DOWN,     cx)).append(',');
    if (isAlarm())    s.append(getDisplayTag(ALARM,    cx)).append(',');
    if (isStale())    s.append(getDisplayTag(STALE,    cx)).append(',');
    if (isOverridden())    s.append(getDisplayTag(OVERRIDDEN,    cx)).append(',');
    if (isNull())    s.append(getDisplayTag(NULL,    cx)).append(',');
    if (isUnackedAlarm())    s.append(getDisplayTag(UNACKED_ALARM, cx)).append(',');
    // Removes the trailing comma. This is only reached when at least one flag is set, so the
    // buffer is never empty here.
    s.setLength(s.length()-1);
    return s.toString();
  }

  public String toString(Context cx)
  {
    StringBuffer s = new StringBuffer();
    s.append('{').append(flagsToString(cx)).append('}');
    if (!facets.isNull())
    {
      String[] names = facets.list();
      for(int i=0; i<names.length; ++i)
      {
        String name = names[i];
        BObject val = facets.get(name);
        // activeLevel is rendered as "@ value", a boolean TRUE facet as its bare name, and any
        // other facet as name=value.
        if (name.equals(ACTIVE_LEVEL))
          s.append(" @ ").append(val);
        else if(val == BBoolean.TRUE)
          s.append(' ').append(name);
        else
          s.append(' ').append(name).append('=').append(val);
      }
    }
    return s.toString();
  }

// /////////////////////////////////////////////////////////////////
// Encoding
// /////////////////////////////////////////////////////////////////

  public void encode(DataOutput out) throws IOException
  {
    // Binary form: the bits as an int, followed by the facets in their string encoding written as
    // UTF.
    out.writeInt(bits);
    out.writeUTF(facets.encodeToString());
  }

  public BObject decode(DataInput in) throws IOException
  {
    int bits = in.readInt();
    BFacets facets = (BFacets) BFacets.NULL.decodeFromString(in.readUTF());
    return make(bits, facets);
  }

  public String encodeToString() throws IOException
  {
    // Text form is the bits in hex, optionally followed by ';' and the facets. For example, alarm
    // with an activeLevel facet gives "8;" plus the facets string.
    String s = Integer.toHexString(bits);
    if (facets.isNull()) return s;
    else return s+';'+facets.encodeToString();
  }

  public BObject decodeFromString(String str) throws IOException
  {
    try
    {
      // The first ';' separates the bits from the facets. Any parse failure, including a null
      // string, is reported as an IOException.
      int semi = str.indexOf(';');
      if (semi < 0) return make(Integer.parseInt(str, 16));
      else
      {
        return make(
          Integer.parseInt(str.substring(0, semi), 16),
          (BFacets) BFacets.NULL.decodeFromString(str.substring(semi+1)));
      }
    }
    catch(Exception e)
    {
      throw new IOException("Invalid bits: "+str);
    }
  }

// /////////////////////////////////////////////////////////////////
// Colors
// /////////////////////////////////////////////////////////////////

  public BSimple getForegroundColor(BSimple def)
  {
    // Precedence is disabled, fault, down, alarm, stale, then overridden: the first flag set wins.
    // The null and unackedAlarm flags fall through to def. The returned color may be null if it
    // was never loaded.
    if (isDisabled()) return disabledFg;
    if (isFault()) return faultFg;
    if (isDown()) return downFg;
    if (isAlarm()) return alarmFg;
    if (isStale()) return staleFg;
    if (isOverridden()) return overriddenFg;
    return def;
  }

  public BSimple getBackgroundColor(BSimple def)
  {
    if (isDisabled()) return disabledBg;
    if (isFault()) return faultBg;
    if (isDown()) return downBg;
    if (isAlarm()) return alarmBg;
    if (isStale()) return staleBg;
    if (isOverridden()) return overriddenBg;
    return def;
  }

  static BSimple color(Lexicon lex, BSimple def, String key)
    throws IOException
  {
    String s = lex.get(key, null);
    // A missing lexicon key yields a null color rather than the default.
    if (s == null) return null;
    else return (BSimple)def.decodeFromString(s);
  }

  private int bits;   // status flag bits
  private BFacets facets;  // name/value pairs
  private int hashCode = -1;

  public Type getType() { return TYPE; }

  public static final String ACTIVE_LEVEL = "activeLevel";

  /**
   * Built with DEFAULT, so the class must initialize ok before this line. The field order in this
   * file is what guarantees that.
   */
  private static BBitString.Support support
     = new BBitString.Support(DEFAULT);

  static
  {
    support.add(DISABLED, "disabled");
    support.add(FAULT,    "fault");
    support.add(DOWN,     "down");
    support.add(ALARM,    "alarm");
    support.add(STALE,    "stale");
    support.add(OVERRIDDEN,    "overridden");
    support.add(NULL,    "null");
    support.add(UNACKED_ALARM, "unackedAlarm");
  }

  /**
   * Loaded last so the static state above is complete before the type is registered.
   */
  public final static Type TYPE = Sys.loadType(BStatus.class);

}
