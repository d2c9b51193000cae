/*
 * Presents the relations a TagDictionaryService implies for one entity as a read-only Relations
 * view. Every mutator throws UnsupportedOperationException. Lookups by id go to the smart
 * dictionary named in the id, while getAll asks the service for every implied relation. iterator,
 * isEmpty and filter are built on getAll, so each call recomputes the relations and nothing is
 * cached.
 */
package javax.baja.tag.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;
import java.util.function.Predicate;

import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Relations;
import javax.baja.tag.SmartTagDictionary;
import javax.baja.tag.TagDictionaryService;

public class ImpliedRelations implements Relations
{
  public ImpliedRelations(TagDictionaryService service, Entity e)
  {
    this.service = service;
    this.entity = e;
  }

  /**
   * Returns the exception rather than throwing it, so each mutator can write throw immutable() and
   * the compiler sees the method end abruptly.
   */
  private RuntimeException immutable()
  {
    return new UnsupportedOperationException("Immutable Relation set");
  }

  @Override
  public Collection<Relation> set(Id id, Collection<? extends Entity> ents)
  {
    throw immutable();
  }

  @Override
  public Collection<Relation> set(Id id, Collection<? extends Entity> ents, boolean outbound)
  {
    throw immutable();
  }

  @Override
  public Relation set(Id id, Entity ent)
  {
    throw immutable();
  }

  @Override
  public Relation add(Relation relation)
  {
    throw immutable();
  }

  @Override
  public Relation add(Id id, Entity ent)
  {
    throw immutable();
  }

  @Override
  public Collection<Relation> add(Id id, Collection<? extends Entity> entities)
  {
    throw immutable();
  }

  @Override
  public boolean remove(Relation relation)
  {
    throw immutable();
  }

  @Override
  public boolean remove(Id id, Entity ent)
  {
    throw immutable();
  }

  @Override
  public boolean removeAll(Id id)
  {
    throw immutable();
  }

  @Override
  public Collection<Relation> filter(Predicate<Relation> filter, int direction)
  {
    // BOTH keeps every relation the predicate accepts, and IN or OUT keeps only relations in that
    // direction. Any other direction value gives an empty list.
    ArrayList<Relation> filtered = new ArrayList<>();
    for (Relation r : this)
    {
      if (filter.test(r))
      {
        if (direction == BOTH)
        {
          filtered.add(r);
        }
        else if (direction == IN && r.isInbound())
        {
          filtered.add(r);
        }
        else if (direction == OUT && r.isOutbound())
        {
          filtered.add(r);
        }
      }
    }
    return filtered;
  }

  @Override
  public Collection<Relation> getAll()
  {
    ArrayList<Relation> all = new ArrayList<>();
    // The service fills a fresh list on each call, so callers may modify the result without
    // affecting later calls.
    service.addAllImpliedRelations(entity, all);

    return all;
  }

  @Override
  public Optional<Relation> get(Id id)
  {
    // An id with no resolvable dictionary has no implied relation, and the result is empty.
    SmartTagDictionary dictionary = getDictionary(id);
    if (dictionary == null)
    {
      return Optional.empty();
    }

    return dictionary.getImpliedRelation(id, entity);
  }

  @Override
  public Collection<Relation> getAll(Id id)
  {
    SmartTagDictionary dictionary = getDictionary(id);
    if (dictionary == null)
    {
      return new ArrayList<>();
    }

    return dictionary.getImpliedRelations(id, entity);
  }

  @Override
  public Optional<Relation> get(Id id, Entity ent)
  {
    // The dictionary check is repeated inside getAll(id); here it only short-circuits before
    // scanning.
    SmartTagDictionary dictionary = getDictionary(id);

    if (dictionary == null)
    {
      return Optional.empty();
    }

    // Returns the first implied relation under this id whose endpoint equals the given entity,
    // compared with equals.
    for (Relation r : getAll(id))
    {
      if (r.getEndpoint().equals(ent))
      {
        return Optional.of(r);
      }
    }

    return Optional.empty();
  }

  @Override
  public Iterator<Relation> iterator()
  {
    return getAll().iterator();
  }

  @Override public boolean isEmpty()
  {
    // Computes every implied relation through getAll just to see whether one exists.
    return !iterator().hasNext();
  }

  /**
   * Returns null when the id's dictionary name is empty or the service has no smart dictionary by
   * that name. Callers turn null into an empty result.
   */
  private SmartTagDictionary getDictionary(Id id)
  {
    String name = id.getDictionary();
    if (name.length() == 0)
    {
      return null;
    }

    Optional<SmartTagDictionary> dictionary = service.getSmartTagDictionary(name);
    if (dictionary.isPresent())
    {
      return dictionary.get();
    }

    return null;
  }

  private TagDictionaryService service;
  private Entity entity;
}
