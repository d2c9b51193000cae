package javax.baja.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

/**
 * TagDictionary Service.
 * The tag dictionary service is an aggregation of tag and relation dictionaries.
 */
public interface TagDictionaryService
{
////////////////////////////////////////////////////////////////
// Abstract Methods
////////////////////////////////////////////////////////////////

  /**
   * Get the name of the dictionary that will be used to lookup names that have no qualified namespace.
   *
   * @return The dictionary name.
   */
  String getDefaultNamespace();

  /**
   * The default namespace is the dictionary that will be used to lookup names that have no qualified namespace.
   *
   * @param ns defaultNamespace.
   */
  void setDefaultNamespace(String ns);

////////////////////////////////////////////////////////////////
// Tag Dictionary Lookups
////////////////////////////////////////////////////////////////

  /**
   * Find a TagDictionary by namespace.
   *
   * @param namespace Prefix of a tag's qualified name
   * @return Optional TagDictionary
   */
  public Optional<TagDictionary> getTagDictionary(String namespace);

  /**
   * Get all the tag dictionaries.
   */
  public Collection<TagDictionary> getTagDictionaries();

  /**
   * Find a SmartTagDictionary.
   *
   * @param namespace Prefix of a tag's qualified name
   * @return Optional SmartTagDictionary
   */
  public Optional<SmartTagDictionary> getSmartTagDictionary(String namespace);

  /**
   * Get all the smart tag dictionaries.
   */
  public Collection<SmartTagDictionary> getSmartTagDictionaries();

////////////////////////////////////////////////////////////////
// Tag Implications (Derived Tags based on Context)
////////////////////////////////////////////////////////////////

  /**
   * Get the implied tag with the given id for this entity from the first enabled
   * smart tag dictionary that implies it.
   *
   * @param id     The tag id to compare against for a potential implied tag
   * @param entity The entity whose tags are being used to find an implied tag
   * @return Optional of the implied tag.
   */
  default Optional<Tag> getImpliedTag(Id id, Entity entity)
  {
    for (SmartTagDictionary dictionary : getSmartTagDictionaries())
    {
      if (dictionary.getEnabled())
      {
        Optional<? extends TagInfo> tagInfo = dictionary.getImpliedTagInfo(id, entity);
        if (tagInfo.isPresent())
        {
          // The first enabled dictionary that reports the tag info wins, even if its getTag
          // returns null; later dictionaries are not consulted.
          return Optional.ofNullable(tagInfo.get().getTag(entity));
        }
      }
    }
    return Optional.empty();
  }


  /**
   * Get all implied tags from the enabled smart tag dictionaries that apply to the entity.
   *
   * @param entity The entity whose tags are being used to find an implied tag
   * @return Collection of all implied tags that apply to entity.
   */
  default Collection<Tag> getImpliedTags(Entity entity)
  {
    Collection<Tag> tags = new ArrayList<>();
    for (SmartTagDictionary dictionary : getSmartTagDictionaries())
    {
      if (dictionary.getEnabled())
      {
        // Dictionaries append in iteration order without de-duplication, so one id may appear more
        // than once.
        dictionary.addAllImpliedTags(entity, tags);
      }
    }
    return tags;
  }



////////////////////////////////////////////////////////////////
// Relation Dictionary Lookups
////////////////////////////////////////////////////////////////

  /**
   * Attempt to get an implied relation.
   *
   * @param relId Global relation id.
   */
  public Optional<Relation> getImpliedRelation(Id relId, Entity entity);

  /**
   * Lookup all relations for the given source
   *
   * @param source  The entity that provides the context for the relation.
   */
  void addAllImpliedRelations(Entity source, Collection<Relation> c);

  /**
   * Lookup all relations for the given source
   *
   * @param source The entity that provides the context for the relation.
   */
  default Collection<Relation> getAllImpliedRelations(Entity source)
  {
    Collection<Relation> rc = new ArrayList<>();
    // This collects into a fresh list through the add variant, so implementations need only supply
    // addAllImpliedRelations.
    addAllImpliedRelations(source, rc);
    return rc;
  }

  /**
   * Lookup the given implied relations using qualified relation id.
   * @param id  Fully qualified relation id
   * @param source The entity that provides the context for the relation.
   */
  void addImpliedRelations(Id id, Entity source, Collection<Relation> c);

  /**
   * Get the given implied relations using qualified relation id.
   * @param id  Fully qualified relation id
   * @param source The entity that provides the context for the relation.
   */
  default Collection<Relation> getImpliedRelations(Id id, Entity source)
  {
    Collection<Relation> rc = new ArrayList<>();
    addImpliedRelations(id, source, rc);
    return rc;
  }


////////////////////////////////////////////////////////////////
// Tag Events
////////////////////////////////////////////////////////////////

  /**
   * Notifies the TagDictionaryService that a tag was added.
   * @param source The entity tagged
   * @param id The tag which was added
   */
  void tagAdded(Entity source, Id id);

  /**
   * Notifies the TagDictionaryService that a tag was removed.
   * @param source The entity tagged
   * @param id The tag which was removed
   */
  void tagRemoved(Entity source, Id id);


////////////////////////////////////////////////////////////////
// Data Policies
////////////////////////////////////////////////////////////////

  /**
   * Get the data policy for a simple tag.
   */
  public Optional<DataPolicy> getDataPolicyForTag(Id id);

}
