package javax.baja.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import javax.baja.sys.BComponent;

/**
 * Interface for a data policy.
 *
 * @see TagDictionary
 * @see TagGroupInfo
 */
public interface DataPolicy
{

  /**
   * Get the data policies of the tag groups related to the source entity.
   */
  static Collection<DataPolicy> getDataPolicy(Entity entity)
  {
    Collection<DataPolicy> list = new ArrayList<>();

    // Only relations with the id n:tagGroup are scanned; any other relation on the entity is
    // ignored.
    for (Relation relation : entity.relations().getAll(Id.newId("n:tagGroup")))
    {
      Entity tagGroupEndpoint = relation.getEndpoint();
      // Endpoints that are null or not BIDataPolicy are skipped, and an empty policy Optional adds
      // nothing, so the list may be empty.
      if (tagGroupEndpoint instanceof BIDataPolicy)
      {
        ((BIDataPolicy)tagGroupEndpoint).getDataPolicy().ifPresent(list::add);
      }
    }

    return list;
  }

  /**
   * Get the data policy of the related tag group with the given group id.
   */
  static Optional<DataPolicy> getDataPolicy(Entity entity, Id groupId)
  {
    for (Relation relation : entity.relations().getAll(Id.newId("n:tagGroup")))
    {
      Entity tagGroupEndpoint = relation.getEndpoint();
      // The first tag group whose group id matches decides the result, even when its policy is
      // empty.
      if (tagGroupEndpoint instanceof TagGroupInfo)
      {
        TagGroupInfo groupInfo = ((TagGroupInfo)tagGroupEndpoint);
        if (groupInfo.getGroupId().equals(groupId))
        {
          // This cast assumes the matching TagGroupInfo endpoint also implements BIDataPolicy;
          // otherwise it throws ClassCastException.
          return ((BIDataPolicy)tagGroupEndpoint).getDataPolicy();
        }
      }
    }

    return Optional.empty();
  }

  /**
   * Get the data policy for a simple tag.
   */
  static Optional<DataPolicy> getDataPolicyForTag(Id id, BComponent  source)
  {
    TagDictionaryService service = source.getTagDictionaryService();
    // With no tag dictionary service on the component, the answer is empty rather than an error.
    return service != null ? service.getDataPolicyForTag(id) : Optional.empty();
  }

}
