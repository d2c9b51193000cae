package javax.baja.tag.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.baja.data.BIDataValue;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;

/**
 * Tags that merge the implied (smart) tags of an entity with its direct tags. Writes go only to
 * the direct tags. A direct tag hides an implied tag of the same id, both in lookups and in
 * iteration.
 */
public class SmartTagSet
  implements Tags
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Merge the given implied tags with the given direct tags.
   *
   * @param smart  the implied tags, read only
   * @param direct the direct tags, which take every write
   */
  public SmartTagSet(Tags smart, Tags direct)
  {
    this.smart = smart;
    this.direct = direct;
  }

////////////////////////////////////////////////////////////////
// Lookup
////////////////////////////////////////////////////////////////

  /**
   * The direct value when the id is tagged directly, else the implied value.
   */
  @Override
  public Optional<BIDataValue> get(Id id)
  {
    // Direct tags win over implied tags of the same id.
    Optional<BIDataValue> result = direct.get(id);
    if (result.isPresent())
    {
      return result;
    }
    return smart.get(id);
  }

  /**
   * Asks the direct tags when they hold the id, else the implied tags.
   */
  @Override
  public boolean isMulti(Id id)
  {
    // Once an id is tagged directly, direct alone decides, even if the implied tag of that id is
    // multi-valued.
    if (direct.contains(id))
    {
      return direct.isMulti(id);
    }
    return smart.isMulti(id);
  }

  @Override
  public Collection<Tag> filter(Predicate<Tag> predicate)
  {
    List<Tag> filtered = new ArrayList<>();
    // Iterating this object goes through the merged getAll, so filtering respects the hiding of
    // implied tags. It depends on getAll being overridden, because the default getAll calls
    // filter.
    for (Tag tag : this)
    {
      if (predicate.test(tag))
      {
        filtered.add(tag);
      }
    }
    return filtered;
  }

  @Override
  public Collection<Tag> getAll()
  {
    List<Tag> all = new ArrayList<>();
    // Implied tags first, except those whose id is tagged directly, then every direct tag.
    for (Tag tag : smart)
    {
      // Hiding is by id. One direct value hides every implied value of that id.
      if (!direct.contains(tag.getId()))
      {
        all.add(tag);
      }
    }
    // Direct tags always come after the implied ones.
    all.addAll(direct.getAll());
    return all;
  }

  @Override
  public Iterator<Tag> iterator()
  {
    return getAll().iterator();
  }

////////////////////////////////////////////////////////////////
// Modification (direct tags only)
////////////////////////////////////////////////////////////////

  @Override
  public boolean set(Tag tag)
  {
    // Writes never touch the implied tags. Setting an id directly hides its implied values from
    // then on.
    return direct.set(tag);
  }

  @Override
  public boolean setMulti(Id id, Collection<? extends BIDataValue> values)
  {
    return direct.setMulti(id, values);
  }

  @Override
  public boolean addMulti(Id id, Collection<? extends BIDataValue> values)
  {
    return direct.addMulti(id, values);
  }

  @Override
  public boolean remove(Id id, BIDataValue value)
  {
    return direct.remove(id, value);
  }

  @Override
  public boolean removeAll(Id id)
  {
    // Only direct values are removed. An implied tag of the same id shows again afterwards, so
    // get(id) can still be present.
    return direct.removeAll(id);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final Tags smart;
  private final Tags direct;
}
