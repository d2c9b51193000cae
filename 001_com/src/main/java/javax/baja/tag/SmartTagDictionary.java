package javax.baja.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

/**
 * A tag dictionary that implies tags and relations on entities from their context, in addition
 * to defining them.
 *
 * @see TagDictionaryService#getImpliedTags(Entity)
 */
public interface SmartTagDictionary
  extends TagDictionary
{
////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  /**
   * Whether this dictionary currently implies anything; the service skips disabled dictionaries.
   */
  boolean getEnabled();

////////////////////////////////////////////////////////////////
// Implied Tags
////////////////////////////////////////////////////////////////

  /**
   * Get the definition of the tag with the given id when this dictionary implies it on the
   * entity.
   *
   * @param id     the tag id
   * @param entity the entity whose context decides
   * @return the tag definition, or empty when the tag is not implied on the entity
   */
  Optional<? extends TagInfo> getImpliedTagInfo(Id id, Entity entity);

  /**
   * Add every tag this dictionary implies on the entity to the given collection.
   *
   * @param entity the entity whose context decides
   * @param tags   the collection to add to
   */
  void addAllImpliedTags(Entity entity, Collection<Tag> tags);

  /**
   * Get every tag this dictionary implies on the entity.
   */
  default Collection<Tag> getAllImpliedTags(Entity entity)
  {
    // Each call gets a new list, which the caller owns. It keeps the order the implementation adds
    // in, duplicates included.
    Collection<Tag> tags = new ArrayList<>();
    addAllImpliedTags(entity, tags);
    return tags;
  }

////////////////////////////////////////////////////////////////
// Implied Relations
////////////////////////////////////////////////////////////////

  /**
   * Get every relation with the given id that this dictionary implies on the entity.
   *
   * @param id     fully qualified relation id
   * @param entity the entity that provides the context for the relation
   */
  Collection<Relation> getImpliedRelations(Id id, Entity entity);

  /**
   * Get the first relation with the given id that this dictionary implies on the entity.
   *
   * @param id     fully qualified relation id
   * @param entity the entity that provides the context for the relation
   */
  default Optional<Relation> getImpliedRelation(Id id, Entity entity)
  {
    // This is empty when nothing is implied. "First" follows the iteration order of the collection
    // returned, which is fixed only if that collection is ordered.
    return getImpliedRelations(id, entity).stream().findFirst();
  }
}
