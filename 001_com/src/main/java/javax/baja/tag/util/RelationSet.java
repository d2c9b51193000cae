/*
 * Stores relations in memory, grouped by id into HashSets. set replaces the whole group for an id.
 * add either stores a new relation or merges its tags into an equal relation already stored.
 * remove deletes the id's key once its group empties. filter walks every group, so its output
 * order follows HashMap iteration and is not stable.
 */
package javax.baja.tag.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.baja.tag.BasicRelation;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Relations;

/**
 * Keyed set of relations. Can be used to store relations
 * or resulting relations of Relations::filter calls
 */
public class RelationSet implements Relations
{
  /**
   * After add or remove, no id maps to an empty set. set with an empty collection does store an
   * empty set.
   */
  private final Map<Id, Set<Relation>> relations = new HashMap<>();

  @Override
  public Collection<Relation> set(Id id, Collection<? extends Entity> ents)
  {
    // default outbound refs
    return set(id, ents, true);
  }

  @Override
  public Collection<Relation> set(Id id, Collection<? extends Entity> ents, boolean outbound)
  {
    // Any relations previously stored under this id are discarded, not merged.
    Set<Relation> set = new HashSet<>();
    for (Entity ent : ents)
    {
      set.add(new BasicRelation(id, ent, outbound));
    }

    relations.put(id, set);
    return set;
  }

  @Override
  public Relation add(Relation relation)
  {
    Objects.requireNonNull(relation);
    Id id = relation.getId();

    Relation result;
    if (!relations.containsKey(id))
    {
      // The singleton list is copied into a mutable HashSet so later adds to this id can grow it.
      relations.put(id, new HashSet<>(Collections.singletonList(relation)));
      result = relation;
    }
    else // exists some relations with the same ID
    {
      Set<Relation> set = relations.get(id);
      // If an equal relation is already stored, the stored instance is returned with the
      // argument's tags merged in. The caller's object is not added.
      result = set.stream()
          // find first equal relation
          .filter(relation::equals)
          // if relation exists, merge its tags into it
          .findFirst().map(r ->
          {
            r.tags().merge(relation.tags().getAll());
            return r;
          })
          // otherwise add the given relation
          .orElseGet(() ->
          {
            set.add(relation);
            return relation;
          });
    }

    return result;
  }

  @Override
  public boolean remove(Relation relation)
  {
    Id id = relation.getId();

    // A missing id falls back to an empty set, so the result is false and no entry is created.
    if (relations.getOrDefault(id, Collections.emptySet()).remove(relation))
    {
      // Returning null from computeIfPresent removes the id's key when its last relation is gone.
      relations.computeIfPresent(id, (i, set) -> set.isEmpty() ? null : set);

      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public Collection<Relation> filter(Predicate<Relation> filter, int direction)
  {
    ArrayList<Relation> filtered = new ArrayList<>();
    relations.forEach((id, rels) -> rels.forEach(r ->
    {
      if (filter.test(r))
      {
        if (direction == BOTH)
        { // In and out
          filtered.add(r);
        }
        else if (direction == IN && r.isInbound())
        { // Only inbound
          filtered.add(r);
        }
        else if (direction == OUT && r.isOutbound())
        { // Only outbound
          filtered.add(r);
        }
      }
    }));

    return filtered;
  }


}
