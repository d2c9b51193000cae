package javax.baja.tag;

import java.util.Objects;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BMarker;
import javax.baja.sys.BString;

/**
 * Immutable tag name and value.
 * The tag value uses a value instance as an internal representation for the value.
 *
 * @see Id
 */
public final class Tag
{
////////////////////////////////////////////////////////////////
// Marker Tag Constructors
////////////////////////////////////////////////////////////////

  /**
   * Create a simple marker tag instance.
   * A marker tag is a tag without a value.
   *
   * @param name tag name
   * @return a marker tag
   */
  public static Tag newTag(String name)
  {
    // A marker carries no value, so its presence alone is the information.
    return new Tag(name, BMarker.MARKER);
  }

////////////////////////////////////////////////////////////////
//  BString Method and Constructor
////////////////////////////////////////////////////////////////

  /**
   * Creates a String based value Tag instance. Unlike {@link BBoolean#TRUE}, a value is required.
   * If the reason you're considering this is to remove ambiguity of tag existence
   * (or lack there-of), please review {@link javax.baja.sys.BMarker}.
   *
   * @param name  Name of the Tag
   * @param value The string value to use.
   * @return Tag instance for given parameters.
   */
  public static Tag newTag(String name, String value)
  {
    return new Tag(name, BString.make(value));
  }

////////////////////////////////////////////////////////////////
//  Numeric based Methods and Constructors
////////////////////////////////////////////////////////////////

  /**
   * Creates a Integer based value Tag instance. Unlike {@link BBoolean#TRUE}, a value is required.
   * If the reason you're considering this is to remove ambiguity of tag existence
   * (or lack there-of), please review {@link javax.baja.sys.BMarker}.
   *
   * @param name  Name of the Tag
   * @param value The int value to use.
   * @return Tag instance for given parameters.
   */
  public static Tag newTag(String name, int value)
  {
    return new Tag(name, BInteger.make(value));
  }

  /**
   * Creates a float based value Tag instance. Unlike {@link BBoolean#TRUE}, a value is required.
   * If the reason you're considering this is to remove ambiguity of tag existence
   * (or lack there-of), please review {@link javax.baja.sys.BMarker}.
   *
   * @param name  Name of the Tag
   * @param value The float value to use.
   * @return Tag instance for given parameters.
   */
  public static Tag newTag(String name, float value)
  {
    return new Tag(name, BFloat.make(value));
  }

  /**
   * Creates a long based value Tag instance. Unlike {@link BBoolean#TRUE}, a value is required.
   * If the reason you're considering this is to remove ambiguity of tag existence
   * (or lack there-of), please review {@link javax.baja.sys.BMarker}.
   *
   * @param name  Name of the Tag
   * @param value The long value to use.
   * @return Tag instance for given parameters.
   */
  public static Tag newTag(String name, long value)
  {
    return new Tag(name, BLong.make(value));
  }

  /**
   * Creates a double based value Tag instance. Unlike {@link BBoolean#TRUE}, a value is required.
   * If the reason you're considering this is to remove ambiguity of tag existence
   * (or lack there-of), please review {@link javax.baja.sys.BMarker}.
   *
   * @param name  Name of the Tag
   * @param value The double value to use.
   * @return Tag instance for given parameters.
   */
  public static Tag newTag(String name, double value)
  {
    return new Tag(name, BDouble.make(value));
  }

////////////////////////////////////////////////////////////////
//  Boolean based Methods and Constructor
////////////////////////////////////////////////////////////////

  /**
   * Creates a Boolean based value Tag instance.
   *
   * @param name  Name of the Tag
   * @param value The boolean value to use.
   * @return Tag instance for given parameters.
   */
  public static Tag newTag(String name, boolean value)
  {
    return new Tag(name, BBoolean.make(value));
  }

  /**
   * Constructs a Tag instance using {@link Id#newId(String)} for given string.
   *
   * @param name String
   */
  public Tag(String name, BIDataValue value)
  {
    // The name is parsed as a qualified name, so "hs:site" becomes dictionary "hs" and name
    // "site".
    this(Id.newId(name), value);
  }

  /**
   * Tag constructor for given id.
   *
   * @param id   id of the tag
   * @param value - the tag object must implement Object.equals()
   */
  public Tag(Id id, BIDataValue value)
  {
    Objects.requireNonNull(id);
    // Null values are rejected because equals and hashCode call value without a null check.
    Objects.requireNonNull(value);
    this.id = id;
    this.value = value;
  }

////////////////////////////////////////////////////////////////
// Direct Accessors
////////////////////////////////////////////////////////////////

  /**
   * The unique identifier for the tag.
   *
   * @return Id of the tag.
   */
  public Id getId()
  {
    return id;
  }

  /**
   * Retrieve the value instance for a tag.
   *
   * @return the instance of tag value
   */
  public BIDataValue getValue()
  {
    return value;
  }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  @SuppressWarnings("NonFinalFieldReferenceInEquals")
  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Tag tag = (Tag)o;

    if (!id.equals(tag.id)) return false;
    // Tags are equal only when both id and value match, so the same id with different values gives
    // different tags.
    if (!value.equals(tag.value)) return false;

    return true;
  }

  @SuppressWarnings("NonFinalFieldReferencedInHashCode")
  @Override
  public int hashCode()
  {
    int result = id.hashCode();
    result = 31 * result + value.hashCode();
    return result;
  }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final Id id;
  private final BIDataValue value;
}
