package javax.baja.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.baja.data.BIDataValue;

/**
 * The tags of an entity. A tag id holds either one value or, for a multi-value tag, a set of
 * values; each value is seen as its own {@link Tag} when the tags are listed or filtered.
 */
public interface Tags
  extends Iterable<Tag>
{
////////////////////////////////////////////////////////////////
// Abstract Methods
////////////////////////////////////////////////////////////////

  /**
   * Get the value of the tag with the given id; for a multi-value tag, one of its values.
   */
  Optional<BIDataValue> get(Id id);

  /**
   * Whether the tag with the given id holds several values.
   */
  boolean isMulti(Id id);

  /**
   * Set the single value of a tag.
   *
   * @return true if the tags changed
   */
  boolean set(Tag tag);

  /**
   * Replace the values of a multi-value tag.
   *
   * @return true if the tags changed
   */
  boolean setMulti(Id id, Collection<? extends BIDataValue> values);

  /**
   * Add values to a multi-value tag, creating it when absent.
   *
   * @return true if the tags changed
   */
  boolean addMulti(Id id, Collection<? extends BIDataValue> values);

  /**
   * Remove a value of the tag with the given id.
   *
   * @return true if the tags changed
   */
  boolean remove(Id id, BIDataValue value);

  /**
   * Get the tags that pass the predicate, one Tag per value.
   */
  Collection<Tag> filter(Predicate<Tag> predicate);

////////////////////////////////////////////////////////////////
// Default Methods
////////////////////////////////////////////////////////////////

  /**
   * Set the single value of the tag with the given id.
   *
   * @return true if the tags changed
   */
  default boolean set(Id id, BIDataValue value)
  {
    return set(new Tag(id, value));
  }

  /**
   * Add the tag's value to the multi-value tag of its id.
   *
   * @return true if the tags changed
   */
  default boolean addMulti(Tag tag)
  {
    return addMulti(tag.getId(), Collections.singleton(tag.getValue()));
  }

  /**
   * Add a value to the multi-value tag with the given id.
   *
   * @return true if the tags changed
   */
  default boolean addMulti(Id id, BIDataValue value)
  {
    return addMulti(id, Collections.singleton(value));
  }

  /**
   * Merge the given tags into these tags. An id that appears once in the collection is set to its
   * value; an id that appears with several values gets them added as a multi-value tag.
   *
   * @return true if the tags changed
   */
  default boolean merge(Collection<Tag> tags)
  {
    // LinkedHashMap keeps the ids in first-seen order, so set and addMulti are applied in input
    // order.
    Map<Id, List<BIDataValue>> byId = new LinkedHashMap<>();
    for (Tag tag : tags)
    {
      // Group values by id. For example, tags a=1, b=2, a=3 give a->[1,3] and b->[2].
      byId.computeIfAbsent(tag.getId(), id -> new ArrayList<>()).add(tag.getValue());
    }

    boolean changed = false;
    for (Map.Entry<Id, List<BIDataValue>> e : byId.entrySet())
    {
      List<BIDataValue> values = e.getValue();
      // One value replaces through set. Several values are added to any existing ones through
      // addMulti, so in the example a keeps its old values plus 1 and 3. An empty collection makes
      // no calls and returns false.
      if (values.size() == 1)
      {
        // |= does not short-circuit, so every id is applied even after an earlier change.
        changed |= set(e.getKey(), values.get(0));
      }
      else
      {
        changed |= addMulti(e.getKey(), values);
      }
    }
    return changed;
  }

  /**
   * Remove the given tag (its id and value).
   *
   * @return true if the tags changed
   */
  default boolean remove(Tag tag)
  {
    return remove(tag.getId(), tag.getValue());
  }

  /**
   * Remove every value of the tag with the given id.
   *
   * @return true if the tags changed
   */
  default boolean removeAll(Id id)
  {
    boolean changed = false;
    // getValues answers a new list, so removing values does not disturb this loop.
    for (BIDataValue value : getValues(id))
    {
      changed |= remove(id, value);
    }
    return changed;
  }

  /**
   * Whether a tag with the given id is present.
   */
  default boolean contains(Id id)
  {
    return get(id).isPresent();
  }

  /**
   * Get all the tags, one Tag per value.
   */
  default Collection<Tag> getAll()
  {
    // The default getAll goes through filter, so an implementation whose filter iterates this
    // object must also override getAll or iterator, or the calls recurse without end.
    return filter(tag -> true);
  }

  /**
   * Get every value of the tag with the given id; empty when the tag is absent.
   */
  default Collection<BIDataValue> getValues(Id id)
  {
    Collection<BIDataValue> values = new ArrayList<>();
    // filter yields one Tag per value, so every value of a multi-value tag is collected.
    for (Tag tag : filter(tag -> tag.getId().equals(id)))
    {
      values.add(tag.getValue());
    }
    return values;
  }

  /**
   * Get the tags whose ids belong to the named dictionary.
   */
  default Collection<Tag> getInDictionary(String dictionaryName)
  {
    return filter(tag -> tag.getId().getDictionary().equals(dictionaryName));
  }

  /**
   * Iterate over all the tags, one Tag per value.
   */
  @Override
  default Iterator<Tag> iterator()
  {
    return getAll().iterator();
  }
}
