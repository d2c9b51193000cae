package javax.baja.tag;

import java.util.Collection;
import java.util.Optional;

/**
 * Interface for all relation dictionary entries.
 */
public interface RelationInfo
{
////////////////////////////////////////////////////////////////
// Abstract Methods
////////////////////////////////////////////////////////////////

  /**
   * Gets the enclosing {@link TagDictionary} if one exists.
   */
  Optional<TagDictionary> getDictionary();

  /**
   * Gets the local name of the relation. Primary key is dictionary name and
   * {@code this} name.
   *
   * @return the name of the relationship.
   */
  String getName();


////////////////////////////////////////////////////////////////
// Public Methods
////////////////////////////////////////////////////////////////

  /**
   * Get the fully-qualified ID for {@code this} relation instance.
   */
  default Id getRelationId()
  {
    // Relation ids use the dictionary namespace as the prefix, the same as TagInfo.getTagId.
    Optional<TagDictionary> dictionary = getDictionary();
    if (dictionary.isPresent())
    {
      return Id.newId(dictionary.get().getNamespace(), getName());
    }
    // Without a dictionary the id has no prefix; an empty or ':'-bearing name makes Id.newId
    // throw.
    return Id.newId(Id.NO_DICT, getName());
  }

  /**
   * Get the given relation if it is present.
   * @param source The entity that provides the context for the relation.
   */
  default Optional<Relation>  getRelation(Entity source)
  {
    // By default there is no relation to return, so dictionaries that imply relations must
    // override this.
    return Optional.empty();
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

    /**
     * Add the given relations.
     * @param source  The entity that provides the context for the relation.
     * @param relations The collection of relations to add to.
     */
    default void addRelations(Entity source, Collection<Relation> relations)
    {
    }


}
