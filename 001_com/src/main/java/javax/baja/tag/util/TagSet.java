package javax.baja.tag.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.baja.data.BIDataValue;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;

/**
 * Keeps track of tags in order to be able to filter.
 * A single-value tag is stored as its {@code BIDataValue}, a multi-value tag
 * as a {@code Set<BIDataValue>}, and the collection as a whole is stored in a
 * {@code Map<Id, Object>}
 */
public class TagSet implements Tags
{
  /**
   * Each value is a single BIDataValue or, for a multi-value tag, a HashSet of values.
   */
  private final Map<Id, Object> tags = new HashMap<>();

  @Override
  public Optional<BIDataValue> get(Id id)
  {
    Object values = tags.get(id);
    if (values instanceof BIDataValue)
    {
      return Optional.of((BIDataValue) values);
    }
    else if (values instanceof Collection<?>)
    {
      // A multi-value tag returns an arbitrary element because HashSet has no order. An empty set
      // stored by setMulti yields an empty Optional.
      return ((Collection<BIDataValue>) values).stream().findFirst();
    }
    else
    {
      return Optional.empty();
    }
  }

  @Override
  public boolean isMulti(Id id)
  {
    return contains(id) && tags.get(id) instanceof Collection<?>;
  }

  @Override
  public boolean setMulti(Id id, Collection<? extends BIDataValue> values)
  {
    Objects.requireNonNull(id);
    Objects.requireNonNull(values);
    // The values are copied, so later changes to the caller's collection do not reach this set,
    // and duplicates collapse.
    tags.put(id, new HashSet<>(values));

    return true;
  }

  /**
   * Returns the values of a multi-value tag, throwing an error if the tag is not multi-value.
   */
  @SuppressWarnings("unchecked")
  private Set<BIDataValue> getAsMulti(Id id)
  {
    Object t = tags.get(id);
    Objects.requireNonNull(t);
    if (t instanceof Set<?>)
    {
      return (Set<BIDataValue>) t;
    }
    else
    {
      throw new IllegalArgumentException(String.format(
        "%s is not multi-value", id));
    }
  }

  @Override
  public boolean set(Tag tag)
  {
    Objects.requireNonNull(tag);
    // Replaces any existing value under the id, including a multi-value set.
    tags.put(tag.getId(), tag.getValue());

    return true;
  }

  @Override
  public boolean addMulti(Id id, Collection<? extends BIDataValue> values)
  {
    // An id that already holds a single value makes getAsMulti throw IllegalArgumentException.
    if (!tags.containsKey(id))
    {
      return setMulti(id, values);
    }
    else
    {
      return getAsMulti(id).addAll(values);
    }
  }

  /**
   * For a single-value tag the value argument is ignored, and the tag is removed whatever it
   * holds.
   */
  @Override
  public boolean remove(Id id, BIDataValue value)
  {
    // handle single
    if (!isMulti(id))
    {
      // remove if present
      return tags.remove(id) != null;
    }

    // handle multi
    Set<BIDataValue> set = getAsMulti(id);
    if (set.remove(value))
    {
      // Removing the last value drops the id so that contains and isMulti report it absent.
      if (set.isEmpty())
      {
        tags.remove(id);
      }
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public Collection<Tag> filter(Predicate<Tag> filter)
  {
    List<Tag> filtered = new ArrayList<>();
    for (Map.Entry<Id, Object> e : tags.entrySet())
    {
      Id id = e.getKey();
      Object tag = e.getValue();

      Collection<BIDataValue> values;
      if (tag instanceof BIDataValue)
      {
        // Each value becomes its own Tag, so a multi-value tag with three values is tested as
        // three Tags.
        values = Collections.singleton((BIDataValue) tag);
      }
      else
      {
        values = (Set<BIDataValue>) tag;
      }

      for (BIDataValue value : values)
      {
        Tag t = new Tag(id, value);
        if (filter.test(t))
        {
          filtered.add(t);
        }
      }
    }
    return filtered;
  }
}
