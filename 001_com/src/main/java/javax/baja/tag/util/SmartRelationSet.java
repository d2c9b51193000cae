/*
 * Combines implied relations (smart) and directly stored relations (direct) into one Relations
 * view. Every write goes to direct, so smart is only read. Single lookups return the direct match
 * first and fall back to smart. The iterator yields smart relations not already held in direct,
 * then all direct ones, and getAll and filter inherit that de-duplication. getAll(id) concatenates
 * both sources without checking for duplicates.
 */
package javax.baja.tag.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.baja.collection.CompoundIterator;
import javax.baja.collection.FilteredIterator;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Relations;

public class SmartRelationSet implements Relations
{
  public SmartRelationSet(Relations smart, Relations direct)
  {
    this.smart = smart;
    this.direct = direct;
  }

  @Override
  public Collection<Relation> set(Id id, Collection<? extends Entity> ents)
  {
    return direct.set(id, ents);
  }

  @Override
  public Collection<Relation> set(Id id, Collection<? extends Entity> ents, boolean outbound)
  {
    return direct.set(id, ents, outbound);
  }

  @Override
  public Relation set(Id id, Entity ent)
  {
    return direct.set(id, ent);
  }

  @Override
  public Relation add(Relation relation)
  {
    return direct.add(relation);
  }

  @Override
  public Collection<Relation> add(Id id, Collection<? extends Entity> entities)
  {
    return direct.add(id, entities);
  }

  @Override
  public boolean remove(Relation relation)
  {
    return direct.remove(relation);
  }

  @Override
  public boolean remove(Id id, Entity ent)
  {
    return direct.remove(id, ent);
  }

  @Override
  public boolean removeAll(Id id)
  {
    return direct.removeAll(id);
  }

  @Override
  public Collection<Relation> filter(Predicate<Relation> filter, int direction)
  {
    List<Relation> filtered = new ArrayList<>();
    for (Relation relation : this)
    {
      if (filter.test(relation))
      {
        if (direction == BOTH)
        { // In and out
          filtered.add(relation);
        }
        else if (direction == IN && relation.isInbound())
        { // Only inbound
          filtered.add(relation);
        }
        else if (direction == OUT && relation.isOutbound())
        { // Only outbound
          filtered.add(relation);
        }
      }
    }
    return filtered;
  }

  @Override
  public Collection<Relation> getAll()
  {
    List<Relation> all = new ArrayList<>();
    for (Relation r : this)
    {
      all.add(r);
    }
    return all;
  }

  @Override
  public Optional<Relation> get(Id id)
  {
    // A direct relation under the id shadows any smart one.
    Optional<Relation> result = direct.get(id);
    if (result.isPresent())
    {
      return result;
    }
    return smart.get(id);
  }

  @Override
  public Collection<Relation> getAll(Id id)
  {
    List<Relation> all = new ArrayList<>();
    // A relation present in both sources appears twice here, unlike through iterator().
    all.addAll(direct.getAll(id));
    all.addAll(smart.getAll(id));
    return all;
  }

  @Override
  public Optional<Relation> get(Id id, Entity ent)
  {
    Optional<Relation> result = direct.get(id, ent);
    if (result.isPresent())
    {
      return result;
    }
    return smart.get(id, ent);
  }

  @Override
  public Iterator<Relation> iterator()
  {
    // Smart relations come first, filtered against direct, followed by every direct relation. The
    // raw Iterator array is an unchecked generic construction.
    return new CompoundIterator<>(new Iterator[] {
      new FilteredIterator<>(
        new ExcludeDirectDupsFilter(),
        smart.iterator()
      ),
      direct.iterator()
    });
  }

  @Override public boolean isEmpty()
  {
    // True only when both sources are empty.
    return smart.isEmpty() && direct.isEmpty();
  }

  private Relations smart;
  private Relations direct;

  /**
   * Rejects smart relations that already exist as direct relations in the same direction.
   */
  private class ExcludeDirectDupsFilter implements Predicate<Relation>
  {
    @Override
    public boolean test(Relation r)
    {

      // Maps the smart relation's direction to the code passed to direct.get. So an outbound smart
      // relation is dropped only if direct holds an outbound relation with the same id and
      // endpoint, and an inbound one only if direct holds an inbound match.
      int d = r.isOutbound() ? 2 : 1;
      return !direct.get(r.getId(), r.getEndpoint(), d).isPresent();
    }
  }
}
