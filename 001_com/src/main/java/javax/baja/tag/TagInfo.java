package javax.baja.tag;

import java.util.Optional;

import javax.baja.data.BIDataValue;
import javax.baja.data.TypeMismatchException;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Type;

/**
 * This represents a tag in the dictionary that the system knows about.
 * TagInfo:Tag is defined with a one-to-many relationship. TagInfos are recognized
 * entities within a dictionary and tags are concrete instances of a TagInfo.
 */
public interface TagInfo
{
////////////////////////////////////////////////////////////////
// Abstract Methods
////////////////////////////////////////////////////////////////

  /**
   * Gets the enclosing {@link TagDictionary} if one exists.
   */
  Optional<TagDictionary> getDictionary();

  /**
   * Gets the local name of the tag. Primary key is dictionary:name.
   *
   * @return the name of the id.
   */
  String getName();

////////////////////////////////////////////////////////////////
// Public Methods
////////////////////////////////////////////////////////////////

  /**
   * Get the fully-qualified id for this tag instance. This is a calculated value
   * that adds the dictionary name as a prefix to the tag name.
   */
  default Id getTagId()
  {
    Optional<TagDictionary> dictionary = getDictionary();
    if (dictionary.isPresent())
    {
      // The namespace becomes the prefix, so namespace "hs" with name "site" yields "hs:site".
      return Id.newId(dictionary.get().getNamespace(), getName());
    }
    return Id.newId(Id.NO_DICT, getName());
  }

  /**
   * If the tag is ideal for the given type.
   * This method should avoid all intense operations.
   * Allow application layers to filter out invalid use-cases.
   *
   * Invalid cases may include improper placement or incompatibility
   *
   * @param type The type to check.
   * @return True if ideal.
   * @see #isValidFor(Entity)
   */
  public default boolean isIdealFor(Type type)
  {
    return true;
  }

  /**
   * If the tag is valid for the given entity.
   * This method should avoid all intense operations.
   * Allow application layers to filter out invalid use-cases.
   * <p>
   * Invalid cases may include improper placement or incompatibility
   * </p>
   *
   * @param type The Entity to check.
   * @return True if valid.
   * @see #isIdealFor(Type)
   */
  public default boolean isValidFor(Entity type)
  {
    return true;
  }

////////////////////////////////////////////////////////////////
// Tag Instances
////////////////////////////////////////////////////////////////

  /**
   * Accessor to create the default value.
   *
   * @return A default BIDataValue
   * @see #getTag(Entity)
   */
  BIDataValue getDefaultValue();

  /**
   * Gets a tag from this instance with the specified entity.
   * <p>
   * The additional entity is provided if additional context is needed to create the instance.
   * <p>
   * The default implementation delegates to {@link #makeTag()}
   *
   * @param entity not null
   */
  public default Tag getTag(Entity entity)
  {
    return makeTag();
  }

  /**
   * Accessor to identify the implied type that {@link #getDefaultValue()} produces.
   */
  public default TypeInfo getTagType()
  {
    // This calls getDefaultValue, so a default that allocates a new value does so on every call.
    return getDefaultValue().getType().getTypeInfo();
  }

  /**
   * {@link Tag} convenience instance maker.
   *
   * @throws IllegalStateException if the TagInfo is not in a dictionary
   */
  public default Tag makeTag()
  {
    // A tag outside a dictionary would lack a qualified id, so making one is refused.
    if (getDictionary().isPresent())
    {
      return new Tag(getTagId(), getDefaultValue());
    }
    throw new IllegalStateException("TagInfo must be in a dictionary.");
  }

  /**
   * Set this tag on a Taggable using a default value.
   *
   * @param taggable a non null Taggable
   */
  public default void setTagOn(Taggable taggable)
  {
    // Unlike makeTag, this does not require a dictionary; without one the tag gets a
    // dictionary-less id.
    taggable.tags().set(getTagId(), getDefaultValue());
  }

  /**
   * Set this tag on a Taggable using the value provided.
   *
   * @param taggable a non null Taggable
   * @throws TypeMismatchException    - if this value is not the same type that getDefaultValue() returns
   */
  public default void setTagOn(Taggable taggable, BIDataValue value)
  {
    // Types are compared by identity, so a subtype of the default's type is rejected; a null value
    // throws NullPointerException.
    if (getDefaultValue().getType() == value.getType())
    {
      taggable.tags().set(getTagId(), value);
    }
    else
    {
      throw new TypeMismatchException(getDefaultValue().getType(), value.getType());
    }
  }
}
