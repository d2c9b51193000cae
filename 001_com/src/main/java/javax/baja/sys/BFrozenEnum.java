package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.tridium.sys.schema.EnumType;

/**
 * BFrozenEnum is the abstract base class of enums with a fixed range.
 * A final subclass declares one public static final instance per
 * ordinal; the field name is the tag. The tags, the range and the
 * lookups come from the subclass's type, which is built from those
 * fields, so every ordinal has one shared instance.
 */
public abstract class BFrozenEnum
  extends BEnum
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct the instance for the given ordinal.
   */
  protected BFrozenEnum(int ordinal)
  {
    // No check is made here that the ordinal matches the field's place in the type.
    this.ordinal = ordinal;
  }

////////////////////////////////////////////////////////////////
// BEnum
////////////////////////////////////////////////////////////////

  /**
   * An enum is active when its ordinal is not zero.
   */
  public boolean isActive()
  {
    // Ordinal 0 is the inactive state. A subclass should declare its off or false value at ordinal
    // 0.
    return ordinal != 0;
  }

  /**
   * Get the ordinal of this enum.
   */
  public final int getOrdinal()
  {
    return ordinal;
  }

  /**
   * Get the tag, which is the name of the field declaring this enum.
   */
  public final String getTag()
  {
    return enumType().getTag(ordinal);
  }

  /**
   * Get the tag for display, from the module's lexicon or else
   * the friendly form of the tag.
   */
  public final String getDisplayTag(Context cx)
  {
    return enumType().getDisplayTag(ordinal, cx);
  }

  /**
   * Get the range of all the ordinals of this enum's type.
   */
  public final BEnumRange getRange()
  {
    return enumType().getRange(true);
  }

  private EnumType enumType()
  {
    // getType must answer an EnumType, so each subclass overrides it with its own type.
    return (EnumType)getType();
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  /**
   * Frozen enums are equal when they have the same type and ordinal.
   */
  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof BFrozenEnum)) return false;
    BFrozenEnum that = (BFrozenEnum)obj;
    // Types are compared by identity, so enums of different subclasses with the same ordinal are
    // never equal.
    return that.ordinal == ordinal && that.getType() == getType();
  }

  public int hashCode()
  {
    // The hash mixes the class name with the ordinal, so values of one enum class hash apart. For
    // example, ordinal 2 gives name.hashCode()*31+2.
    return getClass().getName().hashCode() * 31 + ordinal;
  }

  /**
   * The display tag.
   */
  public String toString(Context cx)
  {
    return getDisplayTag(cx);
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Write the tag.
   */
  public void encode(DataOutput out)
    throws IOException
  {
    // The binary form is the tag, not the ordinal. Renumbering ordinals keeps saved data readable,
    // but renaming a field does not.
    out.writeUTF(getTag());
  }

  /**
   * Read a tag and return the instance of this type with that tag.
   */
  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * The string form is the tag.
   */
  public String encodeToString()
    throws IOException
  {
    return getTag();
  }

  /**
   * Return the instance of this type with the given tag.
   */
  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // Answers the shared instance declared for that tag.
      return enumType().get(s);
    }
    catch (InvalidEnumException e)
    {
      // An unknown tag becomes an IOException that keeps the InvalidEnumException as its cause.
      throw new IOException("Invalid tag '" + s + "' for " + getType(), e);
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFrozenEnum.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final int ordinal;
  BDynamicEnum asDynamic;

}
